/*
 * Shows the main menu and routes each button to another screen. On create, the hospital list is
 * loaded from JSON into an instance array and into a public static copy. On every resume, the
 * current hospital (nowHosp) is chosen, either from a one-time "nowHosp" intent extra or from the
 * "hospitalID" saved in the USERDATA preferences, and the banner is set to match. Every launched
 * screen except hospital selection receives nowHosp and the button's text as "title". The three
 * function-list screens also get a raw JSON function list, and for some of them hospital "C" gets
 * its own list.
 */
package tw.org.calneria.phonereg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.CReg_FunctionList;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I02_Select_Hospital;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.CM05I01_PrescriptionsQry;

public class CAppMainMenu
        extends CRegBase
        implements View.OnClickListener {
    //INSTANCE

    public static CHospital[] m_aryHospitals = null;
    /**
     * Filled in onCreate, which runs before the first onResume scans it in getHospital.
     */
    private CHospital[] aryHospitals = null;

    //OVERRIDE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initUI looks up the buttons by id.
        setContentView(R.layout.app_mainmenu);

        //LOAD HOSPITAL LIST
        getBundleData();

        //INIT TOOL BAR
        initToolBar();

        //INIT UI
        initUI();
    }

    /**
     * Ids "A" and "C" each get their own banner drawable. Any other id leaves the image view
     * unchanged.
     */
    private void loadBanner() {
        getHospital(); //READ INTENT OR PREFERENCE FOR HOSPITAL ID
        ImageView imgHospitalBanner = findViewById(R.id.img_hospital_banner); //hospital banner

        if (nowHosp.hospitalID.equals("A")) //hospital banner
            imgHospitalBanner.setImageResource(R.drawable.menu_banner_a);
        else if (nowHosp.hospitalID.equals("C")) {
            imgHospitalBanner.setImageResource(R.drawable.menu_banner_b);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only on create. A hospitalID saved to preferences while
        // another screen was open therefore changes nowHosp and the banner when the menu comes
        // back.
        loadBanner();
    }

    //LOAD HOSPITALS FROM JSON FILE
    private void getBundleData() {
        // Both fields end up pointing to the same array.
        m_aryHospitals = aryHospitals = CHospital.getHospitalFromJsonFile();
    }

    private void getHospital() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A hospital passed in the intent is used once, on the first load; later resumes read the
        // saved preference. CAppSplash passes only "hospitalID", so from there the preference is used.
        if (bundle.containsKey("nowHosp")) {
            nowHosp = (CHospital) bundle.getSerializable("nowHosp");
            bundle.remove("nowHosp");
            intent.replaceExtras(bundle); // an empty bundle, not none, so later resumes can read it
        } else {
            SharedPreferences settings = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
            // This falls back to "" when no hospital has been saved.
            String defaultHosp = settings.getString("hospitalID", "");
            Log.d("defaultHosp", defaultHosp);
            // A linear scan where the first matching id wins. If nothing matches, nowHosp keeps
            // whatever value it already had.
            for (int i = 0; i < aryHospitals.length; i++) {
                CHospital hosp = aryHospitals[i];
                if (hosp.hospitalID.equals(defaultHosp)) {
                    nowHosp = hosp;
                    break;
                }
            }
        }
    }

    //INIT UI
    private void initUI() {
        //REGISTER BUTTON
        Button btnMainmenuReg = findViewById(R.id.btn_mainmenu_reg);
        // The register and operation buttons share this activity's onClick. The other buttons use
        // their own anonymous listeners.
        btnMainmenuReg.setOnClickListener(this);

        //OPERATION BUTTON
        Button btnMainmenuOperation = findViewById(R.id.btn_mainmenu_operation);
        btnMainmenuOperation.setOnClickListener(this);

        //ABOUT BUTTON
        Button btnMainmenuAbout = findViewById(R.id.btn_mainmenu_about);
        btnMainmenuAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goAboutFunList();
            }
        });

        //HEALTH EXAM FOR WEBSITE LINKAGE
        Button btnMainmenuHealthExam = findViewById(R.id.btn_mainmenu_health_exam);
        btnMainmenuHealthExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The health-exam address comes from a string resource and is passed to the base
                // class's openChrome.
                openChrome(getString(R.string.url_health_exam));
            }
        });
        //SETTING
        Button btnMainmenuSetting = findViewById(R.id.btn_mainmenu_setting);
        btnMainmenuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSetting();
            }
        });

        //OPT CLINIC SERVICES
        Button btnMainmenuOCS = findViewById(R.id.btn_mainmenu_opt_clinic_services);
        btnMainmenuOCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goOptClinicServices();
            }
        });
        //SELECT HOSPITAL
        Button btnSelectHospital = findViewById(R.id.btn_select_hospital);
        btnSelectHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectHospital();
            }
        });
    }

    //region GO SELECT HOSPITAL
    private void goSelectHospital() {
        // The selection screen is started without extras, so it is not given nowHosp.
        Intent intent = new Intent(this, CM00I02_Select_Hospital.class);

        startActivity(intent);
    }

    //endregion

    //region GO SETTING
    private void goSetting() {
        Bundle bundle = new Bundle();
        // CAppSetting reads both "nowHosp" and "title" from these extras when it is created.
        bundle.putSerializable("nowHosp", nowHosp);
        // The title passed on is the button's current label, so the next screen's title follows
        // the layout's text.
        String title = ((Button) findViewById(R.id.btn_mainmenu_setting)).getText().toString();
        bundle.putString("title", title);

        Intent intent = new Intent(this, CAppSetting.class);
        intent.putExtras(bundle);

        Log.d("title", title);

        startActivity(intent);
    }

    //endregion

    //OVERRIDE
    //INIT TOOL BAR //GONE ACTION BAR
    private void initToolBar() {
        getSupportActionBar().hide();
    }

    //ON CLICK
    @Override
    public void onClick(View view) {
        // Only the register and operation ids are handled here. Any other view that routes to this
        // listener does nothing.
        switch (view.getId()) {
            case R.id.btn_mainmenu_reg:
                goRegFunList();
                break;
            case R.id.btn_mainmenu_operation:
                goOperationFunList();
                break;
        }
    }

    //region GO OPT CLINIC SERVICES  醫療服務txn
    private void goOptClinicServices() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
        String title = ((Button) findViewById(R.id.btn_mainmenu_opt_clinic_services)).getText().toString();
        bundle.putString("title", title);

        Intent intent = new Intent(this, CM05I01_PrescriptionsQry.class);
        intent.putExtras(bundle);

        Log.d("title", title);

        startActivity(intent);
    }
    //endregion

    //region GO ABOUT FUNCTION LIST 關於我們
    private void goAboutFunList() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);

        String title = ((Button) findViewById(R.id.btn_mainmenu_about)).getText().toString();

        // The default about list is read first. For hospital "C" it is replaced below by that
        // hospital's own list.
        InputStream ins = getResources().openRawResource(R.raw.funlist_about);
        String jsonFunctions = CCommonAPI.stream2string(ins);
        if (nowHosp.hospitalID.equals("C"))
            jsonFunctions = CCommonAPI.stream2string(getResources().openRawResource(R.raw.funlist_about_hospital_b));

        Log.d("Json", jsonFunctions);

        bundle.putString("title", title);
        bundle.putString("jsonFunctions", jsonFunctions);

        Intent intent = new Intent(this, CReg_FunctionList.class);
        intent.putExtras(bundle);

        Log.d("title", title);

        startActivity(intent);
    }
    //endregion

    //region GO REG FUNCTION LIST  掛號 function
    private void goRegFunList() {
        // Hospital "C" gets funlst_reg_c, and every other id gets funlst_reg.
        InputStream ins = getResources().openRawResource(nowHosp.hospitalID.equals("C") ? R.raw.funlst_reg_c : R.raw.funlst_reg);
        String jsonFunctions = CCommonAPI.stream2string(ins);

        Log.d("Json", jsonFunctions);

        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);

        String title = ((Button) findViewById(R.id.btn_mainmenu_reg)).getText().toString();

        bundle.putString("title", title);
        bundle.putString("jsonFunctions", jsonFunctions);

        Intent intent = new Intent(this, CReg_FunctionList.class);
        intent.putExtras(bundle);

        Log.d("title", title);

        startActivity(intent);
    }
    //endregion

    //region GO OPERATION FUNCTION LIST 手術相關
    private void goOperationFunList() {
        // Unlike the register and about lists, the operation list is the same for every hospital.
        InputStream ins = getResources().openRawResource(R.raw.funlit_operation);
        String jsonFunctions = CCommonAPI.stream2string(ins);

        Log.d("Json", jsonFunctions);

        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);

        String title = ((Button) findViewById(R.id.btn_mainmenu_operation)).getText().toString();

        bundle.putString("title", title);
        bundle.putString("jsonFunctions", jsonFunctions);

        Intent intent = new Intent(this, CReg_FunctionList.class);
        intent.putExtras(bundle);

        Log.d("title", title);

        startActivity(intent);
    }
    //endregion

    //OVERRIDE
    //ON BACK PRESS
    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the same task affinity, so
        // back leaves the app instead of going to earlier screens.
        finishAffinity();
    }

}
