/*
 * Shows the result of a patient's appointment query as a list and opens the detail screen for a
 * tapped row. onCreate reads the hospital, patient record, patient input and an initial list from
 * the intent extras, then sets up the toolbar and row click handling. onResume queries the list
 * again on a worker thread. A Handler on the UI thread then either shows the error and goes back,
 * or replaces myRegList and rebuilds the header and adapter. The adapter and the click handler
 * both index the same myRegList field, so a tapped position always matches the row shown.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.BaseClass.CRemind;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS07_RegQry;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.org.calneria.phonereg.R;

// 掛號預約查詢結果列表
public class CM03I07_RegList extends CRegBase {

    /**
     * Starts as the list passed in the extras and is replaced on each successful query. Until the
     * first query returns, no adapter is set, so this initial list is only used for logging its
     * size.
     */
    private ArrayList<CRegInfo> myRegList;
    private CWS11_PatQry myPatInfo;
    private CPatInfoInput myPatInfoInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i07_activity_reglist);
        getBundleData();
        initToolBar();
        initUI();
        checkFamily(myPatInfoInput, myPatInfo);
    }

    /**
     * Runs after onCreate and again whenever the activity comes back to the foreground, so the
     * list is fetched again each time. It relies on myPatInfoInput and myPatInfo already being set
     * by getBundleData.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // 取所有掛號資料
        qryRegList(myPatInfoInput.idType,
                   myPatInfoInput.idNumber,
                   myPatInfoInput.birthday,
                   myPatInfo.isFirst);
    }

    // 初始化ToolBar
    private void initToolBar()
    {
        // The anonymous Object subclass gives its generated class name and the enclosing method
        // name, so each log line names the method that wrote it.
        Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i06_title_reg_qry));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // 取得Bundle資料
    private void getBundleData()
    {
        Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        Bundle myBundle = getIntent().getExtras();
        nowHosp = (CHospital) myBundle.getSerializable("nowHosp");
        // The cast is unchecked: the extra must have been stored as an ArrayList of CRegInfo.
        myRegList = (ArrayList<CRegInfo>) myBundle.getSerializable("myRegList");
        myPatInfo = (CWS11_PatQry)myBundle.getSerializable("myPatInfo");
        myPatInfoInput = (CPatInfoInput)myBundle.getSerializable("myPatInfoInput");
        Log.d("myRegListSize", String.valueOf(myRegList.size()));
    }

    // 初始設定畫面
    private void initUI()
    {
        ListView lstRegList = (ListView) findViewById(R.id.lst_m03i07_reg_list);
        // The listener is attached before any adapter exists. Its position argument indexes
        // myRegList directly, not getItem, which returns null.
        lstRegList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                goM03I08RegDetail(position);
            }
        });
    }

    // 設定表單資料
    private void bindListView()
    {
        // 病歷資訊
        TextView txtPatInfo = (TextView)findViewById(R.id.txt_m03i07_pat_info);
        // Each placeholder in the string resource is replaced literally. For example, with three
        // appointments, %reg_count% becomes "3".
        String myOutStr = getString(R.string.m03_user_reg_query_count);
        myOutStr = myOutStr.replace("%pat_name%", myPatInfo.name);
        myOutStr = myOutStr.replace("%reg_count%", String.valueOf(myRegList.size()));
        txtPatInfo.setText(myOutStr);
        // 挂号列表
        ListView lstRegList = (ListView) findViewById(R.id.lst_m03i07_reg_list);
        // A new adapter is created on every reload, so the ListView redraws from the current
        // myRegList.
        lstRegList.setAdapter(new MyRegListAdapter(this));
    }

    // 點選列表前往挂号明細
    private void goM03I08RegDetail(int iIDX)
    {
        // 前往掛號明細
        Bundle myBundle = new Bundle();
        myBundle.putSerializable("nowHosp",nowHosp);
        myBundle.putSerializable("myPatInfo", myPatInfo);
        // Only the tapped appointment is passed on, together with the same hospital and patient
        // objects this screen received.
        myBundle.putSerializable("myRegInfo", myRegList.get(iIDX));
        myBundle.putSerializable("myPatInfoInput", myPatInfoInput);
        Intent i = new Intent();
        i.putExtras(myBundle);
        i.setClass(this,CM03I08_RegDetail.class);
        startActivity(i);
    }

    // 查詢挂号預約列表
    private void qryRegList(final String strIDType, final String strIDNO, final String strBirthday, final String isFirst)
    {
        final CWS07_RegQry myWebServices = new CWS07_RegQry();
        showProgressDialog(getString(R.string.loading));
        // A Handler built without a Looper binds to the calling thread's looper. qryRegList runs
        // from onResume, so handleMessage runs on the UI thread and can touch views.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                // 錯誤訊息
                if(!myWebServices.strErrorID.equals(""))
                {
                    showMessageAndBack("",myWebServices.strErrMsg);
                    return;
                }
                // 設定資料
                myRegList = (ArrayList<CRegInfo>) msg.obj;
                bindListView();
            }
        };
        Thread t = new Thread()
        {
            public void run()
            {
                // The new list travels in the message. The shown adapter reads the myRegList field
                // directly, so the handler replaces it on the UI thread just before a new adapter.
                handler.sendMessage(handler.obtainMessage(0, myWebServices.getWS07RegInfo(nowHosp.hospitalID, strIDType, strIDNO, strBirthday, isFirst)));
            }
        };
        // The progress dialog is shown before the thread starts and is hidden first thing in
        // handleMessage, on both success and error.
        t.start();
    }

    // listView adapter
    private class MyRegListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyRegListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        // 回傳預約掛號資料筆數
        public int getCount() {
            // The count is read from the field on each call, so it follows the list that
            // bindListView last installed.
            return myRegList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        // 設定畫面資料
        public View getView(final int iIndex, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                // A row layout is inflated only when there is no recycled view to reuse. Every
                // text field below is set on each call, so values from a recycled row never
                // remain.
                convertView = mInflater.inflate(R.layout.m03i07_row_reg_item, null);
            }
            // 設定目前醫院預約資料
            CRegInfo myRegInfo = myRegList.get(iIndex);
            // 設定目前醫院提醒資訊
            ArrayList<CRemind> myRemindList = CRemind.getDBRemindbyRegCode(myRegInfo.regCode);

            TextView txtHospitalName = (TextView)convertView.findViewById(R.id.txt_m03i07_row_hospital_name);        // 醫院名稱
            TextView txtRegData = (TextView)convertView.findViewById(R.id.txt_m03i07_row_opt_date_noon);               // 看診日期時段
            TextView txtDeptDoctor = (TextView)convertView.findViewById(R.id.txt_m03i07_row_dept_doctor);           // 科別醫師資訊
            TextView txtRegNumber = (TextView)convertView.findViewById(R.id.txt_m03i07_row_call_number);            // 叫號號碼

            // 醫院名稱
            txtHospitalName.setText(myRegInfo.hospitalName);
            // 看診日期時段
            txtRegData.setText(CCommonAPI.dateFormat(myRegInfo.opdDate,"yyyy/MM/dd", 2) + " " +CCommonAPI.getOptTimeName(myRegInfo.opdTimeID));
            // 科別醫師資訊
            txtDeptDoctor.setText(myRegInfo.deptName + " " + myRegInfo.doctorName);
            // 診次
            txtRegNumber.setText(myRegInfo.regNumber);
            if(myRemindList.size()>0)
            {
                // 圖示
            }
            // The returned view is the recycled or newly inflated row, now filled with this
            // position's data.
            return convertView;
        }
    }
}
