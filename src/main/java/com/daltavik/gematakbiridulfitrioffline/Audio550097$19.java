package com.daltavik.gematakbiridulfitrioffline;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio550097$19 implements Runnable {

       final Audio550097 owner;

    Audio550097$19(Audio550097 _owner) {
        this.owner = _owner;
    }

    @Override
    public void run() {
        // This only dismisses the loading dialog; the info fields stay as they were and dialog 2
        // is not shown.
        owner.removeDialog(3);      // loading dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

   }
