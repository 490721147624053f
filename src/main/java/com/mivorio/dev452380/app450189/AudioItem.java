/*
 * Holds one track's URI, texts and TrackType; the type decides how the track is played. Assets are
 * read from the APK, FILE items can be downloaded, and STREAM is live. Two items are the same
 * track when their URI and type match; the texts play no part. Items pass between components as
 * Parcelables, written and read in the same field order.
 */
package com.mivorio.dev452380.app450189;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The type comes from the word in the screen's _track_types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The track-type words of the _track_types arrays: "asset" (a file under the app's assets),
     * "file" (a remote audio file URL), "stream" (a live stream URL) and "expandable" (a podcast
     * feed URL that EXPAND replaces with the feed's "file" tracks).
     */
    public enum TrackType {
        ASSET, FILE, STREAM, EXPANDABLE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track-type word; an empty word means an asset, or a file for an http(s) URI. */
        static TrackType fromWord(String word, String uri) {
            if (word == null || word.trim().length() == 0) {
                return isWebUri(uri) ? FILE : ASSET;
            }
            // The word is trimmed and upper-cased, so " stream " gives STREAM. An unknown word
            // makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * The constructor does not set artist, album or year; they stay null until assigned.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no track of any list. */
    public static AudioItem empty() {
        // Its uri is null, so isSameTrack is false in either direction. areSame is true for it
        // only when both arguments are the same instance.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /** A remote file can be downloaded into the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The file is read from the APK's assets under the playlist folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The URI is a web address worth sharing. */
    public boolean isLink() {
        // A null or non-http URI is never a link, and an asset is not a link even when its URI is
        // http.
        return !isAsset() && isWebUri(uri);
    }

    /** The same track: same URI and type. Null-safe; an empty item matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        // Titles and texts are ignored, so a remote file and a stream with the same URI count as
        // different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but a null and an item do not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean isWebUri(String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device's language.
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as a null string and read back as null.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order that writeToParcel writes: uri, title and description through the
            // constructor, then the three optional texts and the type name. A change on one side
            // needs the same change on the other.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
