/*
 * Checks that the playlist list reads a JSON array of name and data entries from a file in the
 * app's files directory, shows one row per entry, and starts AudioPlayerActivity with the tapped
 * entry's data. The file is written under PlaylistListFragment.DEFAULT_FILENAME before the
 * activity is built. The same file must also serve a fragment created with a null file name.
 */
package com.bridania.master.playlist;

import static com.bridania.master.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.radio.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistListTest {

    private static String rowText(RecyclerView recyclerView, int position) {
        // Reads the track title of the attached child at that position, so the row must already be
        // laid out.
        return ((TextView) recyclerView.getChildAt(position).findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void listsPlaylistsOfTheFileAndOpensThePlayer() throws Exception {
        // Two entries are written: their names are the expected row titles and their data strings
        // are what the player receives.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), PlaylistListFragment.DEFAULT_FILENAME).toPath(),
                "[{\"name\": \"Warm Up\", \"data\": \"playlist:1\"}, {\"name\": \"Headliners\", \"data\": \"playlist:2\"}]"
                        .getBytes(StandardCharsets.UTF_8));
        PlaylistListActivity activity = Robolectric.buildActivity(PlaylistListActivity.class).setup().get();
        RecyclerView recyclerView = activity.findViewById(R.id.playlists_recycler);
        // The rows appear after setup, so the test waits for both before reading them.
        idleUntil(() -> recyclerView.getChildCount() == 2);
        assertEquals("Warm Up", rowText(recyclerView, 0));
        assertEquals("Headliners", rowText(recyclerView, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // Tapping the second row starts the player with type 0 and that row's data, playlist:2.
        recyclerView.getChildAt(1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("type", -1));
        assertEquals("playlist:2", player.getStringExtra("data"));
        // Built from the captured intent; the first child of its content view shows the data
        // string it was given.
        View shown = Robolectric.buildActivity(AudioPlayerActivity.class, player).setup().get().findViewById(android.R.id.content);
        assertEquals("playlist:2", ((TextView) ((ViewGroup) shown).getChildAt(0)).getText().toString());

        // No file name means the default file.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, PlaylistListFragment.newInstance(null)).commitNow();
        // Looked up again because the replacing fragment creates a new recycler.
        RecyclerView defaultList = activity.findViewById(R.id.playlists_recycler);
        idleUntil(() -> defaultList.getChildCount() == 2);
        assertEquals("Warm Up", rowText(defaultList, 0));
    }
}
