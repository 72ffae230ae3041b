/*
 * Holds one recording's name, album, file location and duration, all set once by the constructor
 * and read back through getters. No setter exists, so an instance never changes after
 * construction.
 */
package com.pellato.voicerecorder.android.model;

/**
 * One recording of the playlist, as read from MediaStore.
 */
public class AudioInfo {

    private String name;
    private String album;
    private String sourceLocation;
    private int duration;

    public AudioInfo(String name, String album, String sourceLocation, int duration) {
        this.name = name;
        this.album = album;
        this.sourceLocation = sourceLocation;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getAlbum() {
        return album;
    }

    public String getSourceLocation() {
        return sourceLocation;
    }
}
