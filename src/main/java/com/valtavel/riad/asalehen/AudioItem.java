package com.valtavel.riad.asalehen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a Playlist. uri is an http(s) URL or an asset path relative to the playlist's
 * folder.
 */
public class AudioItem implements Parcelable {

    /** What a track is: a plain audio file, a live stream, or a playlist file still to expand. */
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.AUDIO);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String title, String album, String artist, String year, String uri,
                     String description, Type type) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe equality. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Makes URIs comparable: trims, lower-cases the scheme and host (with port) and drops one
     * trailing slash. Nothing is decoded.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        int schemeEnd = s.indexOf("://");
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            while (hostEnd < s.length() && "/?#".indexOf(s.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            // User info before '@' keeps its case.
            int at = s.lastIndexOf('@', hostEnd - 1);
            if (at >= hostStart) {
                hostStart = at + 1;
            }
            s = s.substring(0, schemeEnd).toLowerCase(Locale.US) + s.substring(schemeEnd, hostStart)
                    + s.substring(hostStart, hostEnd).toLowerCase(Locale.US) + s.substring(hostEnd);
        }
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** The uri is an http or https URL. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The uri is a relative path, which names an asset under the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A remote file that can be downloaded to the cache (live streams cannot). */
    public boolean isDownloadable() {
        return isRemote() && (type == null || !type.isLiveStream());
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
        return Objects.equals(title, other.title) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, album, artist, year, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String description = in.readString();
            String type = in.readString();
            return new AudioItem(title, album, artist, year, uri, description,
                    type == null ? null : Type.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
