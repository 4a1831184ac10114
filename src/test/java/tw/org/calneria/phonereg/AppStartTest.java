package tw.org.calneria.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I01_FirstTimeRun;

import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash opens the database, then first-run setup or the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithNoHospitalOpensFirstRunSetup() {
        Activity next = TestSupport.launch();
        assertTrue(next instanceof CM00I01_FirstTimeRun);
        assertTrue(CAppSplash.mSQLite != null);
    }

    @Test
    public void startWithSavedHospitalOpensMenuWithItsBanner() {
        TestSupport.savePrefs("C", "Y");
        Activity menu = TestSupport.launch();
        assertTrue(menu instanceof CAppMainMenu);
        ImageView banner = menu.findViewById(R.id.img_hospital_banner);
        assertEquals(R.drawable.menu_banner_b, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }
}
