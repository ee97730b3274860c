/*
 * Prepares and starts the shared RadioPlayer.mediaPlayer off the main thread. onPreExecute shows
 * buffering text on the UI thread, doInBackground delegates to startPlayback, and onPostExecute
 * delegates to onPlaybackFinished. The error field carries a failure from the background step to
 * the button logic.
 */
package info.syrinor.julien.armandradioofficiel;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class PlaybackTask extends AsyncTask<Void, Void, Void> {

    protected Exception error = null;
    protected Drawable artwork = null;

    protected Void startPlayback(Void... voids){
        try
        {
            // prepare blocks until the stream is ready and must come before start. If it throws,
            // start is skipped and error is set.
            RadioPlayer.mediaPlayer.prepare();
            RadioPlayer.mediaPlayer.start();
        }
        catch(Exception ex){
            error = ex;
        }

        return null;
    }

    /**
     * Refreshes metadata and the button once preparation ends, so the button is re-enabled if the
     * player now reports playing or if preparation failed.
     */
    protected void onPlaybackFinished(Void aVoid){
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    new MetadataTask().execute();
                    if (error != null) MainActivity.playButton.setEnabled(true);
                    MainActivity.instance.updatePlayButton();
                }
                catch(Exception ex)
                {
                }
            }
        });
    }

    protected Void doInBackground(Void... voids){
        return startPlayback(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid){
        onPlaybackFinished(aVoid);
    }

    @Override
    protected void onPreExecute(){
        MainActivity.authorText.setText(MainActivity.instance.getBaseContext().getString(R.string.buffering));
        MainActivity.titleText.setText("...");
    }
}
