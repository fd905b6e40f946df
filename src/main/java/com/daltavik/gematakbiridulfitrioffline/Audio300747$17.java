package com.daltavik.gematakbiridulfitrioffline;

final class Audio300747$17 implements TrackMetadataCallback 
{
	final Audio300747 outer;
	final AudioItem item;

	// constructor to set final variables from outside the class
	Audio300747$17 (Audio300747 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * All trackInfo fields and showingTrackInfo are set before showDialog(2). Missing metadata
	 * leaves empty strings rather than null.
	 */
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) 
	{
        // Remove the pending dialog
        outer.removeDialog(3);
        Audio300747.access$5300(outer);
        
        // Fill in the available track info fields
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
        	outer.trackInfoArtist = metadata.artist;
        	outer.trackInfoAlbum = metadata.album;
        	outer.trackInfoYear = metadata.year;
        }
        else {
        	// These are empty strings, not null, matching what the runnable without metadata sets.
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Now show the track info dialog
        Audio300747.access$5100(outer);
        outer.showingTrackInfo = true;
        
        Audio300747.access$5500(outer);
        
        outer.showDialog(2);
	}
}
