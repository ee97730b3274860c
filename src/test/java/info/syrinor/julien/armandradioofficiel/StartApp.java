package info.syrinor.julien.armandradioofficiel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: MainActivity created as a phone creates it, against the stand-in servers,
 * printing what its screen shows at launch and after a metadata refresh. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Used outside JUnit, so setUp is called by hand and tearDown never runs.
        MainActivityTest app = new MainActivityTest();
        app.setUp();
        app.launch();
        print("At launch", app);
        // Runs the metadata fetch that launch queued.
        app.runTasks();
        print("After a metadata refresh", app);
    }

    static void print(String moment, MainActivityTest app) {
        System.out.println(moment + ":");
        System.out.println("  title:  " + app.text(R.id.textViewTitle));
        System.out.println("  author: " + app.text(R.id.textViewAuthor));
        System.out.println("  button: " + app.text(R.id.buttonPlayer));
    }
}
