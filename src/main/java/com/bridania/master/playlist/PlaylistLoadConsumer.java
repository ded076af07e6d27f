/*
 * Receives the loaded playlists, hides the progress bar and gives the RecyclerView a vertical
 * layout and an adapter over that list. Each row shows a playlist's name in track_title. A tap
 * passes the fragment and that playlist's data to PlaylistListFragment.openAudioPlayer.
 */
package com.bridania.master.playlist;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.view.FestButton;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Shows the loaded playlists; a tap opens the audio player with that playlist. The create button
 * is left as the layout has it.
 */
final class PlaylistLoadConsumer implements Consumer<List<Playlist>> {

    private final PlaylistListFragment fragment;
    private final ProgressBar progressBar;
    private final RecyclerView recyclerView;

    PlaylistLoadConsumer(PlaylistListFragment fragment, ProgressBar progressBar, RecyclerView recyclerView, FestButton createPlaylistButton) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @Override
    public void accept(final List<Playlist> playlists) {
        progressBar.setVisibility(View.GONE);
        // A fresh layout manager and adapter on each accept replace any earlier list.
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // An anonymous ViewHolder subclass is enough, because the views are looked up from
                // itemView at bind time.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_list_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final Playlist playlist = playlists.get(position);
                ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(playlist.name);
                // The listener is set on every bind, replacing the earlier playlist's listener
                // when the holder is reused.
                holder.itemView.setOnClickListener(v -> PlaylistListFragment.openAudioPlayer(fragment, playlist.data));
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }
        });
    }
}
