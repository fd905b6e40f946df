package com.daltavik.gematakbiridulfitrioffline;

import android.widget.Toast;

final class Audio300747$19 implements Runnable 
{
	final Audio300747 outer;

	// constructor to set final variables from outside the class
	Audio300747$19 (Audio300747 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() 
	{
        // Remove the pending dialog and show an error message
        outer.removeDialog (3);
        // No track info dialog is shown here, and showingTrackInfo is not changed.
        Toast.makeText(outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
	}
}
