/*
 * Fragment that loads playlist data for a file name and shows it. The file name is passed in the
 * fragment arguments. onViewCreated asks the view model for a stream and gives the results to
 * PlaylistLoadConsumer with the recycler, button and progress bar. Subscriptions go in a container
 * that is cleared in onDestroyView. The static openAudioPlayer starts the player screen for one
 * playlist's data.
 */
package com.bridania.master.playlist;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bridania.master.R;
import com.bridania.master.radio.AudioPlayerActivity;
import com.bridania.master.view.FestButton;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class PlaylistListFragment extends Fragment {

    private CompositeDisposable disposables;
    public static final String PLAYLIST_LIST_FRAGMENT_TAG = "playlist_list_fragment_tag";
    /**
     * Used by the no-argument newInstance, and also when the stored argument is null.
     */
    public static final String DEFAULT_FILENAME = "spotify_playlists.json";

    /**
     * Empty public constructor so the framework can recreate the fragment; create instances
     * through newInstance so the arguments are set.
     */
    public PlaylistListFragment() {

    }

    public static PlaylistListFragment newInstance(String filename) {

        PlaylistListFragment playlistListFragment = new PlaylistListFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onViewCreated.
        args.putString("file_name", filename);

        playlistListFragment.setArguments(args);
        return playlistListFragment;
    }

    public static PlaylistListFragment newInstance() {
        return newInstance(DEFAULT_FILENAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_list_landing_layout, container, false);
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // A new container is made per view and disposed with that view.
        disposables = new CompositeDisposable();


        // A null name, for example from newInstance(null), falls back to DEFAULT_FILENAME.
        // getArguments() must itself be non-null, so build the fragment with newInstance.
        String filename = getArguments().getString("file_name") == null ? DEFAULT_FILENAME : getArguments().getString("file_name");
        RecyclerView recyclerView = root.findViewById(R.id.playlists_recycler);
        FestButton createPlaylistButton = root.findViewById(R.id.create_playlist_button);
        ProgressBar progressBar = root.findViewById(R.id.progress_bar);

        // Scoped to this fragment, so the same view model is returned across configuration
        // changes.
        PlaylistListViewModel playlistListViewModel = ViewModelProviders.of(this).get(PlaylistListViewModel.class);

        Disposable playlistDisposable = playlistListViewModel
                .getPlaylist(getContext(), filename).
                subscribe(new PlaylistLoadConsumer(this, progressBar,
                        recyclerView, createPlaylistButton));
        // Tracking it lets onDestroyView cancel the subscription, so the consumer does not touch
        // views that no longer exist.
        disposables.add(playlistDisposable);
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so pending results stop before the view is torn down.
        disposables.dispose();
        super.onDestroyView();
    }

    // Opens the audio player for the given playlist data.
    static void openAudioPlayer(PlaylistListFragment fragment, String data) {
        // getActivity() must be non-null, so call this only while the fragment is attached.
        Intent intent = new Intent(fragment.getActivity().getApplicationContext(), AudioPlayerActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("type", 0);
        extras.putString("data", data);
        intent.putExtras(extras);
        fragment.startActivity(intent);
    }
}
