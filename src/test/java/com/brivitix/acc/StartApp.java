package com.brivitix.acc;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android would, under Robolectric, and prints what its screen shows: each
 * track's title and cache status. With -Dplaylist=FILE it starts with that playlist file instead
 * of the default playlist. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // Copying without REPLACE_EXISTING throws if the playlist file already exists.
            Files.copy(Paths.get(playlist),
                    host.app.getFileStreamPath(Audioplayer_1621843279_4d7fe0b45c.PLAYLIST_FILE).toPath());
        }
        Activity player = host.launch();
        RecyclerView grid = (RecyclerView) player.findViewById(R.id.track_grid);
        // Prints only the cells present once the first one shows.
        host.runUntil(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            // Reads the title from child 0 and the status from child 1 of each cell.
            System.out.println(((TextView) cell.getChildAt(0)).getText() + " | " + ((TextView) cell.getChildAt(1)).getText());
        }
    }
}
