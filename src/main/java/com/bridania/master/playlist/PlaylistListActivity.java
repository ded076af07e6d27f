/*
 * Adds the playlist fragment under its tag only on a fresh start. After recreation the fragment
 * manager restores the earlier one, so it is never added twice.
 */
package com.bridania.master.playlist;

import android.os.Bundle;

import com.bridania.master.base.BaseActivity;

/**
 * Hosts the list of the default playlists file.
 */
public class PlaylistListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, PlaylistListFragment.newInstance(),
                    PlaylistListFragment.PLAYLIST_LIST_FRAGMENT_TAG).commit();
        }
    }
}
