/*
 * Describes one station: its display data, stream URL, report counters and its latest stream
 * title. It is passed between components as a Parcelable. The parcel constructor reads the fields
 * in the same order that writeToParcel writes them, so the two must change together. getNowPlaying
 * starts a background NowPlayingTask with a new StreamMetadataReader on each call and returns the
 * title that an earlier task stored in nowPlaying.
 */
package com.welvenex.muslimradio;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Keep stops code shrinking from removing or renaming this class and its members.
 */
@Keep
public class Radio implements Parcelable {
    /**
     * Required by Parcelable; it rebuilds a Radio through the parcel constructor.
     */
    public static final Creator<Radio> CREATOR = new Creator<Radio>() {
        @Override
        public Radio createFromParcel(Parcel in) {
            return new Radio(in);
        }

        @Override
        public Radio[] newArray(int size) {
            return new Radio[size];
        }
    };
    private String radioId, radioName, radioUrl, radioImage, radioCountry, radioLanguage, radioQuality, radioType;
    private int reported_NotWorking, reported_StreamsMusic, reported_Misinformation;
    /**
     * Null until a fetch returns text, and "- - -" after a failed fetch. A fetch that returns an
     * empty title keeps the previous value. The field is parceled, so a copy carries the last
     * title with it.
     */
    String nowPlaying;
    private StreamMetadataReader metadataReader;

    /**
     * Leaves every string null and every counter zero.
     */
    public Radio() {
    }

    public Radio(String radioName, String radioUrl, String radioImage, String radioCountry, String radioLanguage, String radioQuality, String radioType, int reported_NotWorking, int reported_StreamsMusic, int reported_Misinformation) {
        this.radioName = radioName;
        this.radioUrl = radioUrl;
        this.radioImage = radioImage;
        this.radioCountry = radioCountry;
        this.radioLanguage = radioLanguage;
        this.radioQuality = radioQuality;
        this.radioType = radioType;
        // The full constructor starts with an empty id; setRadioId fills it in later.
        radioId = "";
        this.reported_NotWorking = reported_NotWorking;
        this.reported_StreamsMusic = reported_StreamsMusic;
        this.reported_Misinformation = reported_Misinformation;
    }

    /**
     * Order is seven strings, then nowPlaying, radioId and the three counters. For example,
     * reading radioId before nowPlaying would swap those two values.
     */
    protected Radio(Parcel in) {
        radioName = in.readString();
        radioUrl = in.readString();
        radioImage = in.readString();
        radioCountry = in.readString();
        radioLanguage = in.readString();
        radioQuality = in.readString();
        radioType = in.readString();
        nowPlaying = in.readString();
        radioId = in.readString();
        reported_NotWorking = in.readInt();
        reported_StreamsMusic = in.readInt();
        reported_Misinformation = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    // Starts an async metadata fetch and returns the title from the previous fetch
    public String getNowPlaying() {
        metadataReader = new StreamMetadataReader();
        NowPlayingTask nowPlayingTask = new NowPlayingTask();
        try {
            // A malformed URL returns an empty string at once and starts no task. Otherwise the
            // value returned below is whatever an earlier task stored, which may be null.
            URL streamUrl = new URL(getRadioUrl());
            metadataReader.setStreamUrl(streamUrl);
            nowPlayingTask.execute(streamUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
        return nowPlaying;
    }

    public String getRadioCountry() {
        return radioCountry;
    }

    public String getRadioId() {
        return radioId;
    }

    public String getRadioImage() {
        return radioImage;
    }

    public String getRadioLanguage() {
        return radioLanguage;
    }

    public String getRadioName() {
        return radioName;
    }

    public String getRadioQuality() {
        return radioQuality;
    }

    public String getRadioType() {
        return radioType;
    }

    public String getRadioUrl() {
        return radioUrl;
    }

    public int getReported_Misinformation() {
        return reported_Misinformation;
    }

    public int getReported_NotWorking() {
        return reported_NotWorking;
    }

    public int getReported_StreamsMusic() {
        return reported_StreamsMusic;
    }

    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }

    public void setReported_Misinformation(int reported_Misinformation) {
        this.reported_Misinformation = reported_Misinformation;
    }

    public void setReported_NotWorking(int reported_NotWorking) {
        this.reported_NotWorking = reported_NotWorking;
    }

    public void setReported_StreamsMusic(int reported_StreamsMusic) {
        this.reported_StreamsMusic = reported_StreamsMusic;
    }

    @Override
    public String toString() {
        // Lists every field except nowPlaying.
        return "Radio{" +
                "radioId='" + radioId + '\'' +
                ", radioName='" + radioName + '\'' +
                ", radioUrl='" + radioUrl + '\'' +
                ", radioImage='" + radioImage + '\'' +
                ", radioCountry='" + radioCountry + '\'' +
                ", radioLanguage='" + radioLanguage + '\'' +
                ", radioQuality='" + radioQuality + '\'' +
                ", radioType='" + radioType + '\'' +
                ", reported_NotWorking=" + reported_NotWorking +
                ", reported_StreamsMusic=" + reported_StreamsMusic +
                ", reported_Misinformation=" + reported_Misinformation +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(radioName);
        dest.writeString(radioUrl);
        dest.writeString(radioImage);
        dest.writeString(radioCountry);
        dest.writeString(radioLanguage);
        dest.writeString(radioQuality);
        dest.writeString(radioType);
        dest.writeString(nowPlaying);
        dest.writeString(radioId);
        dest.writeInt(reported_NotWorking);
        dest.writeInt(reported_StreamsMusic);
        dest.writeInt(reported_Misinformation);
    }

    /**
     * Fetches with the reader that getNowPlaying made just before this task, and returns it, so a
     * later call that replaces the metadataReader field does not change what this task reads.
     */
    protected class NowPlayingTask extends AsyncTask<URL, Void, StreamMetadataReader> {
        private final StreamMetadataReader reader = metadataReader;

        @Override
        protected StreamMetadataReader doInBackground(URL... urls) {
            try {
                reader.fetchMetadata();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return reader;
        }

        @Override
        protected void onPostExecute(StreamMetadataReader streamMetadataReader) {

            try {
                if (streamMetadataReader.getStreamTitle().length() > 0)
                    nowPlaying = streamMetadataReader.getStreamTitle();

            } catch (Exception e) {
                nowPlaying = "- - -";
                e.printStackTrace();
            }
        }
    }
}
