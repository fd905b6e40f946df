package com.daltavik.gematakbiridulfitrioffline;

final class Audio300747$16 implements ShoutcastInfoTask.TrackLookupListener 
{
	final Audio300747 outer;
	final AudioItem item;

	// constructor to set final variables from outside the class
	Audio300747$16 (Audio300747 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) 
	{
		Audio300747.access$3300 (outer, item, info);
	}

	@Override
	public final void onError(String shoutcast, int errorType) 
	{
		// Only error types -3 and -1 keep the returned text
		if (errorType != -3 && errorType != -1) {
			return;
		}
		// The text is overwritten, not appended. Other error types leave the earlier value in
		// place.
		outer.lastBadHtml = shoutcast;
	}
}
