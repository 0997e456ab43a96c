package com.mivorio.dev726603.app866499;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Screens put it in intents and saved state, hence Parcelable. The
 * album, artist and year are filled in once the track's tags have been read.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from, parsed from the values of a screen's {@code _track_types} array:
     * {@code asset} (a file bundled under the playlist folder in the app's assets), {@code remote}
     * (an audio file fetched over HTTP) or {@code live} (an endless stream, such as a Shoutcast
     * station).
     */
    public enum TrackType
    {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public static TrackType parse(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    /** Asset file name relative to the playlist folder, or the URL of a remote file or stream. */
    public String uri;
    public TrackType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that is no track: it is the same track as none of a playlist's items. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file or a live stream: its uri is a URL, which can be shared or downloaded. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
