/*
 * Shows the two hospital buttons as a standalone screen. Tapping one picks entry 0 or 1 of the
 * hospital list loaded in onCreate, saves its hospitalID to the USERDATA preferences and closes
 * the screen at once. Unlike the first-run pager, it has no confirm step and does not write
 * regAutoSave.
 */
package tw.com.valrolin.ys.regapp.M00_FirstTimeRun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.org.calneria.phonereg.R;

public class CM00I02_Select_Hospital extends CRegBase {
    private CHospital[] myHospitals = null;
    private CHospital mySelectHospital;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m00i02_select_hospital);

        initToolBar();

        initUI();

        myHospitals = CHospital.getHospitalFromJsonFile();
	
   }


    private void initUI() {
        mySelectHospital = null;
        ImageButton btnHospA = (ImageButton) findViewById(R.id.btn_m00i02_hospital_a);
        ImageButton btnHospB = (ImageButton) findViewById(R.id.btn_m00i02_hospital_b);

        btnHospA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySelectHospital = myHospitals[0];
                save_exit();
            }
        });

        btnHospB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySelectHospital = myHospitals[1];
                save_exit();
            }
        });

    }

    /**
     * Called only from the button listeners after mySelectHospital is set, so it is non-null here;
     * commit stores the ID synchronously before finish returns to the previous screen.
     */
    private void save_exit() {
        SharedPreferences preferences = getSharedPreferences("USERDATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hospitalID", mySelectHospital.hospitalID);
        editor.commit();

        finish();

    }

    private void initToolBar() {
        getSupportActionBar().setTitle(getString(R.string.common_hospital_select));
        // //增加返回鍵功能
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
   
}
