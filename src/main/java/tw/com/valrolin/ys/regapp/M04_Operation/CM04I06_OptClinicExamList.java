/*
 * Shows the clinic exam records passed from the query screen as a list, one row per record.
 * getBundleData must run first, because the adapter's getCount and getView read alExam directly.
 * After the list is set, the patient input restored from the bundle is passed to checkFamily
 * together with a new CWS11_PatQry.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS73_OptClinicExam;
import tw.org.calneria.phonereg.R;

public class CM04I06_OptClinicExamList extends CRegBase {

    private ArrayList<CWS73_OptClinicExam> alExam; //用來存放 WS 回傳的檢驗資料
    private CPatInfoInput myPatInfoInput;//用來存放傳入之病人資料

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i06_activity_opt_climic_exam_list);
        getBundleData();
        initToolBar();
        initUI();

        CWS11_PatQry mWs = new CWS11_PatQry();
        checkFamily(myPatInfoInput,mWs);
    }

    //region 設定畫面
    private void initUI() {
        ListView lst_m04i06_opt_clinic_exam_list = (ListView)findViewById(R.id.lst_m04i06_opt_clinic_exam_list);
        // The adapter reads the alExam field itself rather than a copy, so the field must already
        // be filled when the list first draws.
        lst_m04i06_opt_clinic_exam_list.setAdapter(new CM04I06_OptClinicExamList.myOptClinicExamAdapter(this));
    }
    //endregion

    private class myOptClinicExamAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public myOptClinicExamAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The row count comes straight from the bundled list; an empty list gives an empty
            // ListView.
            return alExam.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the passed-in view, so no row keeps text
            // from an earlier position.
            View myContentView = mInflater.inflate(R.layout.m04i06_row_opt_clinic_exam, null);
            final CWS73_OptClinicExam myExam = alExam.get(i);

            TextView txtSimpleMedicalInstitutionsName = (TextView) myContentView.findViewById(R.id.txt_m04i06_row_simple_medical_institutions_name);
            txtSimpleMedicalInstitutionsName.setText(myExam.SimpleMedicalInstitutionsName);

            TextView txtExamineDate = (TextView) myContentView.findViewById(R.id.txt_m04i06_row_examine_date);
            // The raw exam date goes through CCommonAPI.dateFormat with the yyyy/MM/dd pattern for
            // display.
            txtExamineDate.setText(CCommonAPI.dateFormat(myExam.ExamineDate,"yyyy/MM/dd",99));

            TextView txtExamineTime = (TextView) myContentView.findViewById(R.id.txt_m04i06_row_examine_time);
            // The time arrives as HHmm and is shown as HH:mm, so 0930 becomes 09:30.
            txtExamineTime.setText(CCommonAPI.timeFormat(myExam.ExamineTime,"HHmm","HH:mm"));

            TextView txtDepartmentName = (TextView) myContentView.findViewById(R.id.txt_m04i06_row_department_name);
            txtDepartmentName.setText(myExam.DepartmentName);

            return myContentView;
        }
    }

    //region 接收資料
    private void getBundleData() {
        Log.d("--Start--",new Object() {}.getClass().getName() + "." +new Object() {}.getClass().getEnclosingMethod().getName());
        Bundle myBundle = this.getIntent().getExtras();
        nowHosp = (CHospital) myBundle.getSerializable("nowHosp");
        // The cast relies on the query screen having stored an ArrayList of CWS73_OptClinicExam
        // under the "alExam" key.
        alExam = (ArrayList<CWS73_OptClinicExam>) myBundle.getSerializable("alExam");
        myPatInfoInput = (CPatInfoInput) myBundle.getSerializable("myPatInfoInput");
        Log.d("al_OPProgress Count",String.valueOf(alExam.size()));
    }
    //endregion

    //region 設定 ToolBar
    private void initToolBar() {
        Log.d("--Start--",new Object() {}.getClass().getName() + "." +new Object() {}.getClass().getEnclosingMethod().getName());
        //region 設定 Action Bar
        //Action Bar 只有 title 與 back
        getSupportActionBar().setTitle(getString(R.string.m04i06_title_opt_clinic_exam));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //endregion
    }
    //endregion
}
