package com.mivorio.dev455392.app990339;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A screen's list of tracks. Positions are the items' own order, the one the list shows; while
 * shuffled, a random permutation of them (dealt when first needed) decides where advancing and
 * going back move to.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type of a podcast feed entry; expanding puts the feed's episodes in its place. */
    static final String PODCAST = "podcast";

    private static Random shuffleRandom = new Random();

    /** The storage path, e.g. "Audio550399/playlist_0"; its folder holds the asset tracks. */
    public final String id;
    public final String folder;
    public final String title;
    public final String author;
    public final String description;
    public final String imageUrl;
    public final String infoUrl;
    public final String category;
    public final String ownerClassName;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The play order while shuffled: positions in the order they play. */
    private int[] order;
    private int current;

    private Playlist(Builder builder) {
        id = builder.storagePath;
        folder = folderOf(id);
        title = builder.title;
        author = builder.author;
        description = builder.description;
        imageUrl = builder.imageUrl;
        infoUrl = builder.infoUrl;
        category = builder.category;
        ownerClassName = builder.ownerClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<AudioItem>(builder.items);
        current = items.isEmpty() ? -1 : 0;
    }

    /** The folder of a storage path: "Audio550399" for "Audio550399/playlist_0". */
    public static String folderOf(String storagePath) {
        return (storagePath != null && storagePath.indexOf('/') >= 0) ? storagePath.substring(0, storagePath.lastIndexOf('/')) : "";
    }

    /** Whether a track list of the resources holds a podcast feed, which must be fetched first. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Picks a new seed for the shuffles that follow. */
    public static void resetShuffleSeed() {
        shuffleRandom = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && position < items.size();
    }

    /** The position that plays at that place of the play order. */
    private int playedAt(int place) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return place;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[place];
    }

    /** Where the position stands in the play order; -1 for none. */
    private int placeOf(int position) {
        for (int place = 0; place < items.size(); place++) {
            if (playedAt(place) == position) {
                return place;
            }
        }
        return -1;
    }

    public AudioItem getItem(int position) {
        return isValidIndex(position) ? items.get(position) : null;
    }

    public String getUrl(int position) {
        AudioItem item = getItem(position);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int position) {
        if (isValidIndex(position)) {
            current = position;
        }
    }

    public boolean isCurrentIndex(int position) {
        return isValidIndex(position) && position == getCurrentIndex();
    }

    public AudioItem getCurrent() {
        return getItem(getCurrentIndex());
    }

    public int indexOf(AudioItem item) {
        return (item != null) ? indexOfUrl(item.url) : -1;
    }

    public int indexOfUrl(String url) {
        for (int position = 0; url != null && position < items.size(); position++) {
            if (url.equals(getItem(position).url)) {
                return position;
            }
        }
        return -1;
    }

    /** The same playlist (same storage path), whatever its tracks or their order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int place = 0; place < size(); place++) {
            if (!getItem(playedAt(place)).isSameAs(other.getItem(other.playedAt(place)))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order, on the same track. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other)
                && indexOf(((Playlist) other).getCurrent()) == current;
    }

    /** Deals a new play order. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = shuffleRandom.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK keeps the track, and
     * the end of the order stops play (false) unless ALL_TRACKS starts it again; a manual move
     * always wraps.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return current != -1;
        }
        int place = placeOf(current) + 1;
        if (place >= size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        if (!isValidIndex(place)) {
            return false;
        }
        current = playedAt(place);
        return true;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        int place = placeOf(current) - 1;
        if (place < 0) {
            place = size() - 1;
        }
        if (isValidIndex(place)) {
            current = playedAt(place);
        }
    }

    /**
     * Makes a playlist: the screens set its storage path and modes, the playlist managers its
     * metadata, and the tracks come from the resource arrays (feeds fetched here).
     */
    public static class Builder {
        public String storagePath;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String infoUrl;
        public String category;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Loader.LoaderState state = Loader.LoaderState.PENDING;

        /** A screen's playlist, titled as the screen. */
        public Builder(Context context) {
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public Builder(String storagePath, String title) {
            this.storagePath = storagePath;
            this.title = title;
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** One track per entry; a podcast feed is fetched and its episodes take its place. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == Loader.LoaderState.PENDING) {
                state = Loader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == Loader.LoaderState.RUNNING; i++) {
                if (PODCAST.equals(types[i])) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = Loader.LoaderState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                            AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
                }
            }
            return this;
        }

        /** The feed's RSS enclosures, with the feed's title as their album. */
        private void addEpisodes(String feedUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream());
                String album = text(feed.getDocumentElement(), "title");
                NodeList episodes = feed.getElementsByTagName("item");
                for (int i = 0; i < episodes.getLength() && state == Loader.LoaderState.RUNNING; i++) {
                    Element episode = (Element) episodes.item(i);
                    NodeList enclosures = episode.getElementsByTagName("enclosure");
                    String date = text(episode, "pubDate");
                    if (enclosures.getLength() > 0) {
                        items.add(new AudioItem(((Element) enclosures.item(0)).getAttribute("url"),
                                text(episode, "title"), text(episode, "description"), text(episode, "itunes:author"),
                                album, (date != null) ? date.replaceAll("^.*\\b(\\d{4})\\b.*$", "$1") : null,
                                AudioItem.Type.REMOTE));
                    }
                }
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
        }

        private static String text(Element parent, String tag) {
            NodeList nodes = parent.getElementsByTagName(tag);
            return (nodes.getLength() > 0) ? nodes.item(0).getTextContent() : null;
        }

        /** Null once cancelled or when a feed could not be read. */
        public Playlist build() {
            if (state == Loader.LoaderState.CANCELLED || state == Loader.LoaderState.FAILED) {
                return null;
            }
            state = Loader.LoaderState.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            state = Loader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files (new Loader(playlist).save) and loads it
     * back (new Loader().load, then getPlaylist), with the file's time as its age.
     */
    public static class Loader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set from the main thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        public long lastModified;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; an unreadable one leaves the loader failed. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
                    text.write(buffer, 0, n);
                }
                if (state == LoaderState.RUNNING) {
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            byte[] text;
            try {
                text = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text);
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl).put("infoUrl", playlist.infoUrl)
                    .put("category", playlist.category).put("ownerClassName", playlist.ownerClassName)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Builder builder = new Builder(json.optString("id", null), json.optString("title", null));
            builder.author = json.optString("author", null);
            builder.description = json.optString("description", null);
            builder.imageUrl = json.optString("imageUrl", null);
            builder.infoUrl = json.optString("infoUrl", null);
            builder.category = json.optString("category", null);
            builder.ownerClassName = json.optString("ownerClassName", null);
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                builder.items.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), track.optString("artist", null), track.optString("album", null),
                        track.optString("year", null), AudioItem.Type.valueOf(track.getString("type"))));
            }
            return builder.build();
        }
    }
}
