/*
 * Shows the operation records handed over by the query screen, with each row giving the location,
 * operation date and description. onCreate reads nowHosp, the record list and the patient input
 * from the intent before it builds the toolbar and the list. It then passes that patient input and
 * a new CWS11_PatQry to the inherited checkFamily.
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
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS46_Operations;
import tw.org.calneria.phonereg.R;

public class CM04I02_OperationList extends CRegBase {
    /**
     * Comes from the alOperations extra and backs every adapter call. A null value would already
     * throw in getBundleData, where its size is logged.
     */
    private ArrayList<CWS46_Operations> alOperations;
    private CPatInfoInput myPatInfoInput;//查詢資訊類別物件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i02_activity_operation_list);
        getBundleData();
        initToolBar();
        initUI();
        CWS11_PatQry cPatQry = new CWS11_PatQry();
        checkFamily(myPatInfoInput, cPatQry);
    }
    private void initUI(){
                ListView lstOperations = (ListView) findViewById(R.id.lst_m04i02_operation_list);
        lstOperations.setAdapter(new MyOpeerationListerAdapter(this));
    }

    private void getBundleData() {
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        //取得傳來的醫院及手術資料
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        alOperations = (ArrayList<CWS46_Operations>) bundle.getSerializable("alOperations");
        myPatInfoInput = (CPatInfoInput) bundle.getSerializable("myPatInfoInput");
        Log.d("alOperations Count", String.valueOf(alOperations.size()));
    }

    //漢堡選單
    private void initToolBar(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        // Reuses the query screen's title string, so both screens show the same title.
        getSupportActionBar().setTitle(getString(R.string.m04i01_title_operation_query));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private class MyOpeerationListerAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyOpeerationListerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The row count is the list size, so an empty result gives an empty list.
         */
        public int getCount() {
            return alOperations.size();
        }

        /**
         * getView reads alOperations directly by position, so it does not depend on getItem or
         * getItemId.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the recycled row whenever the ListView passes one and rebinds only the three text
         * fields. Every field must therefore be set on each call, or a row can show another
         * entry's text.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            View v = view;
            final CWS46_Operations operations;

            if (v == null) {
                v = mInflater.inflate(R.layout.m04i02_row_operations, null);
            }
            operations = alOperations.get(position);
            TextView txtLoc = (TextView) v.findViewById(R.id.txt_m04i02_row_loc);
            txtLoc.setText(operations.Loc);
            TextView txtOperdat = (TextView) v.findViewById(R.id.txt_m04i02_row_operdat);
            txtOperdat.setText(operations.Operdat);
            TextView txtXdesc = (TextView) v.findViewById(R.id.txt_m04i02_row_xdesc);
            txtXdesc.setText(operations.Xdesc);
            return v;
        }
    }

}
