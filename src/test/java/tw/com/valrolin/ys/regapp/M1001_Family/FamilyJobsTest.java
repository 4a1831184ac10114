/*
 * Drives the family manager reached through settings, and the family picker on the refill query
 * form, under Robolectric. openFamilyManager opens the manager, and addMember opens its form,
 * fills name, ID-type position 1, ID number and a fixed birthday, and presses OK, leaving the
 * outcome dialog for the caller to check. After adding or editing, the tests restart the manager
 * from its own intent to see the list as reloaded. The stored table is read through CFamily, so
 * each step is checked both on screen and in storage.
 */
package tw.com.valrolin.ys.regapp.M1001_Family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;
import tw.org.calneria.phonereg.TestSupport;

/** The family manager and the family picker. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    private static Activity openFamilyManager() {
        // Each test here sets preferences itself, as there is no @Before method in this class.
        TestSupport.savePrefs("A", "Y");
        Activity menu = TestSupport.launch();
        menu.findViewById(R.id.btn_mainmenu_setting).performClick();
        Activity settings = TestSupport.follow(menu);
        settings.findViewById(R.id.ll_setting_family).performClick();
        return TestSupport.follow(settings);
    }

    private static String dialogMessage() {
        // The latest dialog is the outcome of the action just taken, read from its standard
        // message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the work posted by the button before the caller checks
        // storage or the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity addMember(Activity manager, String name, String idNumber) {
        manager.findViewById(R.id.btn_m1001i01_new).performClick();
        Activity form = TestSupport.follow(manager);
        ((EditText) form.findViewById(R.id.edt_m1001i02_name)).setText(name);
        // ID-type position 1 is stored as idType "2", as the add test checks; the birthday is
        // always 1980, 1, 15.
        TestSupport.enterPatient(form, 1, idNumber, 1980, 1, 15);
        form.findViewById(R.id.btn_m01001i02_ok).performClick();
        return form;
    }

    @Test
    public void addEditAndDeleteFamilyMember() {
        Activity manager = openFamilyManager();
        // The ID is typed in lower case and read back in upper case, so the form stores it
        // upper-cased.
        Activity form = addMember(manager, "王小明", "a123456789");
        assertEquals(manager.getString(R.string.m1001_new_family_ok), dialogMessage());
        // The neutral button closes the success dialog, after which the form finishes.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());
        ArrayList<CFamily> all = CFamily.get_Family_DBRecords_All();
        assertEquals(1, all.size());
        assertEquals("A123456789", all.get(0).idNumber);
        assertEquals("2", all.get(0).idType);
        // The birthday is stored as yyyyMMdd but shown in the edit form as yyyy/MM/dd.
        assertEquals("19800115", all.get(0).birthday);

        // Restarting from the manager's intent builds its list anew from storage, showing the one
        // stored member.
        manager = TestSupport.start(manager.getIntent());
        ListView list = manager.findViewById(R.id.lst_m1001i01_family);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Activity edit = TestSupport.follow(manager);
        assertEquals("A123456789", ((EditText) edit.findViewById(R.id.edt_common_id_no)).getText().toString());
        assertEquals("1980/01/15", ((EditText) edit.findViewById(R.id.edt_common_birthday)).getText().toString());
        ((EditText) edit.findViewById(R.id.edt_m1001i02_name)).setText("小明");
        edit.findViewById(R.id.btn_m01001i02_ok).performClick();
        assertEquals(manager.getString(R.string.m1001_modify_family_ok), dialogMessage());
        // The edited name shows up as name_display in the stored record.
        assertEquals("小明", CFamily.get_Family_DBRecords_All().get(0).name_display);

        manager = TestSupport.start(manager.getIntent());
        list = manager.findViewById(R.id.lst_m1001i01_family);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_m1001i01_del).performClick();
        assertEquals(manager.getString(R.string.m1001_ask_delete_family), dialogMessage());
        // The positive button confirms; the list object taken before deleting is used, so its
        // adapter must update in place to reach 0.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, CFamily.get_Family_DBRecords_All().size());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(manager.getString(R.string.m1001_delete_family_ok), dialogMessage());
    }

    @Test
    public void formRefusesEmptyFieldsAndDuplicateId() {
        Activity manager = openFamilyManager();
        manager.findViewById(R.id.btn_m1001i01_new).performClick();
        Activity form = TestSupport.follow(manager);
        form.findViewById(R.id.btn_m01001i02_ok).performClick();
        // Missing fields are listed one per line between dashes, in the order ID number, birthday,
        // name.
        String expected = manager.getString(R.string.common_please_input_data_below) + "\n--"
                + manager.getString(R.string.common_id_no) + "--\n--" + manager.getString(R.string.common_birthday)
                + "--\n--" + manager.getString(R.string.common_name) + "--";
        assertEquals(expected, dialogMessage());
        assertEquals(0, CFamily.get_Family_DBRecords_All().size());

        addMember(manager, "王小明", "A123456789");
        // The second add reuses the ID under another name; it is refused as a duplicate and the
        // form stays open.
        Activity again = addMember(manager, "小明", "A123456789");
        assertEquals(manager.getString(R.string.common_db_data_exists_desc), dialogMessage());
        assertEquals(1, CFamily.get_Family_DBRecords_All().size());
        assertTrue(!again.isFinishing());
    }

    @Test
    public void pickerFillsQueryFormFromStoredMember() {
        TestSupport.savePrefs("A", "Y");
        Activity menu = TestSupport.launch();
        // Stored before the query form opens, so the form can show its family button for the
        // stored member.
        CFamily.new_Family_DBRecord("0001002", "2", "B223456780", "陳美玲", "19751230");
        menu.findViewById(R.id.btn_mainmenu_opt_clinic_services).performClick();
        Activity query = TestSupport.follow(menu);
        assertEquals(View.VISIBLE, query.findViewById(R.id.btn_m05i01_family).getVisibility());

        query.findViewById(R.id.btn_m05i01_family).performClick();
        // The picker is awaited as an AlertDialog, whose list adapter holds CFamily items.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView members = picker.getListView();
        assertEquals("陳美玲", ((CFamily) members.getAdapter().getItem(0)).name_display);
        shadowOf(members).performItemClick(0);
        TestSupport.waitUntil(() -> !picker.isShowing());

        // idType "2" maps back to spinner position 1, and "19751230" is shown as 1975/12/30.
        assertEquals(1, ((Spinner) query.findViewById(R.id.sp_common_id_type)).getSelectedItemPosition());
        assertEquals("B223456780", ((EditText) query.findViewById(R.id.edt_common_id_no)).getText().toString());
        assertEquals("1975/12/30", ((EditText) query.findViewById(R.id.edt_common_birthday)).getText().toString());
    }

    @Test
    public void newMemberWithLowercaseIdGetsItsKeyAndListingLogsNoPersonalData() {
        Activity manager = openFamilyManager();
        // Storing directly with a lower-case ID returns "1", the key given to the new record.
        assertEquals("1", CFamily.new_Family_DBRecord("", "2", "a123456789", "王小明", "19800115"));

        // Clearing the log first leaves only lines written while the manager lists the member to
        // be checked for ID, name and birthday.
        ShadowLog.clear();
        manager = TestSupport.start(manager.getIntent());
        assertEquals(1, ((ListView) manager.findViewById(R.id.lst_m1001i01_family)).getAdapter().getCount());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("A123456789") || item.msg.contains("王小明") || item.msg.contains("19800115"));
        }
    }
}
