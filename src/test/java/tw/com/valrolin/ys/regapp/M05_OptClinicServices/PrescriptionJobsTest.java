/*
 * Drives the refill screens under Robolectric: query opens the form from the main menu and submits
 * a chart number and birthday, list waits for the result screen, and row and count read the shown
 * tab's adapter. The result screen has two tabs, reservable refills at position 1 and reserved
 * ones with pick-up numbers at position 0. Reserving depends on the local hour, so zoneAt builds a
 * time zone that makes the current time a chosen hour, and the test changing it restores the old
 * zone in finally. press idles the main looper after a click so dialog work has run before
 * assertions.
 */
package tw.com.valrolin.ys.regapp.M05_OptClinicServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS72_ReserveOpd;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** Refill query (WS11, WS70, WS71), the two tabs, reserving (WS72). */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionJobsTest {

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.savePrefs("A", "Y");
    }

    /** Main menu → refill query; queries the chart number and birthday; returns the query screen. */
    static Activity query(String chart, int y, int m, int d) {
        // The menu's clinic services button leads to the refill query form, filled with ID-type
        // position 0 for a chart number.
        Activity menu = TestSupport.launch();
        menu.findViewById(R.id.btn_mainmenu_opt_clinic_services).performClick();
        Activity qry = TestSupport.follow(menu);
        TestSupport.enterPatient(qry, 0, chart, y, m, d);
        qry.findViewById(R.id.btn_m05i01_query).performClick();
        return qry;
    }

    static Activity list(Activity qry) {
        // The answer is asynchronous, so this waits until the query form has started the list
        // screen before following it.
        TestSupport.waitUntil(() -> shadowOf(qry).peekNextStartedActivity() != null);
        return TestSupport.follow(qry);
    }

    /** The view of row {@code i} in the shown tab. */
    static View row(Activity list, int i) {
        ListView lst = list.findViewById(R.id.lst_m05i02_datas);
        // A null convertView makes the adapter build a fresh row, so visibility is worked out at
        // this call; the hour test relies on that.
        return lst.getAdapter().getView(i, null, lst);
    }

    static int count(Activity list) {
        return ((ListView) list.findViewById(R.id.lst_m05i02_datas)).getAdapter().getCount();
    }

    static String message(Dialog d) {
        TextView msg = d.findViewById(android.R.id.message);
        // Dialogs without a standard message view give "", so polling for a message never throws
        // on a progress dialog.
        return msg == null ? "" : msg.getText().toString();
    }

    static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A time zone in which the local time is now {@code hour}:mm. */
    static TimeZone zoneAt(int hour) {
        // Shifts the current UTC hour to the wanted one, kept in -12..+11: for hour 14 at UTC 3,
        // floorMod(14 - 3 + 12, 24) - 12 = 11; at UTC 20, floorMod(6, 24) - 12 = -6.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d gives a signed two-digit hour, so 11 becomes GMT+11:00 and -6 becomes GMT-06:00.
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }

    @Test
    public void reservableRefillIsReservedAndListedWithItsPickUpNumber() {
        Activity list = list(query("0001002", 1975, 12, 30));
        TabLayout tabs = list.findViewById(R.id.tab_m05i02_qry_type);
        // With nothing reserved yet, the list opens on tab 1 with tab 0 hidden.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.GONE, ((View) tabs.getTabAt(0).view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.txt_m05i02_not_services).getVisibility());
        assertEquals("姓名 : 陳美玲", ((TextView) list.findViewById(R.id.txt_m05i02_pat_name)).getText().toString());
        assertEquals(2, count(list));
        assertEquals("新陳代謝科", TestSupport.texts(row(list, 0)).get(0));

        // The latest dialog after the list opens is the offer to save this person as a family
        // member.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.m1001_new_family_desc), message(offer));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("陳美玲", CFamily.get_Family_DBRecords_All().get(0).name);

        row(list, 0).findViewById(R.id.btn_m05i02_row_reserve).performClick();
        TestSupport.waitUntil(() -> message(ShadowDialog.getLatestDialog()).startsWith("預約完成"));
        Dialog done = ShadowDialog.getLatestDialog();
        // The pick-up number is whatever follows the fixed prefix of the completion message; it is
        // compared with the reserved tab later.
        String number = message(done).replace("預約完成，領藥號碼：", "");
        press(done, DialogInterface.BUTTON_NEUTRAL);
        // After closing the dialog the lists reload; tab 0 becoming visible marks that a
        // reservation now exists.
        TestSupport.waitUntil(() -> ((View) tabs.getTabAt(0).view).getVisibility() == View.VISIBLE);
        assertEquals("眼科", TestSupport.texts(row(list, 0)).get(0));
        assertEquals(1, count(list));
        tabs.getTabAt(0).select();
        // The reserved row shows the department, a label and the pick-up number from the
        // completion message.
        assertEquals(List.of("新陳代謝科", "領藥號碼：", number), TestSupport.texts(row(list, 0)));
    }

    @Test
    public void nothingToListShowsNoData() {
        Activity qry = query("0009999", 1990, 3, 3);
        // A chart with nothing to list shows the no-data message on the query form and opens no
        // list screen.
        TestSupport.waitUntil(() -> message(ShadowDialog.getLatestDialog()).equals(qry.getString(R.string.common_no_data)));
        assertNull(shadowOf(qry).getNextStartedActivity());
    }

    @Test
    public void reservingIsRefusedOutsideTheHoursAndTheNoticeShown() {
        Activity qry = query("0001001", 1980, 1, 15);
        // The wait runs under the normal zone; only building the list and its rows happen under
        // the shifted zones.
        TestSupport.waitUntil(() -> shadowOf(qry).peekNextStartedActivity() != null);
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(zoneAt(14));
            Activity list = list(qry);
            ((TabLayout) list.findViewById(R.id.tab_m05i02_qry_type)).getTabAt(1).select();
            // At 14:00 the not-in-service notice is shown while the reserve button still is, so
            // the two are worked out separately.
            assertEquals(View.VISIBLE, list.findViewById(R.id.txt_m05i02_not_services).getVisibility());
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_m05i02_row_reserve).getVisibility());

            TimeZone.setDefault(zoneAt(16));
            View reserve = row(list, 0).findViewById(R.id.btn_m05i02_row_reserve);
            // At 16:00 a freshly built row hides the reserve button.
            assertEquals(View.GONE, reserve.getVisibility());
            // The click goes to a hidden button, showing the hour check also guards the click
            // itself with a notice.
            reserve.performClick();
            assertEquals("目前非App可預約時間，暫不提供服務，敬請見諒", message(ShadowDialog.getLatestDialog()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void serverRefusalIsShown() {
        Activity list = list(query("0001003", 1958, 5, 5));
        ((TabLayout) list.findViewById(R.id.tab_m05i02_qry_type)).getTabAt(1).select();
        View reserve = row(list, 0).findViewById(R.id.btn_m05i02_row_reserve);
        // the same refill reserved meanwhile from another phone
        CWS72_ReserveOpd other = new CWS72_ReserveOpd();
        // The reservation made directly through doWS72ReserveOpd must return a pick-up number, so
        // the refill is taken before the screen tries.
        assertTrue(other.doWS72ReserveOpd("A", "F131234567", "2", "19580505", "R0006").getdgno.length() > 0);
        reserve.performClick();
        // The screen's attempt on the same refill is refused, and that refusal is shown as a
        // dialog.
        TestSupport.waitUntil(() -> message(ShadowDialog.getLatestDialog()).startsWith("此處方箋已預約領藥"));
    }
}
