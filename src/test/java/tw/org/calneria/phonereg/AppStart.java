package tw.org.calneria.phonereg;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts CAppSplash from the launcher
 * intent, lets the splash delay pass, follows the screen it opens and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity screen = TestSupport.launch();
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("action bar: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        System.out.println("texts: " + TestSupport.texts(screen.getWindow().getDecorView()));
    }
}
