/*
 * Robolectric end-to-end tests that drive booking through the app's screens against the server
 * TestSupport starts. The helpers form one chain: days goes from the menu to a department's or
 * doctor's day list, session taps a session and returns the form, submit fills and sends it, and
 * finished returns the next screen. If a dialog appears instead, finished fails with that dialog's
 * text. Each hop follows the activity the previous screen started. Results are checked on screen,
 * in local records through CRegRecord, and on the server through CWS07_RegQry.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import tw.com.valrolin.ys.regapp.BaseClass.CRegRecord;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS07_RegQry;
import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** Booking by department or doctor, first-visit booking, the visit reminder. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /**
     * Each test runs against the server started here.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /** From the app's start to the day list of department (group, child) or of the doctor named. */
    private Activity days(String hosp, String autoSave, int group, int child, String doctor) {
        // Preferences are saved before launch so the app starts with the given hospital code and
        // auto-save flag. With "N", autoSaveOffWritesNoRecord finds no local record.
        TestSupport.savePrefs(hosp, autoSave);
        Activity menu = TestSupport.launch();
        menu.findViewById(R.id.btn_mainmenu_reg).performClick();
        Activity funs = TestSupport.follow(menu);
        // Item 0 of the function list opens the department list used for booking.
        shadowOf((ListView) funs.findViewById(R.id.lst_reg_function_list)).performItemClick(0);
        Activity depts = TestSupport.follow(funs);
        ExpandableListView elv = depts.findViewById(R.id.lst_m03_i01_dept_list);
        // Departments arrive asynchronously, so the adapter is null until they load.
        TestSupport.waitUntil(() -> elv.getExpandableListAdapter() != null);
        if (doctor == null) {
            elv.expandGroup(group);
            // performItemClick takes a flat position, so the packed (group, child) position is
            // converted first. The group must be expanded for its children to have flat positions.
            int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
            elv.performItemClick(null, pos, 0);
        } else {
            ((EditText) depts.findViewById(R.id.edt_m03i01_doctors_name)).setText(doctor);
            ((TabLayout) depts.findViewById(R.id.tab_m03i01_qry_type)).getTabAt(1).select();
            ListView doctors = depts.findViewById(R.id.lst_m03i01_doctors);
            TestSupport.waitUntil(() -> doctors.getAdapter() != null);
            assertEquals(1, doctors.getAdapter().getCount());
            doctors.performItemClick(null, 0, 0);
        }
        // The day list starts only after the chosen department's or doctor's data loads, so this
        // waits for the started intent.
        TestSupport.waitUntil(() -> shadowOf(depts).peekNextStartedActivity() != null);
        Activity days = TestSupport.follow(depts);
        // Waits until the date radio group has more than one child, taken here as the dates having
        // loaded.
        TestSupport.waitUntil(() -> ((RadioGroup) days.findViewById(R.id.rg_m03i02_dates_4_reg)).getChildCount() > 1);
        return days;
    }

    /** Taps the session in the row and column (1 morning .. 3 evening) of the day shown; returns the form. */
    private Activity session(Activity days, int row, int noon) {
        ListView lv = days.findViewById(R.id.lst_m03i02_data4reg);
        // Adapter positions count header views too, so data row 0 sits at getHeadersViewsCount().
        // getView builds a row view detached from the list so its session cells can be clicked.
        View v = lv.getAdapter().getView(lv.getHeaderViewsCount() + row, null, lv);
        // Index 0 is the early-session column; 1 to 3 are morning to evening, as the javadoc's
        // noon numbers say.
        int[] ids = {R.id.ll_m03i02_row_noon0, R.id.ll_m03i02_row_noon1, R.id.ll_m03i02_row_noon2, R.id.ll_m03i02_row_noon3};
        v.findViewById(ids[noon]).performClick();
        Activity form = TestSupport.follow(days);
        // The form shows a dialog while it loads; the patient data is entered only after that
        // dialog has closed.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    /** Fills the form's ID set and birthday (through the date picker) and sends it. */
    private void submit(Activity form, int idType, String id, int y, int m, int d) {
        TestSupport.enterPatient(form, idType, id, y, m, d);
        form.findViewById(R.id.btn_m03I03_reg).performClick();
    }

    private Activity finished(Activity form) {
        // Waits for either outcome: a started activity means success, and a showing support
        // AlertDialog means the server or app refused.
        TestSupport.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        if (shadowOf(form).peekNextStartedActivity() == null) {
            // A refusal fails the test with the dialog's text, so the server's reason shows in the
            // failure.
            throw new AssertionError(message());
        }
        return TestSupport.follow(form);
    }

    private String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the latest dialog's message view; this throws if no dialog has been shown.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bookingByDepartmentShowsNumberAndTimeAndIsStored() {
        Activity days = days("A", "Y", 2, 0, null);   // 其他專科 / 家庭醫學科
        // Moves the shown day forward by one, so session(days, 0, 1) below books tomorrow morning.
        days.findViewById(R.id.btn_m03i02_next_day).performClick();
        Activity form = session(days, 0, 1);          // tomorrow morning, 吳建宏
        ((Switch) form.findViewById(R.id.sw_m03i03_show_full_name)).setChecked(true);
        submit(form, 0, "0001001", 1980, 1, 15);
        Activity done = finished(form);
        assertTrue(done instanceof CM03I05_RegFinished);
        String number = text(done, R.id.txt_m03_common_call_number);
        assertEquals("吳建宏", text(done, R.id.txt_m03_common_doctor_name));
        assertTrue(text(done, R.id.txt_m03_common_opd_est_time).matches("\\d\\d:\\d\\d"));
        // With auto-save "Y", exactly one local record is written, holding the patient's name.
        List<CRegRecord> saved = CRegRecord.getRegRecord();
        assertEquals(1, saved.size());
        assertEquals("王小明", saved.get(0).name);

        boolean stored = false;
        // Queries the server with the same chart number and birthday. |= keeps stored true once
        // any booking for D007 carries the number shown on screen.
        for (CRegInfo r : new CWS07_RegQry().getWS07RegInfo("A", "1", "0001001", "19800115", "N")) {
            stored |= r.doctorID.equals("D007") && r.regNumber.equals(number);
        }
        assertTrue(stored);
    }

    @Test
    public void firstVisitBookingRegistersThePatientAndOpensTheFirstVisitPage() {
        Activity form = session(days("A", "Y", 0, 0, null), 0, 1);   // 一般內科, today morning
        submit(form, 1, "A223456781", 1990, 1, 1);
        // The ID given is unknown to the server, so the form asks whether to register as a first
        // visit instead of moving on.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(form.getString(R.string.m03_ask_reg_first), message());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the positive button's work, which starts the first-visit page,
        // takes effect before following.
        ShadowLooper.idleMainLooper();
        Activity first = TestSupport.follow(form);
        assertTrue(first instanceof CM03I04_Regustration_First);
        ((EditText) first.findViewById(R.id.edt_m03i04_cellhone)).setText("0912345678");
        ((EditText) first.findViewById(R.id.edt_m03i04_telphone)).setText("0223456789");
        ((EditText) first.findViewById(R.id.edt_m03i04_address)).setText("臺北市中正區重慶南路一段1號");
        first.findViewById(R.id.btn_m03I04_reg).performClick();
        Activity done = finished(first);
        assertTrue(done instanceof CM03I05_RegFinished);
        assertFalse(text(done, R.id.txt_m03_common_call_number).isEmpty());
        // After the finished screen opens, it also starts a browser intent whose query carries the
        // ID, hospital code and birthday in yyyyMMdd.
        Intent page = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().contains("id=A223456781&loc=A&birthday=19900101"));
    }

    @Test
    public void reminderAlarmPostsNotificationWhoseTapOpensTheApp() {
        Activity form = session(days("C", "Y", 2, 0, null), 0, 3);   // 家庭醫學科, today evening
        submit(form, 0, "0001002", 1975, 12, 30);
        Activity done = finished(form);
        String number = text(done, R.id.txt_m03_common_call_number);
        // The default reminder time ends in 08:00.
        assertTrue(text(done, R.id.edt_common_dt_notification).endsWith(" 08:00"));
        done.findViewById(R.id.btn_m03i05_sure).performClick();
        Intent back = shadowOf(done).getNextStartedActivity();
        // The sure button goes back to the function list, built here for hospital C as the saved
        // preference chose.
        assertTrue(back.getStringExtra("jsonFunctions").contains("門診時刻表"));   // hospital C's list

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The reminder was scheduled when booking finished; its PendingIntent is fired directly
        // instead of waiting for its time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The broadcast is delivered on the main looper, so it must be idled before notifications
        // are read.
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        String shown = shadowOf(posted.get(0)).getContentText().toString();
        // The posted text must name the hospital and doctor and carry the number between " : " and
        // a space, so a number that is only part of another number does not match.
        assertTrue(shown, shown.contains("乙醫院") && shown.contains("吳建宏") && shown.contains(" : " + number + " "));
        // Tapping the notification must start the splash activity, which opens the app from its
        // start.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(CAppSplash.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void bookingByDoctor() {
        Activity days = days("A", "Y", 0, 0, "王大明");
        // When booking by doctor, the day list's title is the doctor's name.
        assertEquals("王大明", ((android.support.v7.app.AppCompatActivity) days).getSupportActionBar().getTitle());
        Activity form = session(days, 0, 1);
        submit(form, 0, "0001002", 1975, 12, 30);
        Activity done = finished(form);
        assertEquals("一般內科", text(done, R.id.txt_m03_common_dept_name));
        assertEquals("王大明", text(done, R.id.txt_m03_common_doctor_name));
    }

    @Test
    public void fullSessionIsRefusedWithTheServersMessage() {
        Activity days = days("A", "Y", 2, 0, null);
        ListView lv = days.findViewById(R.id.lst_m03i02_data4reg);
        // Data row 2, morning column; the javadoc-style note says this doctor takes one booking a
        // session.
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount() + 2, null, lv).findViewById(R.id.ll_m03i02_row_noon1);
        assertTrue(TestSupport.texts(row).contains("許文彬"));   // limit 1 a session
        row.performClick();
        // Two taps start two forms for the same session before either submits, so both pass the
        // list's check.
        row.performClick();
        // Both started intents are taken in order and launched by hand, one form per tap.
        Activity form1 = TestSupport.start(shadowOf(days).getNextStartedActivity());
        Activity form2 = TestSupport.start(shadowOf(days).getNextStartedActivity());
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        submit(form1, 0, "0001002", 1975, 12, 30);
        // The first booking takes the only place.
        assertTrue(finished(form1) instanceof CM03I05_RegFinished);
        submit(form2, 0, "0001003", 1958, 5, 5);
        // The second is refused by the server; this waits for the dialog whose text contains the
        // word for full.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && message().contains("額滿"));
        assertEquals("本診次已額滿，請改掛其他診次", message());
        // A refused booking starts no activity.
        assertTrue(shadowOf(form2).peekNextStartedActivity() == null);
    }

    @Test
    public void dayRowsShowEachSessionOnceAndTheEarlyColumnOnItsDaysOnly() {
        Activity days = days("A", "Y", 1, 0, null);   // 一般外科: early session Tue and Thu, morning Mon, Wed and Fri
        RadioGroup dates = days.findViewById(R.id.rg_m03i02_dates_4_reg);
        ListView lv = days.findViewById(R.id.lst_m03i02_data4reg);
        int earlyDays = 0;
        for (int i = 0; i < dates.getChildCount(); i++) {
            ((RadioButton) dates.getChildAt(i)).setChecked(true);
            // Position 0 is the title row and position 1 the first doctor row.
            View row = lv.getAdapter().getView(1, null, lv);
            boolean early = row.findViewById(R.id.ll_m03i02_row_noon0).getVisibility() == View.VISIBLE;
            earlyDays += early ? 1 : 0;
            View title = lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_m03i02_row_title_noon0);
            // The early column's title is visible exactly when the row's early cell is.
            assertEquals(early, title.getVisibility() == View.VISIBLE);
            int session = early ? R.id.ll_m03i02_row_noon0 : R.id.ll_m03i02_row_noon1;
            // A session cell holds one child; rebinding the same view below, as a scrolling list
            // does, must not add a second.
            assertEquals(1, ((ViewGroup) row.findViewById(session)).getChildCount());
            row = lv.getAdapter().getView(1, row, lv);   // the row view bound again, as the list does on scrolling
            assertEquals(1, ((ViewGroup) row.findViewById(session)).getChildCount());
        }
        // The early column must appear on some days but not all of them, as the department's
        // timetable says.
        assertTrue(earlyDays > 0 && earlyDays < dates.getChildCount());
    }

    @Test
    public void emptyFormIsRefusedBeforeAnyCall() {
        Activity form = session(days("A", "Y", 2, 0, null), 0, 1);
        form.findViewById(R.id.btn_m03I03_reg).performClick();
        // Both missing fields are listed in one message, and no next screen starts, so nothing was
        // sent.
        assertTrue(message().contains("--身分證號--\n--出生日期--"));
        assertTrue(shadowOf(form).peekNextStartedActivity() == null);
    }

    @Test
    public void autoSaveOffWritesNoRecord() {
        Activity form = session(days("A", "N", 2, 0, null), 0, 3);
        submit(form, 0, "0001003", 1958, 5, 5);
        assertTrue(finished(form) instanceof CM03I05_RegFinished);
        // With auto-save "N", a successful booking leaves no local record.
        assertTrue(CRegRecord.getRegRecord().isEmpty());
    }
}
