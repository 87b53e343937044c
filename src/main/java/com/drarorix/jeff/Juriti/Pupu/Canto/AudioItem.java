/*
 * One playlist track with its URI, titles, description, source and artist, album and year, sent
 * between components as a Parcelable; two items count as the same by source and URI, not by title.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * One track of a playlist: an asset file, a stream URL or a live stream URL.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, STREAM, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every caller of empty() gets this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.STREAM);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both null and the empty string count as having no URI.
     */
    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isShareable() {
        return !isAsset();
    }

    /**
     * Example: an ASSET item and a STREAM item with the same uri are not the same; an item whose
     * uri is null never matches anything.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's reads exactly: uri, title, description,
        // source name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill uri, title and
            // description in the order they were written; valueOf turns back the source name
            // written above.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
