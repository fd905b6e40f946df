package com.daltavik.gematakbiridulfitrioffline;

final class Audio300747$18 implements Runnable 
{
	final Audio300747 outer;
	final AudioItem item;

	// constructor to set final variables from outside the class
	Audio300747$18 (Audio300747 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * This sets the same fields as the metadata callback without metadata, but access$5500 runs
	 * here before the fields are assigned rather than after.
	 */
	@Override
	public final void run() 
	{
        // Remove the pending dialog and show a track info dialog with a subset of the information available.
        outer.removeDialog (3);
        Audio300747.access$5300(outer);
        
        Audio300747.access$5500(outer);
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        // Now show the track info dialog
        Audio300747.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
