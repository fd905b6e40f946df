package com.daltavik.gematakbiridulfitrioffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate calls the subclass's setContentView() and sets up the action
 * bar: the title, and Up to the parent screen when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen (the first of its getParentClassNamesArray())
     * exists, so that Up can go there.
     */
    public static class ParentResolver {
        public ParentResolver() {
        }

        /**
         * The style is not used: every style reaches the parent the same way.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null && names.length > 0) {
                    try {
                        Class.forName(names[0]);
                        return true;
                    } catch (ClassNotFoundException e) {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);

        // The subclass sets its layout here, so its views exist when its onCreate goes on.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Sets the activity's layout, with setContentView(int) or setContentView(View).
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the parent screens; Up goes to the first one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * -1 means no colour for either argument.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int fontRgb) {
    }

    /**
     * The subclasses inflate their own menu; this only tells Android to show it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the parent screen, closing the screens above it
            String[] names = getParentClassNamesArray();
            if (names != null && names.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, names[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
