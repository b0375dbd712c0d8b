package com.allefen.atifaslam;

/** Tags of a track; null where the file carries none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
