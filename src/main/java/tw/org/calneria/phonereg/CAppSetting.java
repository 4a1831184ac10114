/*
 * Shows app settings for the current hospital. On create it reads nowHosp and the toolbar title
 * from the launch extras and shows the saved auto-save choice and the version name. On every
 * resume it reloads the hospital list, looks up the saved "hospitalID" in the USERDATA
 * preferences, and shows the matching hospital's name in the select-hospital row. The OK button
 * stores only the auto-save choice, as "Y" or "N", and then closes the screen.
 */
package tw.org.calneria.phonereg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M00_FirstTimeRun.CM00I02_Select_Hospital;
import tw.com.valrolin.ys.regapp.M1001_Family.CM1001I01_FamilyManagerList;

public class CAppSetting
        extends CRegBase {
    //INSTANCE

    //control
    private CHospital[] aryHospitals = null;
    private String title;

    /**
     * Loaded in onCreate and reloaded on each resume by getHospital.
     */
    private CHospital[] myHospitals = null;

    //OVERRIDE
    //ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //FORMATING ACTIVITY
        setContentView(R.layout.app_activity_settings);

        //GET MY CUSTOMER HOSPITALS
        myHospitals = CHospital.getHospitalFromJsonFile();

        //GET BUNDLE DATA
        getBundleData();

        //INIT TOOL BAR
        initToolBar();

        //INIT UI
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getHospital();
    }

    /**
     * If the saved id matches no hospital, nowHosp stays as it was, for example the hospital
     * received in the launch extras, and that hospital's name is shown.
     */
    private void getHospital() {
        myHospitals = CHospital.getHospitalFromJsonFile();
        SharedPreferences settings = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        String defaultHosp = settings.getString("hospitalID", "");
        Log.d("defaultHosp", defaultHosp);
        for (int i = 0; i < myHospitals.length; i++) {
            CHospital hosp = myHospitals[i];
            if (hosp.hospitalID.equals(defaultHosp)) {
                nowHosp = hosp;
                break;
            }
        }
        ((TextView) findViewById(R.id.txt_spp_select_hospital)).setText(nowHosp.hospitalName);

    }

    //GET BUNDLE DATA
    private void getBundleData() {
        Bundle bundle = getIntent().getExtras();

        // This expects a "nowHosp" extra, which CAppMainMenu.goSetting supplies along with
        // "title".
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");

        Log.d("nowHosp", nowHosp.hospitalName);

        title = bundle.getString("title");
    }

    //INIT TOOL BAR
    private void initToolBar() {
        // Logs the name of the anonymous class, which ends in "$" and a number, joined to the
        // enclosing method's name, "initToolBar".
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //INIT SETTING UI
    private void initUI() {
        SharedPreferences settings = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        // The default "Y" means the switch starts on when nothing has been saved yet.
        String str_regAutoSave = settings.getString("regAutoSave", "Y");
        String str_regAutoAlarm = settings.getString("regAutoAlarm", "Y");

        //auto save switch
        Switch sw_autoSaveReg = findViewById(R.id.sw_app_setting_autosave);
        sw_autoSaveReg.setChecked(str_regAutoSave.equals("Y"));


        findViewById(R.id.ll_setting_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView(getString(R.string.common_privacy), getString(R.string.url_privacy));
            }
        });
        findViewById(R.id.ll_setting_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goM1001I01FamilyManager();
            }
        });

        findViewById(R.id.btn_app_setting_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok_clicked();
            }
        });

        TextView tvVersion = (TextView) findViewById(R.id.txt_spp_setting_version);
        // The version text is the VERSION_NAME constant from BuildConfig.
        tvVersion.setText(BuildConfig.VERSION_NAME);

        findViewById(R.id.txt_spp_select_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectHospital();
            }
        });

    }

    private void goSelectHospital() {
        Intent intent = new Intent(this, CM00I02_Select_Hospital.class);
        startActivity(intent);

    }

    private void goM1001I01FamilyManager() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);

        Intent intent = new Intent(this, CM1001I01_FamilyManagerList.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    //ON OK CLICKED
    private void ok_clicked() {
        SharedPreferences settings = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Switch sw_autoSaveReg = findViewById(R.id.sw_app_setting_autosave);
        boolean isChecked = sw_autoSaveReg.isChecked();
        String regAutoSave = isChecked ? "Y" : "N";
        editor.putString("regAutoSave", regAutoSave);

        // commit writes synchronously, so the value is stored before finish closes the screen.
        editor.commit();

        finish();
    }

}
