/*
 * Builds RadioInfo on contexts whose string resources are partly replaced, and checks the name,
 * links and now-playing data it reads from RadioStandIn. The cases are demo mode, link resources
 * that override the provider profile, and a radio name that no station has. MainActivityTest also
 * uses withStrings to build a Radionomy station.
 */
package info.syrinor.julien.armandradioofficiel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.RadioStandIn;

/**
 * RadioInfo with other station settings than the shipped ones, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioInfoTest {
    /** The app's context, with the given string resources (by name, value, ...) answering other values. */
    static Context withStrings(String... namesAndValues) {
        Context app = RuntimeEnvironment.getApplication();
        final Map<Integer, String> strings = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // getIdentifier gives 0 for an unknown name, so a misspelt name never replaces the
        // resource it meant.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            strings.put(app.getResources().getIdentifier(namesAndValues[i], "string", app.getPackageName()), namesAndValues[i + 1]);
        }
        Resources base = app.getResources();
        // Only getString(int) is overridden, so getText or getString with format arguments still
        // return the shipped values.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return strings.containsKey(id) ? strings.get(id) : super.getString(id);
            }
        };
        // The override only takes effect where RadioInfo reads its settings through this context's
        // getResources().
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        RadioStandIn.start();
    }

    @Test
    public void demoModeReadsStationFromDemoHost() throws Exception {
        // With radio_NAME set to DEMO, the station is read from the demo host, for RadioKing here
        // and for Radionomy below.
        RadioInfo radioking = new RadioInfo(withStrings("radio_NAME", "DEMO"));
        assertEquals("Demo Radio", radioking.getName());
        assertEquals("https://www.radioking.fr/play/demo-radio", radioking.getPlayUrl());
        assertEquals("https://twitter.com/demoradio", radioking.getTwitterUrl());

        RadioInfo radionomy = new RadioInfo(withStrings("radio_TYPE", "RADIONOMY", "radio_NAME", "DEMO"));
        assertEquals("Demo Radionomy", radionomy.getName());
        assertEquals("Demo Synths", radionomy.getCurrentArtist(true));
        assertEquals("https://i3.radionomy.com/covers/radionomy-cover.png", radionomy.getCover(true));
    }

    @Test
    public void linkResourcesOverrideProvider() {
        RadioInfo station = new RadioInfo(withStrings("website_url", "https://www.override.example", "twitter_url", "https://twitter.com/override"));
        assertEquals("https://www.override.example", station.getWebsiteUrl());
        assertEquals("https://twitter.com/override", station.getTwitterUrl());
        // The Facebook URL is not overridden, so it still comes from the provider profile.
        assertEquals("https://www.facebook.com/sampleradio", station.getFacebookUrl());
    }

    @Test
    public void unknownSlugKeepsRadioName() {
        RadioInfo station = new RadioInfo(withStrings("radio_NAME", "no-such-radio"));
        assertEquals("no-such-radio", station.getName());
        // With no profile found, a link with no resource override comes back as an empty string,
        // not null.
        assertEquals("", station.getWebsiteUrl());
    }
}
