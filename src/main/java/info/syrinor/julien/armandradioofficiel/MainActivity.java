/*
 * Runs the radio screen. It checks for a network, loads the station into static fields, wires the
 * play/stop button and the website, Facebook and Twitter icons, and starts a once-a-second
 * metadata refresh. MetadataTask and PlaybackTask read the statics (instance, station and the
 * views) directly, so onCreate must fill them before either task runs. The Timer thread only posts
 * metadataRefresher to the main-thread handler. Each run of metadataRefresher starts a
 * MetadataTask and then restyles the button. Button actions and icon taps send events through
 * AnalyticsTracker, which onCreate initializes.
 */
package info.syrinor.julien.armandradioofficiel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {

    /**
     * Assigned in onCreate. Background tasks and metadataRefresher use it to reach the UI thread.
     */
    static MainActivity instance;
    /**
     * Static so MetadataTask can refresh and read artist, title and cover without an activity
     * reference. It is set only on the connected path of onCreate.
     */
    static RadioInfo station;
    /**
     * A new RadioPlayer replaces it at the start of every onCreate. updatePlayButton and the click
     * handler choose play or stop from its isPlaying.
     */
    static RadioPlayer player;

    static Button playButton;
    static TextView authorText;
    static TextView titleText;
    static ImageView artwork;
    static ImageView websiteIcon;
    static ImageView facebookIcon;
    static ImageView twitterIcon;
    static boolean firstRun = true;
    /**
     * Constructed with the activity on the main thread, so it binds to the main Looper and
     * anything posted to it runs there.
     */
    final Handler handler = new Handler();
    /**
     * Drives the one-second metadata refresh; cancelled in onDestroy so a finished activity stops
     * posting.
     */
    final Timer timer = new Timer();

    public void showSnackbar(String text){
        View layout = findViewById(R.id.statusBarBackground);
        Snackbar.make(layout,text,Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * The text and button updates are applied directly and again through runOnUiThread, which runs
     * the copy at once when already on the main thread. updatePlayButton then has the last word:
     * if the player does not yet report playing, the stop label becomes the play label, and
     * because the button is disabled, both its colors become colorBackground.
     */
    public void showBuffering(){
        // Update text
        authorText.setText(getBaseContext().getString(R.string.buffering));
        authorText.invalidate();
        authorText.postInvalidate();

        // Update button
        playButton.setEnabled(false);
        playButton.invalidate();

        playButton.postInvalidate();
        playButton.setText(getBaseContext().getString(R.string.button_stop));

        titleText.setText("...");
        titleText.invalidate();

        // Refresh display
        authorText.forceLayout();

        runOnUiThread(new Runnable(){
            public void run(){
                // Update text
                authorText.setText(getBaseContext().getString(R.string.buffering));
                authorText.invalidate();
                authorText.postInvalidate();

                // Update button
                playButton.setEnabled(false);
                playButton.invalidate();

                playButton.postInvalidate();
                playButton.setText(getBaseContext().getString(R.string.button_stop));

                titleText.setText("...");
                titleText.invalidate();

                // Refresh display
                authorText.forceLayout();
            }
        });
        updatePlayButton();
        // Analytics
        AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Play").build());
    }
    /**
     * The button is enabled before updatePlayButton so it gets the active colors. The click
     * handler calls this before player.stop(), so the player is still playing when
     * updatePlayButton runs here.
     */
    public void showStopped(){
        playButton.setText(getBaseContext().getString(R.string.button_play));
        playButton.setEnabled(true);
        updatePlayButton();
        // Analytics
        AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Stop").build());
    }
    /**
     * Views must not be touched and an AsyncTask must not be started from the Timer thread, so the
     * work is handed to the main-thread handler.
     */
    private void postMetadataUpdate() {
        handler.post(metadataRefresher);
    }
    public void requestMetadataUpdate() {
        postMetadataUpdate();
    }
    /**
     * Only re-enables the button while playing; when stopped it keeps whatever enabled state it
     * had, so a disabled button stays disabled until playback starts, PlaybackTask fails or
     * showStopped runs.
     */
    public void updatePlayButton(){
        if (player.isPlaying())
        {
            playButton.setEnabled(true);
            playButton.setText(getBaseContext().getString(R.string.button_stop));
        }
        else
        {
            playButton.setText(getBaseContext().getString(R.string.button_play));
        }

        // With both colors set to colorBackground, a disabled button's label blends into its
        // background.
        if(playButton.isEnabled())
        {
            // play button
            playButton.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorBackgroundButton));
            playButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorTextButton));
        } else {
            // play button
            playButton.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorBackground));
            playButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorBackground));
        }
    }

    /**
     * Reached only for configuration changes the activity handles itself. Instead of being
     * recreated, it restyles the button and queues one metadata refresh.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("ONCONFIGCHANGE", "CALLED");
        firstRun = false;
        updatePlayButton();
        requestMetadataUpdate();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread via the handler. Because it is already there, runOnUiThread restyles
     * the button immediately, before the new task's result arrives.
     */
    public final Runnable metadataRefresher = new Runnable(){
        public void run(){
            new MetadataTask().execute();

            instance.runOnUiThread(new Runnable(){
                public void run(){
                    updatePlayButton();
                }
            });
        }
    };

    /**
     * The player is created first, so updatePlayButton and the click handler have one even on the
     * no-network path.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize player
        player = new RadioPlayer();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setTitle(getBaseContext().getString(R.string.title));

        // Allow network access on the main thread
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            // StrictMode exists from API 9, hence the FROYO check. permitAll lifts every
            // thread-policy check, not only network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        instance = this;

        // With neither mobile nor Wi-Fi connected, only the dialog appears and its button ends the
        // process. Station, views, listeners, timer and ad are then never set up.
        if (!NetworkUtils.isMobileConnected(this) && !NetworkUtils.isWifiConnected(this))
        {
            new AlertDialog.Builder(this)
                    .setTitle(getBaseContext().getString(R.string.app_name))
                    .setMessage(Html.fromHtml("No Internet connection detected. <br/>Check your settings and try again!"))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create()
                    .show();
        }
        else
        {
            // Read info
            station = new RadioInfo(this.getBaseContext());

            // Initialize controls
            authorText = (TextView)findViewById(R.id.textViewAuthor);
            titleText = (TextView)findViewById(R.id.textViewTitle);
            artwork = (ImageView)findViewById(R.id.imageView);

            facebookIcon = (ImageView)findViewById(R.id.imageViewFacebook);
            playButton = (Button)findViewById(R.id.buttonPlayer);
            websiteIcon = (ImageView)findViewById(R.id.imageViewWWW);
            twitterIcon = (ImageView)findViewById(R.id.imageViewTwitter);

            // Then add icons


            try
            {
                // A URL of length 0 or 1, such as "#", counts as absent, and INVISIBLE keeps the
                // icon's layout space. Any exception while reading a URL lands in the empty catch
                // and skips the remaining checks, leaving those icons visible and untinted.
                if(station.getWebsiteUrl().length() <= 1)
                {
                    websiteIcon.setVisibility(View.INVISIBLE);
                }
                else
                {

                    websiteIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.website));
                }

                if(station.getFacebookUrl().length() <= 1)
                {
                    facebookIcon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    facebookIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.facebook));
                }

                if(station.getTwitterUrl().length() <= 1)
                {
                    twitterIcon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    twitterIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.twitter));
                }
            }
            catch (Exception e){}

            authorText.setText(getBaseContext().getString(R.string.welcome));
            titleText.setText(station.getName());

            // initialize throws IllegalStateException if the singleton already exists, as on a
            // second onCreate in the same process. The catch then also skips advertising-ID
            // collection and the Launch event.
            try
            {
                // Initialize analytics
                AnalyticsTracker.initialize(getBaseContext());

                // Track app open
                AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).enableAdvertisingIdCollection(true);
                AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Launch").build());

            }
            catch(Exception ex){}

            // When stopping, showStopped runs while the player still reports playing, so its
            // updatePlayButton shows the stop label. The call after stop() then switches to the
            // play label.
            playButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    if (player.isPlaying())
                    {
                        showStopped();
                        player.stop();
                        updatePlayButton();
                    }
                    else
                    {
                        showBuffering();

                        // showBuffering has already disabled the button, so further taps are
                        // ignored until it is re-enabled.
                        player.play(station.getPlayUrl());
                    }
                }}
            );

            websiteIcon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    // Analytics
                    AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Website").build());

                    // Icons hidden above receive no taps. Each handler sends its event before
                    // opening the URL in a viewing app.
                    Uri uri = Uri.parse(station.getWebsiteUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            facebookIcon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    // Analytics
                    AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Facebook").build());

                    Uri uri = Uri.parse(station.getFacebookUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            twitterIcon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    // Analytics
                    AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Twitter").build());

                    Uri uri = Uri.parse(station.getTwitterUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            // Update colors
            updatePlayButton();

            // Refresh metadata every second
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    postMetadataUpdate();
                }},0,1000);

            // Load the admob banner
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }
}
