/*
 * Lists the operation progress entries received from the progress query screen, one row per entry
 * showing its Cnm and Ptflow values. onCreate reads nowHosp, the entries and the patient input
 * from the intent extras, sets a fixed toolbar title and attaches the adapter. It then passes the
 * patient input with a new CWS11_PatQry to the inherited checkFamily.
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
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS45_OPProgress;
import tw.org.calneria.phonereg.R;

public class CM04I04_OPProgressList extends CRegBase {
    /**
     * Read from the al_OPProgress extra and indexed directly by the adapter. Its size is logged on
     * load, so the extra has to be present.
     */
    private ArrayList<CWS45_OPProgress> al_OPProgress;
    private CPatInfoInput myPatInfoInput;//查詢資訊類別物件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i04_activity_op_progress);
        getBundleData();
        initToolBar();
        initUI();
        CWS11_PatQry cPatQry = new CWS11_PatQry();
        checkFamily(myPatInfoInput, cPatQry);
    }

    private void initUI(){
        ListView lstOPProgress = (ListView) findViewById(R.id.lst_m04i04_op_progress_list);
        lstOPProgress.setAdapter(new MyOpProgressAdapter(this));
    }

    private void getBundleData() {
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        //取得傳來的醫院及手術進度資料
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        al_OPProgress = (ArrayList<CWS45_OPProgress>) bundle.getSerializable("al_OPProgress");
        myPatInfoInput = (CPatInfoInput) bundle.getSerializable("myPatInfoInput");
        Log.d("al_OPProgress Count", String.valueOf(al_OPProgress.size()));
    }

    //漢堡選單
    private void initToolBar(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        // Uses a string resource, unlike the query screen, whose title comes from its json extra.
        getSupportActionBar().setTitle(getString(R.string.m04i04_title_operation_progress));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private class MyOpProgressAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyOpProgressAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The row count is the entry count, so an empty list shows no rows.
         */
        public int getCount() {
            return al_OPProgress.size();
        }

        /**
         * getView reads al_OPProgress by position, so it does not depend on getItem or getItemId.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            // Inflates a new row for every position, without using the passed-in view, and then
            // fills both text fields from the entry at that position.
            View v = mInflater.inflate(R.layout.m04i04_row_op_progress, null);
            final CWS45_OPProgress op;

            op = al_OPProgress.get(position);
            TextView txtCnm = (TextView) v.findViewById(R.id.txt_m04i04_row_cnm);
            txtCnm.setText(op.Cnm);
            TextView txtPtflow = (TextView) v.findViewById(R.id.txt_m04i04_row_ptflow);
            txtPtflow.setText(op.Ptflow);
            return v;
        }
    }
}
