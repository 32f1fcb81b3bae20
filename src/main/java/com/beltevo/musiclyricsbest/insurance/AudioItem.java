/*
 * Describes one playlist track and the rules for comparing tracks. equals covers every field,
 * while sameTrack compares only normalised URIs, and AudioService uses that to decide whether a
 * PLAY resumes the paused track. Items cross process and component boundaries as Parcelables,
 * written and read in one fixed field order.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads the names used in the track type arrays: "asset", "remote" and "stream".
         */
        public static Type fromString(String name) {
            // The match ignores case, so "Stream" gives LIVE_STREAM. Null or any unknown name
            // gives ASSET.
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("remote".equalsIgnoreCase(name)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    /**
     * ASSET until a constructor sets the type. Passing null there leaves it null.
     */
    public Type type = Type.ASSET;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isRemote() {
        // This is decided by the URI scheme alone, not by type, so an item typed ASSET with an
        // http URI still counts as remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isShareableUrl() {
        // A live stream is never offered as a link to share, even when its URI is http or https.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/ " and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Case is ignored, and a null URI normalises to "", so two items with null URIs count as
        // the same track.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(year, other.year) && ObjectUtils.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed. Items that are equal share a URI, so equal items always hash
        // alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is uri, title, description, type, artist, album, year. createFromParcel
        // reads in exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads take uri, title,
            // description and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
