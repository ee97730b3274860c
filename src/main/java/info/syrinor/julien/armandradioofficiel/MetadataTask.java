/*
 * Reloads station metadata and cover art on a background thread, then shows artist, title and
 * artwork in MainActivity's static views. doInBackground delegates to loadMetadata and
 * onPostExecute to applyMetadata. The artwork and error fields carry results between them, and
 * exceptions are stored, not rethrown.
 */
package info.syrinor.julien.armandradioofficiel;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class MetadataTask extends AsyncTask<Void, Void, Void> {
    protected Exception error = null;
    protected Drawable artwork = null;

    protected Void loadMetadata(Void... voids){
        try
        {
            //Force a re-read
            MainActivity.station.updateMediaInfo();
            // If LoadDrawable returns null, artwork stays null and the image on screen is kept.
            artwork = NetworkUtils.LoadDrawable(MainActivity.station.getCover(true));
        }
        catch(Exception ex){
            error = ex;
        }

        return null;
    }

    protected void applyMetadata(final Void aVoid){
        // onPostExecute already runs on the main thread, so this Runnable executes at once.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    MainActivity.authorText.setText(MainActivity.station.getCurrentArtist(true));
                    MainActivity.titleText.setText(MainActivity.station.getCurrentTitle(true));

                    if (artwork != null)
                    {
                        MainActivity.artwork.setImageDrawable(artwork);
                    }
                }
                catch(Exception ex){
                    error = ex;
                }
            }
        });
    }

    protected Void doInBackground(Void... voids){
        return loadMetadata(voids);
    }

    protected void onPreExecute(){
    }

    @Override
    protected void onPostExecute(Void aVoid){
        applyMetadata(aVoid);
    }
}
