/*
 * Reports whether a Wi-Fi or mobile connection is up, and downloads an image as a Drawable. Both
 * connection checks go through isConnectedToType. Before Lollipop it uses the per-type lookup;
 * from Lollipop on, hasNetworkOfType scans every network.
 */
package info.syrinor.julien.armandradioofficiel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;

public class NetworkUtils {
    /**
     * Returns null on any failure, including a bad URL, network error or undecodable image;
     * callers must check for null.
     */
    public static Drawable LoadDrawable(String url)
    {
        Drawable d = null;
        try
        {
            // getContent returns whatever the URL's content handler produces. Anything other than
            // an InputStream fails the cast and ends in the catch, so the method returns null.
            InputStream is = (InputStream) new URL(url).getContent();
            d = Drawable.createFromStream(is, "src name");
            is.close();
        }
        catch (Exception e)
        {
            System.out.println("Exc="+e);
        }
        return d;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnectedToType(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isConnectedToType(Context context, int networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean hasConnection;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Null when the device has no network of this type, which counts as not connected.
            NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(networkType);
            hasConnection = activeNetwork != null && activeNetwork.isConnected();
        } else {
            hasConnection = hasNetworkOfType(connectivityManager, networkType);
        }
        return hasConnection;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasNetworkOfType(ConnectivityManager connectivityManager, int networkType) {
        boolean hasConnection = false;
        // Stops at the first connected network of the requested type. With no networks the result
        // is false.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == networkType && networkInfo.isConnected()) {
                hasConnection = true;
                break;
            }
        }
        return hasConnection;
    }

    public static boolean isMobileConnected(Context context) {
        return isConnectedToType(context, ConnectivityManager.TYPE_MOBILE);
    }
}
