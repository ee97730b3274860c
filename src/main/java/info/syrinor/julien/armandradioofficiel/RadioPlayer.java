/*
 * Plays one radio stream at a time through a single static MediaPlayer that every RadioPlayer
 * instance shares. play releases the current player and creates a new one for the given URL. It
 * attaches listeners that report errors, buffering and bandwidth to MainActivity's static views
 * and snackbar, then starts a PlaybackTask; the prepared listener begins playback once preparation
 * completes. stop and isPlaying act on whichever player is current, and the callbacks need
 * MainActivity.instance to be set.
 */
package info.syrinor.julien.armandradioofficiel;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

final public class RadioPlayer
{
    /**
     * Static, so each play call replaces the player seen by all instances.
     */
    protected static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Pourcentage courant du buffering
     */
    static int bufferPercent = 0;


    public RadioPlayer()
    {
        // The player is set up here and again in play, because play discards this one and creates
        // a new one.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Arreter la radio
     */
    public boolean stop()
    {
        mediaPlayer.stop();
        // Returns true whenever stop did not throw.
        return true;
    }

    /**
     * Demarrer la lecture du stream radioUrl
     */
    public boolean play(String radioUrl)
    {
        // Stays false unless every setup step below completes without an exception.
        boolean res = false;
        try
        {
            // The previous player is released before it is replaced, freeing its native resources.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A bad URL or an I/O problem here throws, which the catch below shows as a toast, and
            // play returns false.
            mediaPlayer.setDataSource(radioUrl);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // what and extra are checked independently, so one error can raise two
                    // snackbars, for example MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO.
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_SERVER_DIED"); break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_UNKNOWN"); break;
                        default: break;
                    }
                    switch (extra) {
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_TIMED_OUT"); break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_UNSUPPORTED"); break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_MALFORMED"); break;
                        case MediaPlayer.MEDIA_ERROR_IO : MainActivity.instance.showSnackbar("MediaPlayer : MEDIA_ERROR_IO"); break;
                        default: break;
                    }
                    // Returning true marks the error as handled, so no completion callback
                    // follows.
                    // stop() is invalid in the Error state; reset() is allowed there.
                    mp.reset();
                    // After reset isPlaying is false, so the button shows the stopped state.
                    MainActivity.instance.updatePlayButton();
                    return true;
                }
            });


            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                            /* Do something to show buffering */
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.authorText.setText(MainActivity.instance.getBaseContext().getString(R.string.buffering));
                                    MainActivity.titleText.setText("...!");
                                }
                            });
                            // Reset so the progress shown by the buffering listener starts again
                            // from zero.
                            bufferPercent = 0;
                            break;
                        }
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                            /* Buffering finished */
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.authorText.setText(MainActivity.instance.getBaseContext().getString(R.string.buffering));
                                    MainActivity.titleText.setText("DONE !");
                                }
                            });
                            bufferPercent = 100;
                            break;

                        }
                        case 703 /* network bandwidth info */:
                            MainActivity.instance.showSnackbar("Mediaplayer : LOW Bandwith");
                            break;
                        default: break;
                    }
                    // Every info code is reported as handled, including the ones not listed.
                    return  true;
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
            {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                    // Written before posting, so the runnable shows the newest value when it runs,
                    // which may be later than this callback's.
                    bufferPercent = percent;
                    MainActivity.instance.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.titleText.setText(bufferPercent + " %");
                            }
                        }
                    );
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // play itself does not call prepare, so this start runs only after preparation
                    // is triggered and finishes.
                    mp.start();
                }
            });

            // Started only after every listener is set on the new player.
            new PlaybackTask().execute();


            MainActivity.instance.updatePlayButton();
            res = true;
        }
        catch (Exception e) { Toast.makeText(MainActivity.instance.getApplicationContext(), "MediaPlayer.Prepare : " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
        return res;
    }

    /**
     * @Radio en train de jouer, true si play
     */
    public boolean isPlaying()
    {
        // False while the stream is still preparing or buffering, and after an error reset.
        return mediaPlayer.isPlaying();
    }
}
