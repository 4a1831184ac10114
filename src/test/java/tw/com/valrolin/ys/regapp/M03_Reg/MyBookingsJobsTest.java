/*
 * Robolectric tests for looking up one's bookings and acting on them, plus clinic progress. Before
 * each test the server is started, hospital "A" is saved with auto-save off, and the main menu is
 * launched into menu. Bookings are made directly through the app's web-service classes in book,
 * not through the UI; the steps then walk function → query → myBookings → open to reach the detail
 * screen. myBookings builds the list through an ActivityController, so back can pause and resume
 * it to make it query again. message and press work on whichever dialog was shown last.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.valrolin.ys.regapp.BaseClass.CRemind;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.COpdProgress;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS04_Data4Reg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS05_DoReg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS08_RegCancel;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS09_OpdPreogress;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** My bookings, details, cancel, reminder, video consult; clinic progress. */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsJobsTest {

    /**
     * The launched main menu; function() starts each path from here.
     */
    private Activity menu;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.savePrefs("A", "N");
        menu = TestSupport.launch();
    }

    // ---- the jobs

    @Test
    public void findAndShowABooking() {
        // Arguments are chart number, birthday, department code, doctor ID, days from today and
        // session ID.
        CRegInfo reg = book("0001001", "19800115", "0300", "D007", 7, "2");
        ActivityController<CM03I07_RegList> list = myBookings("0001001", 1980, 1, 15);
        ListView rows = list.get().findViewById(R.id.lst_m03i07_reg_list);
        // The header's count must equal the number of rows the list adapter holds.
        assertEquals("王小明 共有 " + rows.getAdapter().getCount() + " 筆掛號", text(list.get(), R.id.txt_m03i07_pat_info));
        Activity detail = open(list, reg);
        List<String> shown = TestSupport.texts(detail.getWindow().getDecorView());
        assertTrue(shown.contains("家庭醫學科"));
        assertTrue(shown.contains("吳建宏"));
        assertTrue(shown.contains("門診大樓3樓 301診"));
        assertTrue(shown.contains(reg.regNumber));
        // No video-consult section is shown for this booking.
        assertFalse(detail.findViewById(R.id.ll_m03i08_vedio_meeting).isShown());
    }

    @Test
    public void cancelABookingRefreshesTheList() {
        CRegInfo reg = book("0001002", "19751230", "0100", "D001", 8, "1");
        ActivityController<CM03I07_RegList> list = myBookings("0001002", 1975, 12, 30);
        Activity detail = open(list, reg);
        detail.findViewById(R.id.btn_m03i03_cancel_this_reg).performClick();
        // message() is null until a dialog is showing, so equals on the literal keeps polling
        // without throwing.
        TestSupport.waitUntil(() -> "取消掛號成功".equals(message()));
        // The neutral button closes the success dialog, and the detail screen finishes with it.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(detail.isFinishing());
        back(list);
        // row returns -1 when no row matches, so the cancelled booking is gone from the refreshed
        // list.
        assertEquals(-1, row(rows(list), reg));
    }

    @Test
    public void reminderIsSetAtTheChosenTimeAndRemoved() {
        CRegInfo reg = book("0001001", "19800115", "0100", "D002", 9, "3");
        ActivityController<CM03I07_RegList> list = myBookings("0001001", 1980, 1, 15);
        Activity detail = open(list, reg);
        Switch remind = detail.findViewById(R.id.sw_common_remind_me);
        assertFalse(remind.isChecked());
        remind.setChecked(true);
        detail.findViewById(R.id.edt_common_dt_notification).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        // Eight days ahead, before the booking nine days out.
        at.add(Calendar.DATE, 8);
        ((DatePicker) picker.findViewById(R.id.picker_common_dt_date)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.picker_common_dt_time)).setHour(20);
        ((TimePicker) picker.findViewById(R.id.picker_common_dt_time)).setMinute(30);
        press(DialogInterface.BUTTON_POSITIVE);
        // Locale.US keeps the date digits in ASCII so the string matches the field's text.
        String when = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(at.getTime()) + " 20:30";
        assertEquals(when, text(detail, R.id.edt_common_dt_notification));
        detail.findViewById(R.id.btn_m03i08_sure).performClick();
        assertTrue(detail.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        at.set(Calendar.HOUR_OF_DAY, 20);
        at.set(Calendar.MINUTE, 30);
        // Both times are cut to whole minutes, because at still holds the current seconds and
        // milliseconds; 20:30:17 and an alarm at 20:30:00 both become the same minute count.
        assertEquals(at.getTimeInMillis() / 60000, alarms.getNextScheduledAlarm().getTriggerAtMs() / 60000);
        // Saving writes one reminder row keyed by the booking's code.
        assertEquals(1, CRemind.getDBRemindbyRegCode(reg.regCode).size());

        back(list);
        detail = open(list, reg);
        remind = detail.findViewById(R.id.sw_common_remind_me);
        // Reopening the detail reads the stored reminder back into the switch and the time field.
        assertTrue(remind.isChecked());
        assertEquals(when, text(detail, R.id.edt_common_dt_notification));
        remind.setChecked(false);
        detail.findViewById(R.id.btn_m03i08_sure).performClick();
        // Turning the switch off and saving cancels the alarm and deletes the stored row.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, CRemind.getDBRemindbyRegCode(reg.regCode).size());
    }

    @Test
    public void videoConsultApplyThenJoinOpensTheMeeting() {
        CRegInfo reg = book("0001003", "19580505", "0300", "D008", 0, "1");
        ActivityController<CM03I07_RegList> list = myBookings("0001003", 1958, 5, 5);
        Activity detail = contactDialog(open(list, reg));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_m03i08_pa_dla__phone)).setText("0912345678");
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> "視訊診療申請完成".equals(message()));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(detail.isFinishing());

        back(list);
        Activity joined = open(list, reg);
        Button join = joined.findViewById(R.id.btn_m03i08_vedio_meeting);
        // After applying, the same button's label becomes the one that joins the meeting.
        assertEquals("進入視訊診療", join.getText().toString());
        join.performClick();
        TestSupport.waitUntil(() -> shadowOf(joined).peekNextStartedActivity() != null);
        Intent browser = shadowOf(joined).getNextStartedActivity();
        assertEquals(0, ShadowToast.shownToastCount()); // WS244 refused nothing
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The meeting link is built from the hospital code, visit date, session, doctor ID and
        // number.
        assertEquals("https://meet.hospital.example/opd/A-" + reg.opdDate + "-1-D008-" + reg.regNumber, browser.getDataString());
    }

    @Test
    public void progressByDepartmentShowsTheCalledNumberOfEachRoom() {
        book("0001002", "19751230", "0300", "D007", 0, "1");
        Activity progress = progress(0); // 家庭醫學科
        // The session tab starts on the first tab.
        assertEquals(0, ((TabLayout) progress.findViewById(R.id.tab_m03i11_noons)).getSelectedTabPosition());
        ListView rooms = progress.findViewById(R.id.lst_m03i11_opd_progress_list);
        // The expected rooms come from the same web-service class, for hospital "A", department
        // "0300", session "1".
        List<COpdProgress> expected = new CWS09_OpdPreogress().getWS09OpdProgress("A", "0300", "1");
        assertEquals(expected.size(), rooms.getAdapter().getCount());
        List<String> room = TestSupport.texts(rooms.getAdapter().getView(0, null, rooms));
        assertTrue(room.contains("吳建宏 醫師"));
        assertTrue(room.contains(expected.get(0).calledNumber));
        ListAdapter before = rooms.getAdapter();
        progress.findViewById(R.id.btn_m03i11_update).performClick();
        // The update button loads again and binds a new adapter, which is how completion is
        // detected.
        TestSupport.waitUntil(() -> rooms.getAdapter() != before);
    }

    @Test
    public void anotherSessionLeavesTheShownRoomsWholeUntilItsOwnArrive() {
        Activity progress = progress(2); // 疫苗注射: mornings only
        ListView rooms = progress.findViewById(R.id.lst_m03i11_opd_progress_list);
        ListAdapter morning = rooms.getAdapter();
        // This department has mornings only, so the morning shows one room.
        assertEquals(1, rooms.getCount());
        ((TabLayout) progress.findViewById(R.id.tab_m03i11_noons)).getTabAt(1).select();
        // Switching to the afternoon tab starts a new query; TestSupport.awaitAnswer waits on it.
        TestSupport.awaitAnswer(progress);
        // Until the new data arrives, the adapter already bound keeps its single room.
        assertEquals(1, morning.getCount());
        TestSupport.waitUntil(() -> rooms.getAdapter() != morning);
        // The afternoon adapter replaces it and has no rooms.
        assertEquals(0, rooms.getAdapter().getCount());
    }

    // ---- the branches

    @Test
    public void wrongBirthdayShowsTheServersMessageAndStays() {
        // The birthday is one day off the stored one, so the server refuses and its text is shown.
        Activity qry = query("0001001", 1980, 1, 16);
        TestSupport.waitUntil(() -> "生日與病歷資料不符，請重新確認".equals(message()));
        assertNull(shadowOf(qry).peekNextStartedActivity());
        assertFalse(qry.isFinishing());
    }

    @Test
    public void contactDialogRefusesAShortPhone() {
        CRegInfo reg = book("0001001", "19800115", "0300", "D008", 10, "2");
        Activity detail = contactDialog(open(myBookings("0001001", 1980, 1, 15), reg));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_m03i08_pa_dla__phone)).setText("1234567");
        press(DialogInterface.BUTTON_POSITIVE);
        // The dialog lists each problem on its own line, so a single problem still ends with a
        // newline.
        assertEquals("電話號碼長度不足\n", message());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void progressByFamilyMember() {
        book("0001001", "19800115", "0100", "D002", 0, "1");
        // Stores a family member locally so the progress screen shows the family list.
        CFamily.new_Family_DBRecord("0001001", "1", "0001001", "王小明", "19800115");
        Activity depts = function(2);
        ListView family = depts.findViewById(R.id.lst_m03i10_family);
        assertTrue(family.isShown());
        shadowOf(family).performItemClick(0);
        TestSupport.waitUntil(() -> shadowOf(depts).peekNextStartedActivity() != null);
        Activity progress = TestSupport.follow(depts);
        // Progress for a family member shows no session tabs.
        assertFalse(progress.findViewById(R.id.tab_m03i11_noons).isShown());
        ListView rooms = progress.findViewById(R.id.lst_m03i11_opd_progress_list);
        boolean found = false;
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            List<String> room = TestSupport.texts(rooms.getAdapter().getView(i, null, rooms));
            // A room matches only when it names the doctor and the room and shows the
            // called-number label.
            found |= room.contains("李美華 醫師") && room.contains("門診大樓1樓 102診") && room.contains("目前看診號碼");
        }
        assertTrue(found);
    }

    // ---- steps

    /** Books through the app's own web-service classes, cancelling an earlier booking of the session first. */
    private static CRegInfo book(String chart, String birthday, String dept, String doctor, int inDays, String session) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, inDays);
        // The session date is inDays from today, in yyyyMMdd as the services expect.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        // Start and end are the same date, so only that day's sessions come back.
        for (CWS04_Data4Reg s : new CWS04_Data4Reg().getRegDates("A", dept, date, date, "", "N")) {
            if (s.doctorID.equals(doctor) && s.opdTimeID.equals(session)) {
                // Cancelling first lets the same booking be made again when the server already
                // holds one; the result of this call is not checked.
                new CWS08_RegCancel().doCancelReg("A", "1", chart, birthday, date, dept, session, doctor, s.pointID);
                CWS05_DoReg ws05 = new CWS05_DoReg();
                CRegInfo reg = ws05.doWS05Registration("A", "1", chart, birthday, "Y", date, dept, session, doctor, s.pointID, s.subDoctorID, "N", "", "");
                // An empty error ID means success; otherwise the server's message becomes the
                // failure text.
                assertEquals(ws05.strErrMsg, "", ws05.strErrorID);
                return reg;
            }
        }
        // Reached when the doctor has no session with the given ID on that date.
        throw new AssertionError("no session " + date + " " + doctor);
    }

    private Activity function(int item) {
        menu.findViewById(R.id.btn_mainmenu_reg).performClick();
        Activity functions = TestSupport.follow(menu);
        // Function items used here: 1 opens the booking query and 2 opens clinic progress.
        shadowOf((ListView) functions.findViewById(R.id.lst_reg_function_list)).performItemClick(item);
        return TestSupport.follow(functions);
    }

    /** Clinic progress of the department (其他專科, child) in its session of now, once its rooms are bound. */
    private Activity progress(int child) {
        Activity depts = function(2);
        ExpandableListView groups = depts.findViewById(R.id.lst_m03_i10_dept_list);
        TestSupport.waitUntil(() -> groups.getExpandableListAdapter() != null);
        // Group 2 is the department group the javadoc names; child picks the department in it.
        groups.expandGroup(2);
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child)), 0);
        Activity progress = TestSupport.follow(depts);
        ListView rooms = progress.findViewById(R.id.lst_m03i11_opd_progress_list);
        TestSupport.waitUntil(() -> rooms.getAdapter() != null);
        return progress;
    }

    /** The query form with the chart number, the birthday picked in its date dialog, and 查詢 pressed. */
    private Activity query(String chart, int year, int month, int day) {
        Activity qry = function(1);
        TestSupport.enterPatient(qry, 0, chart, year, month, day);
        qry.findViewById(R.id.btn_m03i06_query).performClick();
        return qry;
    }

    private ActivityController<CM03I07_RegList> myBookings(String chart, int year, int month, int day) {
        Activity qry = query(chart, year, month, day);
        TestSupport.waitUntil(() -> shadowOf(qry).peekNextStartedActivity() != null);
        // The list is built from the intent the query form started, not followed, so the test
        // keeps its controller and can drive its lifecycle in back.
        ActivityController<CM03I07_RegList> list = Robolectric.buildActivity(CM03I07_RegList.class, shadowOf(qry).getNextStartedActivity()).setup();
        TestSupport.waitUntil(() -> rows(list).getAdapter() != null);
        return list;
    }

    /**
     * Back on the list from the detail screen: it queries again and shows the new list; until then
     * the list shown keeps the rows its view was given.
     */
    private static void back(ActivityController<CM03I07_RegList> list) {
        ListAdapter before = rows(list).getAdapter();
        // Pausing and resuming makes the list query again.
        list.pause().resume();
        TestSupport.awaitAnswer(list.get());
        // While the new answer is pending, the adapter bound earlier still has its old row count.
        assertEquals(rows(list).getCount(), before.getCount());
        TestSupport.waitUntil(() -> rows(list).getAdapter() != before);
    }

    private static ListView rows(ActivityController<CM03I07_RegList> list) {
        return list.get().findViewById(R.id.lst_m03i07_reg_list);
    }

    /** The row of the booking: its date and its department and doctor. */
    private static int row(ListView rows, CRegInfo reg) {
        // Turns the yyyyMMdd visit date into yyyy/MM/dd; a row matches when any of its texts
        // starts with it.
        String date = reg.opdDate.substring(0, 4) + "/" + reg.opdDate.substring(4, 6) + "/" + reg.opdDate.substring(6);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            List<String> texts = TestSupport.texts(rows.getAdapter().getView(i, null, rows));
            // The department and doctor names appear together as one text, separated by one space.
            if (texts.contains(reg.deptName + " " + reg.doctorName) && texts.stream().anyMatch(t -> t.startsWith(date))) {
                return i;
            }
        }
        return -1;
    }

    private static Activity open(ActivityController<CM03I07_RegList> list, CRegInfo reg) {
        // The list may still be loading, so this waits until the booking's row exists before
        // clicking it.
        TestSupport.waitUntil(() -> row(rows(list), reg) >= 0);
        shadowOf(rows(list)).performItemClick(row(rows(list), reg));
        return TestSupport.follow(list.get());
    }

    /** Apply for a video consult on the detail screen and confirm: the contact dialog is showing. */
    private static Activity contactDialog(Activity detail) {
        assertTrue(detail.findViewById(R.id.ll_m03i08_vedio_meeting).isShown());
        Button apply = detail.findViewById(R.id.btn_m03i08_vedio_meeting);
        assertEquals("申請視訊診療", apply.getText().toString());
        apply.performClick();
        assertEquals("確定要申請視訊診療嗎？", message());
        press(DialogInterface.BUTTON_POSITIVE);
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null when no dialog exists or the latest one is closed, so callers can poll with
        // equals.
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs may be the platform or the support AlertDialog, and the buttons are reached
        // through whichever class it is.
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        // Idles the main looper so the work posted by the button click runs before the test reads
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
