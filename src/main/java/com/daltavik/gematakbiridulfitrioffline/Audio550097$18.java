package com.daltavik.gematakbiridulfitrioffline;

/**
 * Shows the track info screen with only the item's own title and description.
 */
final class Audio550097$18 implements Runnable {

   final Audio550097 owner;
   final AudioItem item;

   Audio550097$18(Audio550097 _owner, AudioItem _item) {
       this.owner = _owner;
       this.item = _item;
   }

   @Override
   public void run() {
       owner.removeDialog(3);       // loading dialog
       owner.refreshTrackInfoDialog();
       // Unlike the metadata callback, this calls prepareTrackInfo() before setting the info
       // fields. Artist, album, year and shoutcast are always blank here.
       owner.prepareTrackInfo();
       owner.infoTitle             = item.title;
       owner.infoArtist            = "";
       owner.infoAlbum             = "";
       owner.infoYear              = "";
       owner.infoShoutcast         = "";
       owner.infoDescription       = item.description;
       owner.updateTrackInfoState();
       owner.showingTrackInfo      = true;
       owner.showDialog(2);         // track info dialog
   }

  }
