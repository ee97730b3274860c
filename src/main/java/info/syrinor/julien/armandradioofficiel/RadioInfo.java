/*
 * Builds a radio station's profile and now-playing data from the provider named in the radio_TYPE
 * string resource, either RADIOKING or RADIONOMY. The constructor loads the fixed details (name,
 * slogan, links, logo) once. The getters for cover, artist and title then call updateMediaInfo
 * unless asked for cached values, and that method refreshes those three fields. Every network read
 * goes through fetch and requestWithReferer, which block the calling thread for up to the given
 * timeout in milliseconds. Link getters prefer non-empty string resources over the values sent by
 * the provider.
 */
package info.syrinor.julien.armandradioofficiel;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

public final class RadioInfo
{
    /**
     * Set by the constructor before any request, because requestWithReferer reads it to choose GET
     * or POST; it also selects the branch in getPlayUrl and updateMediaInfo.
     */
    protected StreamProvider radioType;
    /**
     * The configured slug or name from radio_NAME, or the value returned by the demo endpoint; it
     * builds the play URL and is the fallback for getName.
     */
    protected String radioName;
    /**
     * Provider id used in the now-playing URLs: idradio from the slug lookup for RADIOKING, or the
     * radio_ID resource or demo endpoint for RADIONOMY.
     */
    protected String radioId;

    /**
     * Starts empty so getName and the link getters can test for equals(""); for RADIONOMY only
     * radio is filled, from the feed.
     */
    protected String radio = "";
    protected String description = "";
    protected String slogan = "";
    protected String website = "";
    protected String facebook = "";
    protected String twitter = "";

    /**
     * Null until the constructor sets the provider logo; later replaced by the current track's
     * cover when one is available.
     */
    protected String coverUrl;
    protected String currentArtist = "";
    protected String currentTitle = "";

    /**
     * Timestamp (s) de la derniere recuperation
     * de l'album cover et du titre courant
     */
    protected long lastUpdateTime = 0;

    /**
     * Interval minimum (s) entre 2 recuperations
     * de l'album cover et du titre courant
     */
    protected final long updateInterval = 5;

    /**
     * Source of the string resources read by the constructor and the link getters.
     */
    protected Context context;


    /**
     * @Constructeur de la classe, assure son auto-initialisation
     */
    public RadioInfo(Context context)
    {
        this.context = context;

        switch (context.getString(R.string.radio_TYPE)) {
            case "RADIOKING":
                radioType = StreamProvider.RADIOKING;
                radioName = context.getString(R.string.radio_NAME);
                // In demo mode the real slug is downloaded, and line breaks are stripped because
                // requestWithReferer ends every line with "\n"; on failure the name stays "DEMO".
                if (radioName.equals("DEMO")) {
                    try {
                        radioName = this.fetch("http://www.radio-demo.example/tmp/radioking.php", 5000).replaceAll("(\\r|\\n)", "");
                    } catch (Exception e) {
                    }
                }
                try {
                    JSONObject status = new JSONObject(this.fetch("https://www.radioking.com/api/radio/slug/" + radioName, 5000));
                    if (status != null) {
                        // If "data" is missing, optJSONObject gives null and the next getString
                        // throws; any missing key also stops the later assignments while keeping
                        // the earlier ones, and the catch only logs.
                        JSONObject radiokingInfo = status.optJSONObject("data");
                        this.radioId = radiokingInfo.getString("idradio");
                        this.radio = radiokingInfo.getString("name");
                        this.slogan = radiokingInfo.getString("slogan");
                        this.description = radiokingInfo.getString("description");
                        this.website = radiokingInfo.getString("website");
                        this.facebook = radiokingInfo.getString("facebook");
                        this.coverUrl = radiokingInfo.getString("idfile_logo");
                        this.twitter = radiokingInfo.getString("twitter");
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" before it
                    // is logged.
                    Log.println(Log.ERROR, "ERROR", String.valueOf(e.getMessage()));
                }
                break;
            case "RADIONOMY":
                radioType = StreamProvider.RADIONOMY;
                radioName = context.getString(R.string.radio_NAME);
                if (radioName.equals("DEMO")) {
                    try {
                        // Here the demo endpoint supplies the id rather than the name, so
                        // radioName stays "DEMO".
                        this.radioId = this.fetch("http://www.radio-demo.example/tmp/radionomy.php", 5000).replaceAll("(\\r|\\n)", "");
                    } catch (Exception e) {
                    }
                } else {
                    this.radioId = context.getString(R.string.radio_ID);
                }
                // Logo built from the id; it stays the cover until the feed reports a non-empty
                // one.
                this.coverUrl = "https://i3.radionomy.com/radios/600/" + this.radioId + ".png";

                try {
                    // Fills radio, title and artist at once; failures are swallowed so
                    // construction still completes.
                    updateMediaInfo();
                } catch (Exception e) {
                }
                break;
        }
    }


    /**
     * @Appel WEB
     */
    @SuppressWarnings("WeakerAccess")
    private String fetch(String url, int timeout) throws Exception {
        try {
            // An empty referer is shorter than 11 characters, so no Referer header is sent.
            return requestWithReferer(url, timeout, "");
        } catch (Exception e) {
            throw e;
        }
    }
    @SuppressWarnings("WeakerAccess")
    private String requestWithReferer(String url, int timeout, String Referer) throws Exception
    {
        // Returns the response body for status 200 or 201, with each line followed by "\n" (a body
        // "abc" becomes "abc\n"), or "" for any other status; the connection is disconnected in
        // finally on every path.
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();

            if (this.radioType.equals(StreamProvider.RADIOKING)) {
                c.setRequestMethod("GET");
            } else  {
                c.setRequestMethod("POST");
            }
            c.setRequestProperty("Content-length", "0");
            // Only values longer than 10 characters are sent as Referer.
            if (Referer.length() > 10) {
                c.setRequestProperty("Referer", Referer);
            }
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();
                    // The finally block still runs after this return and closes the connection.
                    return sb.toString();
            }

        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        // An empty result reaches callers such as new JSONObject, which then throws on the empty
        // text.
        return "";
    }


    /**
     * @Nom de la radio
     */
    public String getName()
    {
        // Prefers the provider's display name once known, otherwise the configured name.
        return radio.equals("") ? radioName : radio;
    }

    /**
     * @Couverture de l'album en cours (ou le logo de la radio si le titre n'a pas pu etre determine).
     */
    public String getCover(boolean fastforecast) throws Exception
    {
        try
        {
            // With fastforecast true no request is made and the cached value is returned.
            if (!fastforecast) updateMediaInfo();
            return coverUrl;
        }
        catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * @url du stream de musique radio
     */
    public String getPlayUrl() {
        switch (this.radioType) {
            case RADIOKING:
                return "https://www.radioking.fr/play/" + this.radioName;
            case RADIONOMY:
                return "https://listen.radionomy.com/" + this.radioName;
            default:
                return "";
        }
    }



    /*
     * DYNAMICS RADIO INFOS
     *
     * Toutes les infos suivantes sont des données dynamiques (Titre en cours, Artiste en cours, couverture de l'album en cours)
     * Ces infos ne sont rafraichies (webservice appelé) que toutes les 'updateInterval' s
     */

    /**
     * @Nom de l'artiste en cours
     */
    public String getCurrentArtist(boolean fastforecast) throws Exception {
        // The method name is prefixed to the message, so a failure reads like "getCurrentArtist()
        // -> updateMediaInfo() -> ...".
        try {
            if (!fastforecast) updateMediaInfo();
            return currentArtist;
        } catch (Exception e) {
            throw new Exception("getCurrentArtist() -> " + e.getMessage());
        }
    }

    /**
     * @Nom de la chanson en cours
     */
    public String getCurrentTitle(boolean fastforecast) throws Exception {
        try {
            if (!fastforecast) updateMediaInfo();
            return currentTitle;
        } catch (Exception e) {
            throw new Exception("getCurrentTitle() -> " + e.getMessage());
        }
    }


    /**
     * Mettre a jour les membres 'coverUrl' 'currentTitle' et 'currentArtist'
     */
    protected boolean updateMediaInfo() throws Exception {
        boolean updated = false;
        // With lastUpdateTime 1000 and interval 5, nextUpdate is 1005 and the strict test below
        // fetches only from second 1006; the initial 0 makes the first call always fetch.
        long nextUpdate = lastUpdateTime + updateInterval;
        long currentTime = System.currentTimeMillis() / 1000;
        try {
            if (nextUpdate < currentTime ) {
                switch (this.radioType) {
                    case RADIOKING: {
                        JSONObject tracksObject = new JSONObject(this.fetch("https://www.radioking.com/api/radio/" + this.radioId + "/track/history?limit=1", 5000));
                        if (tracksObject != null) {
                            // Takes the first entry of tracks (limit=1 asks for the latest only);
                            // an empty array makes get(0) throw, which the outer catch wraps.
                            JSONObject trackInfos = (JSONObject) tracksObject.optJSONObject("data").getJSONArray("tracks").get(0);
                            currentTitle = trackInfos.getString("title");
                            currentArtist = trackInfos.getString("artist");
                            coverUrl = trackInfos.getString("cover");
                            // Recorded only after every field was read, so a failed request leaves
                            // the old time and the next call retries.
                            lastUpdateTime = System.currentTimeMillis() / 1000;
                            updated = true;
                        }
                        break;
                    }
                    case RADIONOMY: {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        /* Pas d'entites externes dans le document distant */
                        dbf.setExpandEntityReferences(false);
                        try {
                            // Each feature is set separately; a parser that rejects one throws
                            // ParserConfigurationException, which is ignored so parsing still
                            // proceeds.
                            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                            /* Fonction non supportee par ce parseur */
                        }
                        DocumentBuilder builder = dbf.newDocumentBuilder();
                        /* On charge l'API */
                        Document doc = builder.parse("http://radionomy.letoptop.fr/currentsong/get_api.php?radiouid=" + this.radioId);

                        XPath path = XPathFactory.newInstance().newXPath();
                        // XPath string() yields "" when an element is absent, so a missing field
                        // clears the cached value instead of failing.
                        radio = (String) path.evaluate("string(//radioname)", doc, XPathConstants.STRING);
                        currentTitle = (String) path.evaluate("string(//title)", doc, XPathConstants.STRING);
                        currentArtist = (String) path.evaluate("string(//artists)", doc, XPathConstants.STRING);
                        String cloudCoverUrl = (String) path.evaluate("string(//cover)", doc, XPathConstants.STRING);
                        // An empty cover keeps the previous URL, usually the logo.
                        if (cloudCoverUrl.length() > 0) this.coverUrl = cloudCoverUrl;
                        updated = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) { throw new Exception("updateMediaInfo() -> " +e.getMessage()); }
        // False when the interval has not yet passed and nothing was fetched.
        return updated;
    }


    /*
     * URL du Réseau Social Twitter de la radio
     */
    public String getTwitterUrl()
    {
        // A non-empty twitter_url resource wins; otherwise the provider value is used, which is
        // empty for RADIONOMY.
        return context.getString(R.string.twitter_url).equals("") ? twitter : context.getString(R.string.twitter_url);
    }


    /**
     * URL du Réseau Social Facebook  de la radio
     */
    public String getFacebookUrl()
    {
        // Same precedence as for Twitter, using facebook_url.
        return context.getString(R.string.facebook_url).equals("") ? facebook : context.getString(R.string.facebook_url);
    }


    /*
     * URL du site Web de la radio
     */
    public String getWebsiteUrl()
    {
        // Same precedence as for Twitter, using website_url.
        return context.getString(R.string.website_url).equals("") ? website : context.getString(R.string.website_url);
    }
}
