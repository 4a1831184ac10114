/*
 * Drives the visitor questionnaire through its two steps under Robolectric, reaching it through
 * the operation function list opened in @Before. Step 1 is filled by fill and sent with send; a
 * visit today leads to step 2, while another day is posted at once. send waits out the progress
 * dialog, and stored reads the questionnaire count from the endpoint named by the system property
 * hospital.tocc.url, so a test can tell whether a send was saved. Tests that change the default
 * time zone or that property restore them in finally blocks, because both are process-wide and
 * would leak into later tests.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTocc;
import tw.org.calneria.phonereg.CAppMainMenu;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** Visitor registration and visiting rules, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ToccJobsTest {
    /**
     * The function list screen, opened anew before each test; step1() clicks into it every time it
     * is called.
     */
    private Activity list;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.savePrefs("A", "Y");
        // The main menu's operation button leads to the function list that step1() and stepTwo()
        // start from.
        Activity menu = TestSupport.launch();
        menu.findViewById(R.id.btn_mainmenu_operation).performClick();
        list = TestSupport.follow(menu);
    }

    @Test
    public void todayGoesThroughStepTwoToTheResultAndTheMenu() throws Exception {
        // Day offset 0 means a visit today, which is the case that goes on to step 2 instead of
        // posting directly.
        Activity step1 = fill(step1(), "A123456789", 0);
        step1.findViewById(R.id.btn_m04i07_query).performClick();
        Activity step2 = TestSupport.follow(step1);
        assertTrue(step2 instanceof CM04I08_ToccStep2);
        // tick clicks the child at the given index of a container, so 0 picks the first symptom
        // option and the first job.
        tick(step2, R.id.ll_m04i08_Symptom, 0);
        tick(step2, R.id.ll_m04i08_job, 0);
        step2.findViewById(R.id.r_m04i08_travel_Y).performClick();
        // Index 2 of the travel options is the one whose text the result message shows with 日本.
        tick(step2, R.id.ll_m04i08_travel_optoins, 2);
        type(step2, R.id.edt_m04i08_travel_note, "出差");
        step2.findViewById(R.id.r_m04i08_contactN).performClick();
        step2.findViewById(R.id.r_m04i08_groupY).performClick();
        tick(step2, R.id.ll_m04i08_grpup_option, 0);
        step2.findViewById(R.id.chk_m04i08_group_01).performClick();
        // Calendar.MONTH is zero-based, so +1 turns the current month, for example March (2), into
        // spinner position 3; the day spinner takes DAY_OF_MONTH unchanged.
        Calendar now = Calendar.getInstance();
        ((Spinner) step2.findViewById(R.id.sp_m04i08_month01)).setSelection(now.get(Calendar.MONTH) + 1);
        ((Spinner) step2.findViewById(R.id.sp_m04i08_day01)).setSelection(now.get(Calendar.DAY_OF_MONTH));
        // The count is read before sending so the assertion after it can require exactly one new
        // questionnaire.
        int before = stored();

        Dialog result = send(step2.findViewById(R.id.btn_m04i08_send));
        assertEquals(before + 1, stored());
        String text = message(result);
        assertTrue(text, text.contains("旅遊等級警告國家(日本)"));
        assertTrue(text, text.contains("群聚史"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(now.getTime());
        // The group date, set to today by the spinners, comes back in yyyy-MM-dd form inside the
        // result text.
        assertTrue(text, text.contains("同住家人居家隔離(" + today + ")"));
        press((AlertDialog) result, DialogInterface.BUTTON_NEGATIVE);
        // The negative button on the result dialog leads back to the main menu, checked by class
        // name of the next started activity.
        assertEquals(CAppMainMenu.class.getName(), shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherDayIsPostedAtOnceAndSavedAnswersComeBack() throws Exception {
        // Day offset 1 means tomorrow, which is posted straight from step 1 instead of opening
        // step 2.
        Activity step1 = fill(step1(), "A123456789", 1);
        step1.findViewById(R.id.r_m04i07_type22).performClick();
        // Choosing type22 shows the lynBoth section, which must be visible for the other-country
        // choice to be clickable.
        assertEquals(View.VISIBLE, step1.findViewById(R.id.lynBoth).getVisibility());
        step1.findViewById(R.id.r_m04i07_other).performClick();
        type(step1, R.id.edt_m04i07_other, "德國");
        // With save4next ticked, the answers given here are expected back when step 1 is opened
        // again.
        step1.findViewById(R.id.chk_m04i07_save4next).performClick();
        int before = stored();

        Dialog done = send(step1.findViewById(R.id.btn_m04i07_query));
        assertEquals("預約完成", message(done));
        assertEquals(before + 1, stored());
        // No next activity: for another day the answer is a dialog on step 1, and closing it
        // finishes the screen.
        assertNull(shadowOf(step1).getNextStartedActivity());
        press((AlertDialog) done, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(step1.isFinishing());

        // Reopening step 1 from the function list checks that ID, phone and both radio choices
        // were restored from the saved answers.
        Activity again = step1();
        assertEquals("A123456789", ((EditText) again.findViewById(R.id.edt_m04i07_id)).getText().toString());
        assertEquals("0912345678", ((EditText) again.findViewById(R.id.edt_m04i07_tel)).getText().toString());
        assertEquals(R.id.r_m04i07_type22, ((RadioGroup) again.findViewById(R.id.rg_m04i07_ral)).getCheckedRadioButtonId());
        assertEquals(R.id.r_m04i07_type1, ((RadioGroup) again.findViewById(R.id.rg_m04i07_target)).getCheckedRadioButtonId());
    }

    @Test
    public void visitingRulesDialogListsTheRulesOfTheHospital() throws Exception {
        Activity step1 = step1();
        // The visit-info button also goes through send, since the rules arrive after a progress
        // dialog.
        Dialog rules = send(step1.findViewById(R.id.btn_m04i07_visitinfo));
        ListView lv = rules.findViewById(R.id.lv_m04i07_dlg_data);
        ListAdapter adapter = lv.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            // Each row must be its own row layout; finding the dialog's list id inside a row would
            // mean the row inflated the wrong layout.
            assertNull(row.findViewById(R.id.lv_m04i07_dlg_data));
            items.add(((TextView) row.findViewById(R.id.txt_m04i07_d_r_itnm)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.txt_m04i07_d_r_limit)).getText());
        }
        // The items are compared in order, each as its item text and its limit joined by a slash.
        assertEquals(Arrays.asList("一般病房探病 11:00-13:00、18:00-20:00 / 每床每次限2人",
                "加護病房探病 11:00-11:30、19:00-19:30 / 每床每次限1人", "兒童病房陪病 / 限家長1人陪病"), items);
    }

    @Test
    public void idFailingTheFormCheckIsRefused() {
        // "1234567890" is a ten-digit ID that fails the form check, so the refusal comes before
        // any request.
        Activity step1 = fill(step1(), "1234567890", 0);
        step1.findViewById(R.id.btn_m04i07_query).performClick();
        String text = message(ShadowDialog.getLatestDialog());
        assertTrue(text, text.startsWith("以下資料有誤"));
        // The error text starts with 以下資料有誤 and names the ID field by its own string resource.
        assertTrue(text, text.contains(step1.getString(R.string.m04i07_your_id_number)));
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void pcrDateOlderThanThreeDaysIsRefused() {
        Activity step1 = fill(step1(), "A123456789", 0);
        // Target type2 shows the PCR section; the later picks then mark a PCR done at this
        // hospital.
        step1.findViewById(R.id.r_m04i07_type2).performClick();
        assertEquals(View.VISIBLE, step1.findViewById(R.id.ll_m04i07_pcr).getVisibility());
        step1.findViewById(R.id.r_m04i07_pcr_checked).performClick();
        step1.findViewById(R.id.r_m04i07_pcr_checked_this).performClick();
        // A date five days back is outside the three-day window, so the query is refused with the
        // m04i07_date_pcr_more_than_3 message.
        pickDate(step1, R.id.edt_m04i07_pcr_date, -5);
        step1.findViewById(R.id.btn_m04i07_query).performClick();
        assertEquals(step1.getString(R.string.m04i07_date_pcr_more_than_3), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void questionnaireTheEndpointRefusesShowsItsMessage() throws Exception {
        Activity step1 = fill(step1(), "A123456789", 1);
        int before = stored();
        // The zone is kept so the finally block can put it back even if send fails.
        TimeZone zone = TimeZone.getDefault();
        // the phone's clock three hours ahead: the endpoint refuses the key made from it
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 3 * 3600000, "skewed"));
        Dialog refused;
        try {
            // send runs while the skewed zone is in force, so the key is made from the shifted
            // clock; only the call is inside try, keeping assertions under the normal zone.
            refused = send(step1.findViewById(R.id.btn_m04i07_query));
        } finally {
            TimeZone.setDefault(zone);
        }
        String text = message(refused);
        assertTrue(text, text.contains("授權碼錯誤，請確認手機的日期與時間是否正確"));
        // The unchanged count and the screen not finishing show a refused questionnaire is neither
        // saved nor closed.
        assertEquals(before, stored());
        assertFalse(step1.isFinishing());
    }

    @Test
    public void stepTwoKeepsGroupItemsBesideTheNoneMeasureAndLogsNoPersonalData() throws Exception {
        // A null isQuick gives the normal step 2, whose send stores the answers in the intent's
        // TOCC extra.
        Activity step2 = stepTwo(null);
        step2.findViewById(R.id.r_m04i08_groupY).performClick();
        tick(step2, R.id.ll_m04i08_grpup_option, 0);
        step2.findViewById(R.id.chk_m04i08_group_00).performClick();
        send(step2.findViewById(R.id.btn_m04i08_send));
        // Group item 0 and the none measure are both kept, joined with a comma, in the GROUPITEM
        // field of the TOCC object.
        assertEquals("家人,無", ((CTocc) step2.getIntent().getSerializableExtra("TOCC")).GROUPITEM);
        // Every log line written during the test is checked against ID, names, phone and job text,
        // so none of these may reach the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String personal : Arrays.asList("A123456789", "王小明", "王大明", "0912345678", "醫療照護工作者")) {
                assertFalse(item.msg, item.msg.contains(personal));
            }
        }
    }

    @Test
    public void quickCheckInReturnsWhetherTheVisitorPassed() throws Exception {
        // With isQuick set, step 2 does not show a result dialog but finishes with a result, which
        // waitUntil(isFinishing) waits for.
        Activity step2 = stepTwo("Y");
        step2.findViewById(R.id.r_m04i08_groupN).performClick();
        step2.findViewById(R.id.btn_m04i08_send).performClick();
        TestSupport.waitUntil(step2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        // The IsPass extra carries whether the visitor passed; here the answers give "Y".
        assertEquals("Y", shadowOf(step2).getResultIntent().getStringExtra("IsPass"));
    }

    @Test
    public void pcrAnswersAreDroppedWhenTheTargetNoLongerNeedsThem() {
        Activity step1 = fill(step1(), "A123456789", 0);
        step1.findViewById(R.id.r_m04i07_type2).performClick();
        step1.findViewById(R.id.r_m04i07_pcr_checked).performClick();
        step1.findViewById(R.id.r_m04i07_pcr_checked_this).performClick();
        // A PCR date one day back is valid, so any loss of it below comes from switching the
        // target.
        pickDate(step1, R.id.edt_m04i07_pcr_date, -1);
        step1.findViewById(R.id.r_m04i07_type1).performClick();
        // Switching back to type1 hides the PCR section, and the TOCC object sent on has LOCALPCR
        // emptied.
        assertEquals(View.GONE, step1.findViewById(R.id.ll_m04i07_pcr).getVisibility());
        step1.findViewById(R.id.btn_m04i07_query).performClick();
        assertEquals("", ((CTocc) shadowOf(step1).getNextStartedActivity().getSerializableExtra("TOCC")).LOCALPCR);
    }

    @Test
    public void questionnaireAReplyThatIsNotJsonIsAFailure() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress before the URL is
        // built.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // The reply is HTML with status 200, so the failure must come from the body not being
            // JSON.
            byte[] body = "<html>系統維護中</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // The old value is kept so the finally block restores it and stops the server even if an
        // assertion fails.
        String url = System.getProperty("hospital.tocc.url");
        System.setProperty("hospital.tocc.url", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
        try {
            Activity step1 = fill(step1(), "A123456789", 1);
            // A reply that cannot be read shows the generic system-error message and leaves step 1
            // open.
            assertEquals("-- 系統錯誤 --", message(send(step1.findViewById(R.id.btn_m04i07_query))));
            assertFalse(step1.isFinishing());
        } finally {
            System.setProperty("hospital.tocc.url", url);
            page.stop(0);
        }
    }

    private Activity step1() {
        // Position 3 of the function list is the visitor questionnaire.
        shadowOf((ListView) list.findViewById(R.id.lst_reg_function_list)).performItemClick(3);
        return TestSupport.follow(list);
    }

    /** Step 2 for a visit today (quick check-in when isQuick is given): no symptom, the first job, no travel, no contact. */
    private Activity stepTwo(String isQuick) {
        Activity step1 = fill(step1(), "A123456789", 0);
        step1.findViewById(R.id.btn_m04i07_query).performClick();
        Intent next = shadowOf(step1).getNextStartedActivity();
        // The step 1 intent is started directly, with the isQuick extra added when given, so step
        // 2 can be opened in quick mode.
        Activity step2 = TestSupport.start(isQuick == null ? next : next.putExtra("isQuick", isQuick));
        tick(step2, R.id.ll_m04i08_Symptom, 0);
        tick(step2, R.id.ll_m04i08_job, 0);
        step2.findViewById(R.id.r_m04i08_travel_N).performClick();
        step2.findViewById(R.id.r_m04i08_contactN).performClick();
        return step2;
    }

    /** Fills step 1 for a visit (探病) by a family member without symptoms, dayOffset days from today. */
    private static Activity fill(Activity a, String id, int dayOffset) {
        type(a, R.id.edt_m04i07_pat_name, "王小明");
        type(a, R.id.edt_m04i07_id, id);
        type(a, R.id.edt_m04i07_your_name, "王大明");
        type(a, R.id.edt_m04i07_tel, "0912345678");
        a.findViewById(R.id.r_m04i07_type1).performClick();
        a.findViewById(R.id.r_m04i07_type21).performClick();
        a.findViewById(R.id.r_m04i07_symptom_n).performClick();
        // Only the date differs between callers; the time picker below is accepted with whatever
        // value it opens with.
        pickDate(a, R.id.edt_m04i07_date, dayOffset);
        a.findViewById(R.id.edt_m04i07_time).performClick();
        press((TimePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    /**
     * Calendar.add rolls over month and year, so an offset of -5 on the 3rd lands in the previous
     * month; updateDate takes the zero-based month Calendar gives.
     */
    private static void pickDate(Activity a, int id, int dayOffset) {
        a.findViewById(id).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Idling the main looper runs the work the click posts, so callers can assert its effects
     * straight away.
     */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The child index is the option's position inside the container, not a view id.
     */
    private static void tick(Activity a, int box, int index) {
        ((ViewGroup) a.findViewById(box)).getChildAt(index).performClick();
    }

    /** Clicks, then waits until the web-service call behind the progress dialog has shown its answer. */
    private static Dialog send(View button) {
        // The progress dialog is captured right after the click, and the wait ends once any other
        // dialog is the latest, which is the answer.
        button.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The number of questionnaires the stand-in keeps (its answer to GET). */
    private static int stored() throws Exception {
        // A plain GET on the configured URL returns JSON in which the count is a quoted number,
        // "questionnaires":"N".
        try (InputStream in = new URL(System.getProperty("hospital.tocc.url")).openStream()) {
            Matcher m = Pattern.compile("\"questionnaires\":\"(\\d+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The assertion fails the test if the reply has no count instead of returning a wrong
            // number.
            assertTrue(m.find());
            return Integer.parseInt(m.group(1));
        }
    }
}
