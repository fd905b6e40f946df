package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the play order. The order is a
 * permutation of the item indexes: sequential, or shuffled with the current item first. All
 * indexes taken and returned here are item indexes (list rows), not positions in the order.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String description;
    public String version;
    public String author;
    public String category;
    public String artwork;
    public String baseUrl;
    public String trackType;
    public String delimiter;
    /** Where the asset tracks are: src/main/assets/&lt;assetFolder&gt;/&lt;uri&gt;. */
    public String assetFolder;
    public String ownerClassName;
    public int itemsPerPage;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state for this list, shown on the current row; not saved with the list. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int[] order = new int[0];
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current item's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current item. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Moves to the previous item in play order; the first wraps around to the last. */
    public void movePrevious() {
        step(-1);
    }

    /**
     * Moves to the next item in play order; the last wraps around to the first, whatever the
     * reason. Repeat modes are the caller's business: AudioService reads {@link #isLastInOrder()}
     * and {@link #getCurrentIndex()} before it advances at a track's end.
     */
    public void moveNext(AdvanceReason reason) {
        step(1);
    }

    /** True when the current item is the last one in play order (so moveNext would wrap). */
    public boolean isLastInOrder() {
        return order.length > 0 && currentIndex == order[order.length - 1];
    }

    private void step(int delta) {
        int count = order.length;
        if (count == 0) {
            return;
        }
        int position = positionOf(currentIndex);
        currentIndex = (position < 0) ? order[0] : order[(position + delta + count) % count];
    }

    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the play order: shuffled (the current item first) in SHUFFLE mode, sequential
     * otherwise. The current item stays current.
     */
    public void shuffle() {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Random random = new Random();
            for (int i = count - 1; i > 0; i--) {
                swap(i, random.nextInt(i + 1));
            }
            int position = positionOf(currentIndex);
            if (position > 0) {
                swap(0, position);
            }
        }
    }

    private void swap(int i, int j) {
        int index = order[i];
        order[i] = order[j];
        order[j] = index;
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks (by uri) in the same rows. */
    public boolean isIdenticalTo(Playlist other) {
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getItemUri(i), other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** The row of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The first row with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the track types array holds a "podcast" entry with a file (its feed URL). */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** A debug hook: the screens call it before handing a new list to the service. */
    public static void logState() {
        Log.d(TAG, "logState on thread " + Thread.currentThread().getName());
    }

    private static String at(String[] array, int i) {
        return (array != null && i < array.length) ? array[i] : "";
    }

    /**
     * Builds a playlist from the screen's track arrays, expanding podcast feeds when asked to.
     * The manager runs expand() on its worker thread and may cancel() it from the main thread.
     */
    public static class PlaylistExpander {
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String version;
        public String author;
        public String category;
        public String artwork;
        public String baseUrl;
        public int itemsPerPage;
        public String trackType;
        public String delimiter;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.StoreState state = PlaylistLoader.StoreState.IDLE;

        /** The screens set name and the modes, then addTracks() or build(). */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string arrays as they are (feeds are not fetched). */
        public PlaylistExpander addTracks(Context context, int filesArr, int titlesArr,
                                          int descriptionsArr, int typesArr) {
            String[] files = context.getResources().getStringArray(filesArr);
            String[] titles = context.getResources().getStringArray(titlesArr);
            String[] descriptions = context.getResources().getStringArray(descriptionsArr);
            String[] types = context.getResources().getStringArray(typesArr);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each podcast entry with its feed's items. A feed that can't
         * be read makes the expansion fail: build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.StoreState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Unable to read the feed", e);
                if (!isCancelled()) {
                    state = PlaylistLoader.StoreState.FAILED;
                }
            }
            if (state == PlaylistLoader.StoreState.RUNNING) {
                state = PlaylistLoader.StoreState.DONE;
            }
            return this;
        }

        /** Fetches an RSS feed: its items become URL tracks, the channel fills empty fields. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                boolean inItem = false;
                boolean inImage = false;
                String itemUrl = null;
                String itemTitle = "";
                String itemDescription = "";
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemUrl = null;
                            itemTitle = "";
                            itemDescription = "";
                        } else if (inItem) {
                            if ("enclosure".equals(tag)) {
                                itemUrl = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(tag)) {
                                itemTitle = parser.nextText();
                            } else if ("description".equals(tag)) {
                                itemDescription = parser.nextText();
                            }
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if (inImage) {
                            if ("url".equals(tag) && TextUtils.isEmpty(artwork)) {
                                artwork = parser.nextText();
                            }
                        } else if ("title".equals(tag) && TextUtils.isEmpty(name)) {
                            name = parser.nextText();
                        } else if ("description".equals(tag) && TextUtils.isEmpty(description)) {
                            description = parser.nextText();
                        } else if ("itunes:author".equals(tag) && TextUtils.isEmpty(author)) {
                            author = parser.nextText();
                        } else if ("category".equals(tag) && TextUtils.isEmpty(category)) {
                            category = parser.nextText();
                        } else if ("itunes:category".equals(tag) && TextUtils.isEmpty(category)) {
                            category = parser.getAttributeValue(null, "text");
                        } else if ("itunes:image".equals(tag) && TextUtils.isEmpty(artwork)) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            inItem = false;
                            if (!TextUtils.isEmpty(itemUrl)) {
                                items.add(new AudioItem(itemUrl, itemTitle, itemDescription,
                                        AudioItem.TrackType.URL));
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist: id (or name), name, metadata and modes, asset folder = name up to the
         * first '/', the first item current, the order shuffled in SHUFFLE mode. Null when
         * expand() failed.
         */
        public Playlist build() {
            if (state == PlaylistLoader.StoreState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.baseUrl = baseUrl;
            playlist.itemsPerPage = itemsPerPage;
            playlist.trackType = trackType;
            playlist.delimiter = delimiter;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            if (name != null) {
                int slash = name.indexOf('/');
                playlist.assetFolder = (slash >= 0) ? name.substring(0, slash) : name;
            }
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.StoreState.CANCELLED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == PlaylistLoader.StoreState.IDLE;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.StoreState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The "timestamp" is the
     * time of the save; the managers compare it with their maximum age.
     */
    public static class PlaylistLoader {
        public enum StoreState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that can't be
         * parsed leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                if (state == StoreState.RUNNING) {
                    state = StoreState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Unable to parse " + filename, e);
                if (state == StoreState.RUNNING) {
                    state = StoreState.FAILED;
                }
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /** The playlist read by open(), or the one given to the constructor. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == StoreState.IDLE;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", pl.id);
            json.put("name", pl.name);
            json.put("description", pl.description);
            json.put("version", pl.version);
            json.put("author", pl.author);
            json.put("category", pl.category);
            json.put("artwork", pl.artwork);
            json.put("baseUrl", pl.baseUrl);
            json.put("trackType", pl.trackType);
            json.put("delimiter", pl.delimiter);
            json.put("assetFolder", pl.assetFolder);
            json.put("ownerClassName", pl.ownerClassName);
            json.put("itemsPerPage", pl.itemsPerPage);
            json.put("source", pl.source != null ? pl.source.name() : null);
            json.put("shuffleMode", pl.shuffleMode != null ? pl.shuffleMode.name() : null);
            json.put("repeatMode", pl.repeatMode != null ? pl.repeatMode.name() : null);
            json.put("currentIndex", pl.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : pl.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : pl.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", item.type != null ? item.type.name() : null);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.id = json.optString("id", null);
            pl.name = json.optString("name", null);
            pl.description = json.optString("description", null);
            pl.version = json.optString("version", null);
            pl.author = json.optString("author", null);
            pl.category = json.optString("category", null);
            pl.artwork = json.optString("artwork", null);
            pl.baseUrl = json.optString("baseUrl", null);
            pl.trackType = json.optString("trackType", null);
            pl.delimiter = json.optString("delimiter", null);
            pl.assetFolder = json.optString("assetFolder", null);
            pl.ownerClassName = json.optString("ownerClassName", null);
            pl.itemsPerPage = json.optInt("itemsPerPage");
            String source = json.optString("source", null);
            pl.source = (source != null) ? PlaylistSource.valueOf(source) : null;
            pl.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            pl.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.optString("type", AudioItem.TrackType.ASSET.name())));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                pl.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            pl.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                pl.order[i] = order.getInt(i);
            }
            pl.setCurrentIndex(json.optInt("currentIndex", -1));
            return pl;
        }
    }
}
