package com.bridania.master.playlist;

import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.bridania.master.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PlaylistListViewModel extends ViewModel {

    /**
     * Reads the playlists of a JSON file in the app's files, where festival content lives: an
     * array of objects with "name" and "data". No file means no playlists. The file is read off
     * the main thread and the list arrives on it.
     */
    public Single<List<Playlist>> getPlaylist(final Context context, final String filename) {
        final File file = new File(context.getFilesDir(), filename);
        return Single.fromCallable(() -> {
            List<Playlist> playlists = new ArrayList<>();
            if (file.exists()) {
                JSONArray array = new JSONArray(Utils.streamToString(new FileInputStream(file)));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject playlist = array.getJSONObject(i);
                    playlists.add(new Playlist(playlist.getString("name"), playlist.getString("data")));
                }
            }
            return playlists;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
