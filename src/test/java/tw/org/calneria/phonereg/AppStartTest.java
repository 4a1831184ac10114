/*
 * Checks app start-up under Robolectric. TestSupport.launch builds the splash from the launcher
 * intent, idles the main looper for three seconds and then follows the screen the splash started.
 * Which screen comes next depends on the hospital saved in the USERDATA preferences, and the
 * splash must start it only while it is still alive.
 */
package tw.org.calneria.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I01_FirstTimeRun;

import static org.robolectric.Shadows.shadowOf;

/** The splash opens the database, then first-run setup or the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithNoHospitalOpensFirstRunSetup() {
        // Nothing is saved before launch, so there is no hospital and the splash must open
        // first-run setup; its static database handle is set by then.
        Activity next = TestSupport.launch();
        assertTrue(next instanceof CM00I01_FirstTimeRun);
        assertTrue(CAppSplash.mSQLite != null);
    }

    @Test
    public void startWithSavedHospitalOpensMenuWithItsBanner() {
        // Saved id "C" must give menu_banner_b, which is checked through the resource id the
        // drawable was created from.
        TestSupport.savePrefs("C", "Y");
        Activity menu = TestSupport.launch();
        assertTrue(menu instanceof CAppMainMenu);
        ImageView banner = menu.findViewById(R.id.img_hospital_banner);
        assertEquals(R.drawable.menu_banner_b, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void splashEndsOnceItOpensTheNextScreenAndOpensNoneWhenLeftEarly() {
        ActivityController<CAppSplash> splash = Robolectric.buildActivity(CAppSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());

        // A second splash is torn down before its three-second delay runs out; idling afterwards
        // must start nothing.
        ActivityController<CAppSplash> left = Robolectric.buildActivity(CAppSplash.class).setup();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
