package com.daltavik.gematakbiridulfitrioffline;

/**
 * Callback for the track info lookup of an item.
 * Goes through to the track info screen.
 */
final class Audio550097$16 implements ShoutcastInfoTask.TrackLookupListener {

   final Audio550097 owner;
   final AudioItem item;
   
   Audio550097$16(Audio550097 _owner, AudioItem _item) {
       this.owner = _owner;
       this.item = _item;
   }

   @Override
   public void onInfoFound(ShoutcastInfo info) { owner.showTrackInfo(item, info); }

   /**
    * Only statuses -3 and -1 store the page in lastBadHtml; any other status leaves the earlier
    * page in place.
    */
   @Override
   public void onLookupStatus(String html, int status) {
       // On status -3 or -1, remember the returned page.
       if (status == -3 || status == -1) { owner.lastBadHtml = html; }
   }

  }
