/*
 * Shows the screen titles from string resources as a list and starts the screen whose row is
 * tapped.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i], so both
     * must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {
            Audio300745.class, Audio300747.class, Audio550097.class };
    private static final int[] TITLES = {
            R.string.Audio300745_activity_title,
            R.string.Audio300747_activity_title,
            R.string.Audio550097_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter needs strings, so each resource id is resolved here, keeping the rows in
        // TITLES order.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly, e.g. tapping row 1 opens Audio300747.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
