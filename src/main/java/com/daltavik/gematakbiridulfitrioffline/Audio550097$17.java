package com.daltavik.gematakbiridulfitrioffline;

/**
 * Callback for when track metadata is loaded.
 * Goes through to the track info screen.
 */
final class Audio550097$17 implements TrackMetadataCallback {

   final Audio550097 owner;
   final AudioItem item;

   Audio550097$17(Audio550097 _owner, AudioItem _item) {
       this.owner = _owner;
       this.item = _item;
   }

   @Override
   public void onMetadataLoaded(TrackMetadata md) {
       // The info fields are set after the dialog refresh and before prepareTrackInfo(). Null
       // metadata gives empty strings rather than nulls, and the shoutcast field is always blank
       // on this path.
       owner.removeDialog(3);       // loading dialog
       owner.refreshTrackInfoDialog();
       owner.infoTitle             = item.title;
       if (md != null) {
         owner.infoArtist            = md.artist;
         owner.infoAlbum             = md.album;
         owner.infoYear              = md.year;
       } else {
         owner.infoArtist            = "";
         owner.infoAlbum             = "";
         owner.infoYear              = "";
       }
       owner.infoShoutcast         = "";
       owner.infoDescription       = item.description;
       owner.updateTrackInfoState();
       owner.showingTrackInfo          = true;
       owner.prepareTrackInfo();
       owner.showDialog(2);         // track info dialog
   }

  }
