/*
 * Drives MainActivity as a user would and checks what its screen shows. setUp starts RadioStandIn,
 * grants the network permissions, diverts AsyncTask work into the tasks list and registers the
 * stream with ShadowMediaPlayer. Each test then launches the activity and clicks views or asks for
 * a refresh, then runs the queued tasks and idles the main looper before reading views. Much of
 * what is checked is read through static fields of MainActivity, RadioPlayer and RadioStandIn
 * rather than through the activity instance. The helpers text, color, artworkWidth and shows turn
 * views into plain values for the asserts.
 */
package info.syrinor.julien.armandradioofficiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.RadioStandIn;

/**
 * The app's jobs through MainActivity as Robolectric starts it, against the stand-in servers. The
 * background tasks are held back and run by {@link #runTasks()}.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The play URL that MainActivity is expected to give MediaPlayer with the app's own station
     * settings; playThenStop compares the player's data source with it.
     */
    static final String STREAM = "https://www.radioking.fr/play/sample-radio";

    /**
     * Background work queued by the executor set in setUp, oldest first; none of it runs until
     * runTasks drains the list.
     */
    final List<Runnable> tasks = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        RadioStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // From here on, AsyncTask work the app starts is only appended to tasks, so a test can
        // read the screen both before and after it runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // ShadowMediaPlayer must have media info registered for a data source before the app's
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Brings the stand-in back after a test that stopped it.
        RadioStandIn.start();
    }

    /**
     * setup() takes the activity through create, start, resume and a visible window, so onCreate's
     * screen and network checks have run when this returns; any tasks they started are still
     * queued.
     */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs tasks one at a time and idles the main looper after each, so the UI work a task posts
     * is applied before the next one runs. Tasks queued while running are picked up by the same
     * loop, which stops only once the list is empty.
     */
    void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a color resource with no theme, to compare with the colors the play button shows.
     */
    int color(int id) {
        return activity.getResources().getColor(id, null);
    }

    /**
     * Width of the bitmap in imageView; the tests tell covers and logos apart by it (10, 12 and 14
     * below). It throws ClassCastException if the drawable is not a BitmapDrawable.
     */
    int artworkWidth() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * The looper is idled first, so anything that requestMetadataUpdate posts to the main thread
     * can queue its task before runTasks drains the list.
     */
    void refresh() {
        activity.requestMetadataUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        runTasks();
    }

    /**
     * Clicks and lets the whole start-up finish at once, for tests that only need a playing
     * player.
     */
    void play() {
        activity.findViewById(R.id.buttonPlayer).performClick();
        runTasks();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given string
     * exactly, and stops at the first match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void launchShowsStationWelcomeAndLinks() {
        launch();
        assertEquals("Sample Radio FM", text(R.id.textViewTitle));
        assertEquals(activity.getString(R.string.welcome), text(R.id.textViewAuthor));
        assertEquals(activity.getString(R.string.button_play), text(R.id.buttonPlayer));
        // Before any click, the button must be enabled and use the normal button colors checked
        // below.
        assertTrue(MainActivity.playButton.isEnabled());
        assertEquals(color(R.color.colorBackgroundButton), ((ColorDrawable) MainActivity.playButton.getBackground()).getColor());
        assertEquals(color(R.color.colorTextButton), MainActivity.playButton.getCurrentTextColor());
        // The stand-in's profile has a website and a Facebook page, and an empty Twitter URL.
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewWWW)).getColorFilter());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewFacebook)).getColorFilter());
        // INVISIBLE rather than GONE, so the hidden link still takes its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewTwitter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewWWW).getVisibility());
    }

    @Test
    public void launchWithoutProviderFallsBackToRadioName() {
        // Both servers are shut, so the profile cannot be read; tearDown starts them again.
        RadioStandIn.stop();
        launch();
        // With no profile, the title falls back to the radio name setting, and the website link
        // stays hidden.
        assertEquals("sample-radio", text(R.id.textViewTitle));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewWWW).getVisibility());
    }

    @Test
    public void offlineLaunchShowsAlert() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no network at all, launch is expected to show the no-connection alert checked
        // below.
        shadowOf(connectivity).clearAllNetworks();
        launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("No Internet connection detected."));
    }

    @Test
    public void playThenStop() {
        launch();
        // The click is not followed by runTasks, so the buffering state stays on screen while the
        // start-up task is still queued.
        activity.findViewById(R.id.buttonPlayer).performClick();
        assertFalse(MainActivity.playButton.isEnabled());
        assertEquals(activity.getString(R.string.buffering), text(R.id.textViewAuthor));
        assertEquals("...", text(R.id.textViewTitle));
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(RadioPlayer.mediaPlayer).getDataSource());

        // Running the queued work lets the player start, which re-enables the button and turns it
        // into a stop button.
        runTasks();
        assertTrue(MainActivity.player.isPlaying());
        assertTrue(MainActivity.playButton.isEnabled());
        assertEquals(activity.getString(R.string.button_stop), text(R.id.buttonPlayer));
        assertEquals(color(R.color.colorBackgroundButton), ((ColorDrawable) MainActivity.playButton.getBackground()).getColor());

        // Stopping needs no queued task: the click alone stops the player and restores the play
        // label.
        activity.findViewById(R.id.buttonPlayer).performClick();
        assertFalse(MainActivity.player.isPlaying());
        assertEquals(activity.getString(R.string.button_play), text(R.id.buttonPlayer));

        // Playing again releases the stopped player.
        MediaPlayer stopped = RadioPlayer.mediaPlayer;
        play();
        // END is the state of a released MediaPlayer, so the earlier player was freed and not just
        // left stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        assertTrue(MainActivity.player.isPlaying());
    }

    @Test
    public void playerFeedback() {
        launch();
        play();
        MediaPlayer player = RadioPlayer.mediaPlayer;
        // Fetches the buffering listener the app set on the player from MediaPlayer's own field
        // and calls it with 42 percent, which the title must show as "42 %".
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 42);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42 %", text(R.id.textViewTitle));

        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.buffering), text(R.id.textViewAuthor));
        // A new buffering start must also reset the stored percentage to 0.
        assertEquals(0, RadioPlayer.bufferPercent);

        // This info code should bring up the low-bandwidth message somewhere in the window's view
        // tree.
        shadowOf(player).invokeInfoListener(703, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "Mediaplayer : LOW Bandwith"));

        // As on a device, a call that is invalid in the player's state throws.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // After a server-died error, the message shows, the player stops and the button goes back
        // to play; ASSERT makes any invalid call the app makes while handling this fail the test.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "MediaPlayer : MEDIA_ERROR_SERVER_DIED"));
        assertFalse(MainActivity.player.isPlaying());
        assertEquals(activity.getString(R.string.button_play), text(R.id.buttonPlayer));
    }

    @Test
    public void timerRefreshesUntilDestroyed() throws Exception {
        launch();
        // Real time must pass here, so the test lasts at least 3 s. The refresher is expected to
        // be queued on the activity's handler after launch, and gone once the activity is
        // destroyed.
        Thread.sleep(1500);
        assertTrue(activity.handler.hasCallbacks(activity.metadataRefresher));

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        assertFalse(activity.handler.hasCallbacks(activity.metadataRefresher));
    }

    @Test
    public void rotationKeepsActivity() {
        launch();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same instance and calls onConfigurationChanged only when the
        // activity declares that it handles this change; otherwise it recreates the activity, and
        // the assertSame below fails.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        // firstRun was cleared by the launch and is not set again by the rotation.
        assertFalse(MainActivity.firstRun);
        // onConfigurationChanged asked for a metadata refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tasks.isEmpty());
    }

    @Test
    public void linksOpenProviderUrls() {
        launch();
        activity.findViewById(R.id.imageViewWWW).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The website and Facebook URLs come from the profile that RadioStandIn serves for the
        // default station.
        assertEquals("https://www.sample-radio.example", intent.getDataString());
        activity.findViewById(R.id.imageViewFacebook).performClick();
        assertEquals("https://www.facebook.com/sampleradio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nowPlayingRadioKing() throws Exception {
        launch();
        // The first metadata read queued by the launch runs here.
        runTasks();
        assertEquals("The Examples", text(R.id.textViewAuthor));
        assertEquals("Morning Light", text(R.id.textViewTitle));
        assertEquals(10, artworkWidth());

        // A new track on air shows only once the 5 s interval has passed; its cover can't be had, so
        // the previous artwork stays.
        JSONObject station = RadioStandIn.data.getJSONArray("radioking").getJSONObject(0);
        station.getJSONArray("tracks").put(0, new JSONObject().put("title", "New Song").put("artist", "New Band")
                .put("cover", "https://www.radioking.com/covers/missing.png"));
        refresh();
        assertEquals("Morning Light", text(R.id.textViewTitle));
        // As if 6 s had passed since the last read (the clock it reads is the real one).
        MainActivity.station.lastUpdateTime -= 6;
        refresh();
        assertEquals("New Band", text(R.id.textViewAuthor));
        assertEquals("New Song", text(R.id.textViewTitle));
        assertEquals(10, artworkWidth());
    }

    @Test
    public void nowPlayingRadionomy() throws Exception {
        launch();
        // Replaces the static station with a Radionomy one built from overridden settings, so the
        // next refresh reads Radionomy data in place of the launch's station.
        MainActivity.station = new RadioInfo(RadioInfoTest.withStrings("radio_TYPE", "RADIONOMY", "radio_ID", "sample-radionomy-id"));
        refresh();
        assertEquals("Synth & Co", text(R.id.textViewAuthor));
        assertEquals("Night Drive", text(R.id.textViewTitle));
        // No cover in the XML: the station's logo shows, until a cover comes.
        assertEquals(12, artworkWidth());
        // Unlike the RadioKing case, the second refresh shows the new cover without shifting
        // lastUpdateTime.
        RadioStandIn.data.getJSONArray("radionomy").getJSONObject(0).put("cover", "https://i3.radionomy.com/covers/radionomy-cover.png");
        refresh();
        assertEquals(14, artworkWidth());
    }
}
