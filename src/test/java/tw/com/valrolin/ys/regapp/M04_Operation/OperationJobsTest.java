/*
 * Drives the operation menu under Robolectric, from the main menu through the function list and
 * query form to the result list, and checks what each list adapter renders. The helpers are meant
 * to be chained: queryScreen opens the form for a list position, query fills it and waits for the
 * screen it starts, rows turns every adapter row into its texts, and familyOffer finds the dialog
 * offering to save the person. Expected dates come from day(), counted from today, so the
 * assertions hold whatever day the tests run. The family table is read back to check what an
 * accepted offer stored.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** Operation records, operation progress and exam records, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class OperationJobsTest {

    /**
     * Runs before every test, so each test starts from whatever startServer and savePrefs("A",
     * "Y") set up rather than from the previous test's state.
     */
    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.savePrefs("A", "Y");
    }

    /** Main menu → operation function list → the query screen of entry {@code entry}. */
    static Activity queryScreen(int entry) {
        Activity menu = TestSupport.launch();
        menu.findViewById(R.id.btn_mainmenu_operation).performClick();
        Activity list = TestSupport.follow(menu);
        // The position picks the entry: 0 is operation records, 1 operation progress and 2 exam
        // records, going by the screen classes the tests below assert.
        shadowOf((ListView) list.findViewById(R.id.lst_reg_function_list)).performItemClick(entry);
        return TestSupport.follow(list);
    }

    /** Fills the form (id type position, number, birthday through its date picker) and queries. */
    static Activity query(Activity qry, int idType, String number, int y, int m, int d, int queryButton) {
        TestSupport.enterPatient(qry, idType, number, y, m, d);
        qry.findViewById(queryButton).performClick();
        // The query answers asynchronously, so this waits until the form has started its next
        // screen; peek leaves the intent in place for follow to use.
        TestSupport.waitUntil(() -> shadowOf(qry).peekNextStartedActivity() != null);
        return TestSupport.follow(qry);
    }

    /** The texts of each row of the list. */
    static List<List<String>> rows(Activity screen, int listId) {
        ListView lst = screen.findViewById(listId);
        ListAdapter adapter = lst.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Building each row with a null convertView makes the adapter inflate a fresh view, so
            // the texts reflect the row's data and not a recycled view.
            rows.add(TestSupport.texts(adapter.getView(i, null, lst)));
        }
        return rows;
    }

    /** The shown offer to save the person as a family member, or null. */
    static AlertDialog familyOffer(Activity screen) {
        // Every dialog shown so far is scanned, not just the latest, because other dialogs may
        // have been shown after the offer.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = d.findViewById(android.R.id.message);
            // Matching on the exact message resource, and on isShowing, keeps dismissed dialogs
            // and other dialogs with a message from being taken as the offer.
            if (d.isShowing() && msg != null && msg.getText().toString().equals(screen.getString(R.string.m1001_new_family_desc))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Negative plus gives past days, so day(-40, "yyyy/MM/dd") is the date 40 days before today in
     * the slash form the list shows.
     */
    static String day(int plus, String pattern) {
        return LocalDate.now().plusDays(plus).format(DateTimeFormatter.ofPattern(pattern));
    }

    @Test
    public void operationRecordsAreListedAndNewPersonSavedAsFamily() {
        // ID-type position 0 with a seven-digit number; the birthday is entered as 1980, 1, 15,
        // which later appears stored as "19800115".
        Activity list = query(queryScreen(0), 0, "0001001", 1980, 1, 15, R.id.btn_m04i01_query);
        assertTrue(list instanceof CM04I02_OperationList);
        List<List<String>> rows = rows(list, R.id.lst_m04i02_operation_list);
        assertEquals(2, rows.size());
        // Each row flattens to label, value pairs in display order, and the date is compared in
        // yyyy/MM/dd.
        assertEquals(List.of("院區：", "甲醫院", "手術日期：", day(-40, "yyyy/MM/dd"), "手術名稱：", "腹腔鏡膽囊切除術"), rows.get(0));

        // Pressing the positive button accepts the offer; the main looper is then idled so the
        // save posted by the click runs before the table is read.
        familyOffer(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<CFamily> family = CFamily.get_Family_DBRecords_All();
        assertEquals(1, family.size());
        assertEquals("0001001", family.get(0).idNumber);
        assertEquals("19800115", family.get(0).birthday);
    }

    @Test
    public void operationProgressIsListedUnderTheEntrysTitle() {
        Activity qry = queryScreen(1);
        assertEquals("手術進度查詢", ((AppCompatActivity) qry).getSupportActionBar().getTitle());
        // ID-type position 1 takes the letter-led number; the progress rows are compared whole, in
        // order.
        Activity list = query(qry, 1, "b223456780", 1975, 12, 30, R.id.btn_m04i01_query);
        assertTrue(list instanceof CM04I04_OPProgressList);
        assertEquals(List.of(List.of("病人：", "陳○玲", "進度：", "13:10 報到完成"), List.of("病人：", "陳○玲", "進度：", "13:45 麻醉準備中")),
                rows(list, R.id.lst_m04i04_op_progress_list));
    }

    @Test
    public void examRecordsShowDateAndTimeInDisplayForm() {
        Activity list = query(queryScreen(2), 0, "0001003", 1958, 5, 5, R.id.btn_m04i05_query);
        assertTrue(list instanceof CM04I06_OptClinicExamList);
        List<List<String>> rows = rows(list, R.id.lst_m04i06_opt_clinic_exam_list);
        assertEquals(3, rows.size());
        // The exam row shows the date in yyyy/MM/dd and the time as HH:mm, two days before today.
        assertEquals(List.of("院所：", "甲醫院", "檢查日期：", day(-2, "yyyy/MM/dd"), "檢查時間：", "15:30", "科別：", "心臟內科"), rows.get(0));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyQuery() {
        Activity qry = queryScreen(0);
        qry.findViewById(R.id.btn_m04i01_query).performClick();
        // With both fields empty the form shows a dialog listing the missing fields, one per line
        // between dashes, ID number first, then birthday.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(qry.getString(R.string.common_please_input_data_below) + "\n--身分證號--\n--出生日期--",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // getNextStartedActivity being null proves the refusal happens before any query leaves the
        // form.
        assertNull(shadowOf(qry).getNextStartedActivity());
    }

    @Test
    public void unknownPersonGivesAnEmptyList() {
        Activity list = query(queryScreen(2), 1, "Z199999999", 1990, 3, 3, R.id.btn_m04i05_query);
        // An unknown person still leads to the list screen, only with zero rows, rather than to a
        // no-data dialog.
        assertEquals(0, rows(list, R.id.lst_m04i06_opt_clinic_exam_list).size());
    }

    @Test
    public void storedFamilyMemberIsNotOfferedAgain() {
        Activity qry = queryScreen(0);
        // The member is stored after the form is open but before querying, with id type "2", which
        // pairs with spinner position 1 used below.
        CFamily.new_Family_DBRecord("", "2", "A123456789", "王小明", "19800115");
        Activity list = query(qry, 1, "A123456789", 1980, 1, 15, R.id.btn_m04i01_query);
        assertEquals(2, rows(list, R.id.lst_m04i02_operation_list).size());
        // familyOffer returns null here because the queried ID is already in the table; the count
        // staying at 1 shows nothing was added either.
        assertNull(familyOffer(list));
        assertEquals(1, CFamily.get_Family_DBRecords_All().size());
    }
}
