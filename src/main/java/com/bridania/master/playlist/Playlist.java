package com.bridania.master.playlist;

/**
 * A playlist: the name shown in the list and the data handed to the audio player.
 */
public class Playlist {

    public final String name;
    public final String data;

    Playlist(String name, String data) {
        this.name = name;
        this.data = data;
    }
}
