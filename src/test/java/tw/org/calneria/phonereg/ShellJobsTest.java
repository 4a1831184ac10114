/*
 * Drives the app's shell screens end to end under Robolectric. Each test seeds the USERDATA
 * preferences, or leaves them empty, and launches through the splash. It then clicks views and
 * builds whatever activity the click started, asserting on the saved preferences, the started
 * intents and their extras, and the titles and texts shown. getNextStartedActivity consumes the
 * intent it returns, so each click is followed before the next one is made.
 */
package tw.org.calneria.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.CRegWebView;
import tw.com.valrolin.ys.regapp.CReg_FunctionList;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I02_Select_Hospital;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.CM05I01_PrescriptionsQry;
import tw.com.valrolin.ys.regapp.M1001_Family.CM1001I01_FamilyManagerList;

/** First-run setup, main menu, hospital change, settings, function lists, in-app page. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * This is the file and mode TestSupport.savePrefs writes, so seeded and app-saved values are
     * read from the same place.
     */
    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /**
     * Returns the newly built screen, not the clicked one; the clicked activity stays alive, so
     * the same menu can be clicked again afterwards.
     */
    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return TestSupport.follow(activity);
    }

    /**
     * Only for rows that open an app screen; rows that start a browser intent have no component
     * class for TestSupport.start to load, so those tests read the intent directly.
     */
    private static Activity tapEntry(Activity list, int position) {
        shadowOf((ListView) list.findViewById(R.id.lst_reg_function_list)).performItemClick(position);
        return TestSupport.follow(list);
    }

    @Test
    public void firstRunPickingBSavesHospitalAndSwitchThenOpensMenu() {
        Activity setup = TestSupport.launch();
        // Button hospital_b is asserted below to save id "C"; turning the switch off must make the
        // saved auto-save value "N".
        setup.findViewById(R.id.btn_m00i02_hospital_b).performClick();
        ((Switch) setup.findViewById(R.id.sw_m00i01_autosave)).setChecked(false);
        Activity menu = click(setup, R.id.btn_m00i01_finish);

        assertTrue(menu instanceof CAppMainMenu);
        assertEquals("C", prefs(setup).getString("hospitalID", ""));
        assertEquals("N", prefs(setup).getString("regAutoSave", ""));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void firstRunFinishWithNoPickShowsErrorAndSavesNothing() {
        Activity setup = TestSupport.launch();
        // Finishing with no hospital picked must only show the error dialog, with no preference
        // written and no activity started.
        setup.findViewById(R.id.btn_m00i01_finish).performClick();

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Error", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs(setup).contains("hospitalID"));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void menuButtonsOpenTheirScreensWithHospitalCLists() throws Exception {
        TestSupport.savePrefs("C", "Y");
        Activity menu = TestSupport.launch();

        Activity reg = click(menu, R.id.btn_mainmenu_reg);
        assertTrue(reg instanceof CReg_FunctionList);
        // The list arrives as raw JSON text in the "jsonFunctions" extra and is compared with the
        // resource file the menu must pick for hospital C.
        assertEquals(CCommonAPI.getStringFromFile(R.raw.funlst_reg_c), reg.getIntent().getStringExtra("jsonFunctions"));
        assertEquals(menu.getString(R.string.app_mainmenu_reg), title(reg));

        Activity about = click(menu, R.id.btn_mainmenu_about);
        // For saved hospital "C", the about list must come from funlist_about_hospital_b and the
        // operation list from funlit_operation.
        assertEquals(CCommonAPI.getStringFromFile(R.raw.funlist_about_hospital_b), about.getIntent().getStringExtra("jsonFunctions"));
        assertEquals(CCommonAPI.getStringFromFile(R.raw.funlit_operation),
                click(menu, R.id.btn_mainmenu_operation).getIntent().getStringExtra("jsonFunctions"));
        assertTrue(click(menu, R.id.btn_mainmenu_opt_clinic_services) instanceof CM05I01_PrescriptionsQry);
        assertTrue(click(menu, R.id.btn_mainmenu_setting) instanceof CAppSetting);

        // Health exam opens no app screen: it starts an ACTION_VIEW intent for a URL string
        // resource, so the intent is inspected rather than followed.
        menu.findViewById(R.id.btn_mainmenu_health_exam).performClick();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(menu.getString(R.string.url_health_exam), browser.getDataString());
    }

    @Test
    public void changingHospitalFromMenuShowsNewBannerOnReturn() throws Exception {
        // first-run setup opens the menu with "nowHosp" A in its intent
        Activity setup = TestSupport.launch();
        setup.findViewById(R.id.btn_m00i02_hospital_a).performClick();
        setup.findViewById(R.id.btn_m00i01_finish).performClick();
        // The menu is built from that intent through a kept controller, not through click, so that
        // its pause and resume can be driven later.
        ActivityController<CAppMainMenu> controller =
                Robolectric.buildActivity(CAppMainMenu.class, shadowOf(setup).getNextStartedActivity()).setup();
        Activity menu = controller.get();
        // The same ImageView is checked again after resume, so the menu must update this banner in
        // place.
        ImageView banner = menu.findViewById(R.id.img_hospital_banner);
        assertEquals(R.drawable.menu_banner_a, shadowOf(banner.getDrawable()).getCreatedFromResId());

        Activity select = click(menu, R.id.btn_select_hospital);
        assertTrue(select instanceof CM00I02_Select_Hospital);
        // Picking hospital b in the menu's selector must save "C" and end the selector.
        select.findViewById(R.id.btn_m00i02_hospital_b).performClick();
        assertTrue(select.isFinishing());
        assertEquals("C", prefs(menu).getString("hospitalID", ""));

        // The menu's intent still carries hospital A, so on resume the menu must reread the saved
        // hospital to switch its banner and its lists.
        controller.pause().resume();
        assertEquals(R.drawable.menu_banner_b, shadowOf(banner.getDrawable()).getCreatedFromResId());
        Activity reg = click(menu, R.id.btn_mainmenu_reg);
        assertEquals(CCommonAPI.getStringFromFile(R.raw.funlst_reg_c), reg.getIntent().getStringExtra("jsonFunctions"));
        // The hospital passed on in "nowHosp" must be the newly saved C, not the A from the menu's
        // own intent.
        assertEquals("C", ((CHospital) reg.getIntent().getSerializableExtra("nowHosp")).hospitalID);
    }

    @Test
    public void settingsShowHospitalVersionAndSaveAutoSaveOnOk() {
        TestSupport.savePrefs("A", "Y");
        // Saved hospital "A" must be shown by name in settings, together with the version string.
        Activity settings = click(TestSupport.launch(), R.id.btn_mainmenu_setting);
        assertEquals("甲醫院", ((TextView) settings.findViewById(R.id.txt_spp_select_hospital)).getText().toString());
        assertEquals("22.12.1.1", ((TextView) settings.findViewById(R.id.txt_spp_setting_version)).getText().toString());
        assertEquals(settings.getString(R.string.app_mainmenu_setting), title(settings));

        Activity privacy = click(settings, R.id.ll_setting_privacy);
        assertTrue(privacy instanceof CRegWebView);
        assertEquals(settings.getString(R.string.url_privacy), privacy.getIntent().getStringExtra("url"));
        assertTrue(click(settings, R.id.ll_setting_family) instanceof CM1001I01_FamilyManagerList);

        // the hospital chosen from settings shows when settings resume
        Activity select = click(settings, R.id.txt_spp_select_hospital);
        select.findViewById(R.id.btn_m00i02_hospital_b).performClick();
        // A new settings screen built from the same intent must show the choice just saved, with
        // hospital b now read as 乙醫院.
        settings = TestSupport.start(settings.getIntent());
        assertEquals("乙醫院", ((TextView) settings.findViewById(R.id.txt_spp_select_hospital)).getText().toString());

        Switch autoSave = settings.findViewById(R.id.sw_app_setting_autosave);
        // The switch starts checked because "Y" was saved; pressing OK writes the unchecked state
        // back as "N" and closes settings.
        assertTrue(autoSave.isChecked());
        autoSave.setChecked(false);
        settings.findViewById(R.id.btn_app_setting_ok).performClick();
        assertEquals("N", prefs(settings).getString("regAutoSave", ""));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void functionListOpensEntryScreenWithItsJson() throws Exception {
        TestSupport.savePrefs("A", "Y");
        Activity list = click(TestSupport.launch(), R.id.btn_mainmenu_operation);
        ListView entries = list.findViewById(R.id.lst_reg_function_list);
        // For hospital A the operation list has four rows, and its adapter yields each row's
        // display text.
        assertEquals(4, entries.getAdapter().getCount());
        assertEquals("手術進度查詢", entries.getAdapter().getItem(1));

        // The entry intent is inspected rather than followed. It names its screen by class name,
        // passes the entry's own JSON object in "json" and its display text as "title", and
        // carries "nowHosp" along.
        shadowOf(entries).performItemClick(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("tw.com.valrolin.ys.regapp.M04_Operation.CM04I03_OPProgressQry", opened.getComponent().getClassName());
        assertEquals("手術進度查詢", new JSONObject(opened.getStringExtra("json")).getString("display"));
        assertEquals("手術進度查詢", opened.getStringExtra("title"));
        assertTrue(opened.getExtras().containsKey("nowHosp"));
    }

    @Test
    public void pageEntriesLoadInAppExceptDocumentsWhichOpenInBrowser() {
        TestSupport.savePrefs("A", "Y");
        Activity about = click(TestSupport.launch(), R.id.btn_mainmenu_about);

        // Row 0 must open the in-app page titled with the entry text, with its WebView loading
        // that entry's URL.
        Activity page = tapEntry(about, 0);
        assertEquals("醫院簡介", title(page));
        assertEquals("https://www.hospital-a.example/about.html",
                shadowOf((WebView) page.findViewById(R.id.webview_common)).getLastLoadedUrl());

        // Row 2 points at a .pdf document, which must leave the app as an ACTION_VIEW intent
        // rather than open an app screen.
        shadowOf((ListView) about.findViewById(R.id.lst_reg_function_list)).performItemClick(2);
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.hospital-a.example/guide.pdf", browser.getDataString());
    }

    @Test
    public void inAppPageDoesNotLoadDocuments() {
        TestSupport.savePrefs("A", "Y");
        Activity about = click(TestSupport.launch(), R.id.btn_mainmenu_about);
        // The intent is built by hand, copying the about list's extras, to give the page a .DOCX
        // URL whose extension is upper case.
        Intent page = new Intent(about, CRegWebView.class).putExtras(about.getIntent().getExtras())
                .putExtra("title", "就醫須知").putExtra("url", "https://www.hospital-a.example/guide.DOCX");
        Activity web = TestSupport.start(page);
        // No URL may reach the WebView for such a document, even with the extension in upper case.
        assertNull(shadowOf((WebView) web.findViewById(R.id.webview_common)).getLastLoadedUrl());
    }
}
