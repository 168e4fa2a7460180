/*
 * Runs the Playlist screen against a SpotifyServer started before each test, whose token and
 * search URLs go into the "common" preferences the app reads. Network calls run on background
 * threads, so tests poll with waitFor() while running the main looper. The playlist is kept as one
 * list document under the event path, read by tracks(). Every MediaPlayer the app creates is
 * recorded in players in creation order and raises errors for calls made in the wrong state.
 */
package com.mivedor.wedding.planner.organizer;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Day.Playlist;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import spotify.SpotifyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playlist through the app's own code against the Spotify Web API stand-in (stubs/spotify), which the
 * "common" settings spotifyTokenUrl / spotifySearchUrl point at. Home's "Playlist" row opens the screen
 * once the subscription check passes (HomeAdapter: new Intent(context, Playlist.class)); the tests open
 * it the same way, past that gate.
 */
public class PlaylistTest extends AppTest {

    private SpotifyServer spotify;
    /**
     * Filled by the create listener, so index 0 is the first player the screen made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startSpotify() throws Exception {
        spotify = SpotifyServer.start();
        // commit() writes synchronously, so the URLs are in place before any screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("common", 0).edit()
                .putString("spotifyTokenUrl", spotify.tokenUrl()).putString("spotifySearchUrl", spotify.searchUrl()).commit();
        // Every source reports a 30,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A device's player throws on calls made in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
    }

    @After
    public void stopSpotify() {
        spotify.stop();
    }

    @Test
    public void playlistSearchesSpotifyAddsPlaysOpensAndRemovesTracks() throws Exception {
        Tabs tabs = createEvent();
        Playlist playlist = openPlaylist(tabs);
        RecyclerView list = playlist.findViewById(R.id.listView);

        // "Beyonce" gives no tracks and a toast; "ed sheeran" gives four items, the search row at
        // child 0 plus three tracks.
        search(list, "Beyonce");
        waitFor(() -> getString(R.string.No_results).equals(toast()));
        search(list, "ed sheeran");
        waitFor(() -> rows(list) == 4);
        assertEquals("Thinking Out Loud", ((TextView) list.getChildAt(2).findViewById(R.id.track)).getText().toString());
        // Row 1 goes to Main and row 2 to Extra; both end up in the same list document.
        add(list, 1, "Main");
        add(list, 2, "Extra");
        String path = "events/event" + eventNumber(tabs) + "/playlist/list";
        waitFor(() -> tracks(path).size() == 2);
        rows(list);
        // An added track's row hides its add button.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.addButton).getVisibility());

        // An empty search shows the saved playlist: the search row and the one Main track.
        search(list, "");
        assertEquals(2, rows(list));
        assertEquals("Perfect", ((TextView) list.getChildAt(1).findViewById(R.id.track)).getText().toString());

        list.getChildAt(1).findViewById(R.id.playButton).performClick();
        // A second tap while the preview is still preparing starts it again.
        list.getChildAt(1).findViewById(R.id.playButton).performClick();
        idle();
        // The first created player plays the first stored track's previewUrl, and the play button
        // turns light gray.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(tracks(path).get(0).get("previewUrl"), players.get(0).getSourceUri().toString());
        assertEquals(playlist.getResources().getColor(R.color.lightGrayColor),
                ((ColorDrawable) list.getChildAt(1).findViewById(R.id.playButton).getBackground()).getColor());

        // With the Spotify app installed, the row button opens a spotify:track: Uri built from the
        // stored id.
        PackageInfo spotifyApp = new PackageInfo();
        spotifyApp.packageName = "com.spotify.music";
        shadowOf(playlist.getPackageManager()).installPackage(spotifyApp);
        list.getChildAt(1).findViewById(R.id.spotifyButton).performClick();
        Intent open = shadowOf(playlist).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("spotify:track:" + tracks(path).get(0).get("id"), open.getDataString());

        // The top delete button shows a delete button on each row; option 0 of the dialog
        // confirms, leaving the Extra track, which shows on tab 1.
        tap(playlist, R.id.deleteButton);
        rows(list);
        list.getChildAt(1).findViewById(R.id.deleteButton).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, tracks(path).size());
        assertEquals("Thinking Out Loud", tracks(path).get(0).get("track"));
        ((TabLayout) list.getChildAt(0).findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        assertEquals(2, rows(list));
    }

    @Test
    public void spotifyTokenComesFromTheFallbackCredentialsAndIsRenewedAfterExpiry() throws Exception {
        // Tokens from the server last 3 seconds.
        spotify.setTokenLifetime(3);
        Tabs tabs = createEvent();
        // The code's own credentials are a placeholder the service refuses (invalid_client); the
        // token comes from purchase/settings/spotify.
        openPlaylist(tabs);
        String first = token(tabs);

        // Reopening within the lifetime, and idling for about a second, keeps the same token.
        openPlaylist(tabs);
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals(first, token(tabs));

        // After 3 seconds the token has expired, so opening the screen fetches a new one, and
        // search works with it.
        Thread.sleep(3000);
        RecyclerView list = openPlaylist(tabs).findViewById(R.id.listView);
        assertNotEquals(first, token(tabs));
        search(list, "legend");
        waitFor(() -> rows(list) == 3);
        assertEquals("All of Me", ((TextView) list.getChildAt(1).findViewById(R.id.track)).getText().toString());
    }

    private Playlist openPlaylist(Tabs tabs) throws Exception {
        Playlist playlist = Robolectric.buildActivity(Playlist.class, new Intent(tabs, Playlist.class)).setup().get();
        // The wait compares authDate plus authPeriod, both in seconds, with the current time: 1000
        // + 3 against a clock at 1002 passes.
        CommonUtils utils = new CommonUtils();
        // Until the token (requested on a background thread when missing or expired) is valid.
        waitFor(() -> utils.getEventInt("spotifyAuthDate", tabs) + utils.getEventInt("spotifyAuthPeriod", tabs)
                > System.currentTimeMillis() / 1000);
        return playlist;
    }

    private static String token(Tabs tabs) {
        return new CommonUtils().getEventString("spotifyToken", tabs);
    }

    private static void search(RecyclerView list, String text) {
        // rows() lays the list out first, so child 0, the search row, exists.
        rows(list);
        EditText field = list.getChildAt(0).findViewById(R.id.searchEditText);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private static void add(RecyclerView list, int row, String playlistName) {
        rows(list);
        list.getChildAt(row).findViewById(R.id.addButton).performClick();
        idle();
        // Dialog item 0 is Main and item 1 is Extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(playlistName.equals("Main") ? 0 : 1);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tracks(String path) {
        Map<String, Object> doc = LocalStore.read(path);
        // Returns an empty list while no playlist document exists.
        return doc == null ? new ArrayList<>() : (List<Map<String, Object>>) doc.get("list");
    }

    /** The app's OkHttp calls run on background threads: run the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, then asserts so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }


    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int rows(RecyclerView list) {
        // Lays the list out at 1080 by 5000 so rows are attached for getChildAt(), and returns the
        // adapter's count, which includes the search row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.getAdapter().getItemCount();
    }
}
