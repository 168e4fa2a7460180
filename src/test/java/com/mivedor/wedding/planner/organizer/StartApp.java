/*
 * Boots the manifest's launcher activity in Robolectric with native graphics and lets the main
 * looper run. It then lays the window out at 1080x1920, prints the text of every shown TextView
 * and renders the decor view into a PNG. The launcher class is looked up by name, so the run ends
 * with a note when it is absent. The provider and the server addresses in the "common" preferences
 * are set before the activity is built, and settle must run before the draw so animated views
 * appear in their final state.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import spotify.SpotifyServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the program: launches the manifest's launcher activity under Robolectric, prints the visible
 * text of the screen and writes a PNG of it to target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> launcher;
        try {
            // Loaded by name rather than imported, so this file still compiles without the class
            // and the run only prints a note.
            launcher = Class.forName("com.mivedor.wedding.planner.organizer.Password.Password").asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity Password.Password is not yet in the build.");
            return;
        }
        // Set up before any activity exists, so image loading during setup finds its provider in
        // place.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The Spotify Web API the playlist calls is the loopback stand-in in stubs/spotify.
        SpotifyServer server = SpotifyServer.start();
        // commit writes synchronously, so both addresses are in the preferences before the
        // activity's setup can read them.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("common", 0).edit()
                .putString("spotifyTokenUrl", server.tokenUrl()).putString("spotifySearchUrl", server.searchUrl()).commit();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
        // Runs queued main-thread work over three seconds of simulated time, so delayed posts made
        // during setup have run before the screen is read.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        View root = controller.get().getWindow().getDecorView();
        // An exact 1080x1920 pass gives every view a size, and the bitmap below is made to the
        // same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("Screen " + controller.get().getClass().getSimpleName() + ":\n" + text);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // A direct draw does not advance view animations (the intro's fade-ins): show their end state.
        settle(root);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    /**
     * Walks the whole tree depth-first; clearAnimation drops each view's pending Animation, so
     * draw paints the views' own properties.
     */
    private static void settle(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                settle(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts add nothing; each collected text is indented by two spaces on its own line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
