/*
 * Shows a patient's prescriptions in a two-tab list, where tab 0 lists reservations already made
 * and tab 1 lists prescriptions that can still be reserved. The patient, hospital and both lists
 * arrive in the launching intent's extras, and bindListView picks the visible tabs and the adapter
 * from the sizes of allReserved and allPrescription. A row's reserve button runs doReserveOpd. Its
 * confirmation dialog's OK button calls getPrescriptionsReserved, which on success calls
 * getPrescriptions, whose handler rebinds the list. Each web call runs on a new Thread and hands
 * control back to a main-thread Handler that hides the progress dialog and stops if strErrorID is
 * non-empty.
 */
package tw.com.valrolin.ys.regapp.M05_OptClinicServices;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS70_PrescriptionsReserved;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS71_PrescriptionList;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS72_ReserveOpd;
import tw.org.calneria.phonereg.R;

/**
 * nowHosp, app_mAlertDialog and the progress, error and family helpers are not declared here, so
 * they are inherited from CRegBase.
 */
public class CM05I02_PrescriptionList extends CRegBase {

    private CWS11_PatQry myPatInfo;
    private CPatInfoInput myPatInfoInput;
    /**
     * Backs tab 0 and MyReserveAdapter; it is replaced by the worker thread in
     * getPrescriptionsReserved.
     */
    private ArrayList<CWS70_PrescriptionsReserved> allReserved;
    /**
     * Backs tab 1 and MyCanReserveAdapter; it is replaced with msg.obj in the getPrescriptions
     * handler.
     */
    private ArrayList<CWS71_PrescriptionList> allPrescription;
    /**
     * Set by the doReserveOpd worker thread and read by its handler, which uses getdgno to choose
     * the dialog text.
     */
    private CWS72_ReserveOpd myReserveOpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m05i02_activity_prescriotions_list);
        // Must run before initUI, because bindListView and the name label read the lists and
        // myPatInfo that this call fills.
        getBundleData();
        initToolBar();
        initUI();
    }

    private void initUI() {
        //加入頁面改變事件
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_m05i02_qry_type);
        // Only a change of tab rebuilds the adapter; reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                bindListView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        //設定資料源
        bindListView();

        //顯示病患名稱
        TextView txt_pat_name = (TextView) findViewById(R.id.txt_m05i02_pat_name);
        // The label shows the queried patient record (myPatInfo), while reservations use the
        // typed-in identity in myPatInfoInput.
        txt_pat_name.setText(getString(R.string.common_name) + " : " + myPatInfo.name);
        //非可預約時間
        String hhmm = CCommonAPI.date2str(new Date(), "HHmm");
        // The current time is parsed as an HHmm integer, so "0915" becomes 915 and hides the
        // notice, while "1345" becomes 1345 and shows it. The bounds are inclusive, from 730 to
        // 1300.
        if (Integer.valueOf(hhmm) >= 730 && Integer.valueOf(hhmm) <= 1300)
            findViewById(R.id.txt_m05i02_not_services).setVisibility(View.GONE);
        else findViewById(R.id.txt_m05i02_not_services).setVisibility(View.VISIBLE);
        //判斷是否有顯示全家按鈕
        checkFamily(myPatInfoInput, myPatInfo);
    }

    private void initToolBar() {
        // Each anonymous Object reports its own generated class name, and getEnclosingMethod
        // yields "initToolBar", so the log line names the running method.
        Log.d("--Start--", new Object() {
            // 取得現在執行的 class 和 method 名稱
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m05i02_title_prescription));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getBundleData() {
        Log.d("--Start--", new Object() {
            // 取得現在執行的 class 和 method 名稱
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // 接收上層物件
        Bundle bundle = getIntent().getExtras();
        // nowHosp supplies hospitalID to all three web calls, so it must be present in the extras.
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        // The casts rely on the caller storing each list under exactly these keys as a
        // Serializable ArrayList.
        allReserved = (ArrayList<CWS70_PrescriptionsReserved>) bundle.getSerializable("allReserved");
        allPrescription = (ArrayList<CWS71_PrescriptionList>) bundle.getSerializable("allPrescription");
        myPatInfo = (CWS11_PatQry) bundle.getSerializable("myPatInfo");
        myPatInfoInput = (CPatInfoInput) bundle.getSerializable("myPatInfoInput");
    }

    /**
     * Both tabs are made visible first, so that a tab hidden on an earlier call can return once
     * its list has data.
     */
    private void bindListView() {
        ListView lst_data = (ListView) findViewById(R.id.lst_m05i02_datas);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_m05i02_qry_type);
        ((View) tabLayout.getTabAt(0).view).setVisibility(View.VISIBLE);
        ((View) tabLayout.getTabAt(1).view).setVisibility(View.VISIBLE);
        //判斷雙Table
        if (allPrescription.size() == 0) {
            ((View) tabLayout.getTabAt(1).view).setVisibility(View.GONE);
            // Example: allPrescription is empty, allReserved holds 2 items and tab 1 is selected.
            // Tab 1 is hidden, and select() on tab 0 fires onTabSelected, which re-enters this
            // method with position 0 before the switch below runs.
            if (allReserved.size() > 0 && tabLayout.getSelectedTabPosition() != 0)
                tabLayout.getTabAt(0).select();
        }
        // If both lists are empty, both tabs are hidden and the selected tab's adapter shows zero
        // rows.
        if (allReserved.size() == 0) {
            ((View) tabLayout.getTabAt(0).view).setVisibility(View.GONE);
            if (allPrescription.size() > 0 && tabLayout.getSelectedTabPosition() != 1)
                tabLayout.getTabAt(1).select();
        }

        //設定資料源
        switch (tabLayout.getSelectedTabPosition()) {
            case 0: //已預約
                // A fresh adapter is created on every bind, so each row reads the current list
                // field.
                lst_data.setAdapter(new MyReserveAdapter(this));
                break;
            case 1: //可預約
                lst_data.setAdapter(new MyCanReserveAdapter(this));
                break;
        }
    }

    /**
     * Refreshes the reserved list, then chains into getPrescriptions with the same identity, so
     * both tabs reload after a reservation.
     */
    private void getPrescriptionsReserved(final String strIDType, final String strIDNO, final String strBirthday) {
        //1.建立物件
        final CWS70_PrescriptionsReserved myWebServices = new CWS70_PrescriptionsReserved();
        //2.顯示讀取
        showProgressDialog(getString(R.string.loading));
        //3.更新UI物件
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //隱藏讀取
                hideProgressDialog();
                //判斷是否有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    // On error the chain stops, so allPrescription and the displayed list are left
                    // as they were.
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }
                //取得可預約清單
                getPrescriptions(strIDType, strIDNO, strBirthday);
            }
        };

        //4.建立連線物件
        new Thread() {
            public void run() {
                //呼叫*********************，把回傳值塞到本地變數裡面***********************************
                allReserved = myWebServices.getWS70PrescriptionsReserved(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Unlike the reserved call, the result here travels in the Message object and is assigned on
     * the main thread.
     */
    private void getPrescriptions(final String strIDType, final String strIDNO, final String strBirthday) {
        //1.建立物件
        final CWS71_PrescriptionList myWebServices = new CWS71_PrescriptionList();
        //2.顯示讀取
        showProgressDialog(getString(R.string.loading));
        //3.更新UI物件
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //隱藏讀取
                hideProgressDialog();
                //判斷是否有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }
                //顯示結果
                allPrescription = (ArrayList<CWS71_PrescriptionList>) msg.obj;
                // Rebinding after both lists have been refreshed lets tabs hide or reappear
                // according to the new sizes.
                bindListView();
            }
        };
        //4.建立連線物件
        new Thread() {
            // obtainMessage(0, result) puts the returned list into msg.obj for the handler to
            // cast.
            public void run() {
                //呼叫*********************，把回傳值塞到本地變數裡面***********************************
                handler.sendMessage(handler.obtainMessage(0, myWebServices.getWS71Prescriptions(nowHosp.hospitalID, strIDType, strIDNO, strBirthday)));
            }
        }.start();
    }

    /**
     * opdno is the patOpdno of the row whose reserve button was pressed.
     */
    private void doReserveOpd(final String strIDType, final String strIDNO, final String strBirthday, final String opdno) {
        //1.建立物件
        final CWS72_ReserveOpd myWebServices = new CWS72_ReserveOpd();
        //2.顯示讀取
        showProgressDialog(getString(R.string.loading));
        //3.更新UI物件
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //隱藏讀取
                hideProgressDialog();
                //判斷是否有錯誤，顯示錯誤訊號
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }
                //正確回傳訊息
                AlertDialog.Builder builder = new AlertDialog.Builder(CM05I02_PrescriptionList.this);
                //判斷是否有回傳號碼
                String strMsg = getString(R.string.m05_reserve_error);
                // An empty getdgno keeps the m05_reserve_error text. Otherwise the %patOpdno%
                // placeholder in the success text is replaced with the returned number.
                if (!myReserveOpd.getdgno.equals(""))
                    strMsg = getString(R.string.m05_reserve_ok_desc).replace("%patOpdno%", myReserveOpd.getdgno);
                builder.setMessage(strMsg);
                builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        app_mAlertDialog = null;
                        // Reloading starts only after the user acknowledges the result, so the
                        // dialog is never covered by the progress indicator.
                        getPrescriptionsReserved(strIDType, strIDNO, strBirthday);
                    }
                });
                // Since the dialog cannot be cancelled, the OK button is the only way out, and
                // that guarantees the reload.
                builder.setCancelable(false);
                // The dialog is kept in app_mAlertDialog, and the OK handler resets it to null
                // after dismissing.
                app_mAlertDialog = builder.create();
                app_mAlertDialog.show();
            }
        };
        //4.建立連線物件
        new Thread() {
            public void run() {
                //呼叫*********************，把回傳值塞到本地變數裡面***********************************
                myReserveOpd = myWebServices.doWS72ReserveOpd(nowHosp.hospitalID, strIDNO, strIDType, strBirthday, opdno);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    //已經預約的資料
    private class MyReserveAdapter extends BaseAdapter {

        /**
         * Created once from the activity context and reused for every row inflation.
         */
        private LayoutInflater mInflater;

        public MyReserveAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is read live from the field, so it reflects whatever list the last refresh
            // stored.
            return allReserved.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and both text views are always overwritten below, so
            // no stale text remains.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.m05i02_row_reserved, null);
            // Rows are indexed directly into allReserved; getItem and getItemId are not consulted
            // here.
            CWS70_PrescriptionsReserved myData = allReserved.get(position);
            ((TextView) convertView.findViewById(R.id.txt_m05i02_row_dpt_cnm)).setText(myData.dptCnm);
            ((TextView) convertView.findViewById(R.id.txt_m05i02_row_get_dgno)).setText(myData.getDgno);
            return convertView;
        }
    }

    //可預約的資料
    private class MyCanReserveAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyCanReserveAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows allPrescription, which the getPrescriptions handler replaces
            // before rebinding.
            return allPrescription.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.m05i02_row_perscriptions, null);
            // Final so the click listener below can capture this row's patOpdno.
            final CWS71_PrescriptionList myData = allPrescription.get(position);
            ((TextView) convertView.findViewById(R.id.txt_m05i02_row_dpt_cnm)).setText(myData.dptCnm);
            ((TextView) convertView.findViewById(R.id.txt_m05i02_row_dat_range)).setText(myData.datRange);
            String hhmm = CCommonAPI.date2str(new Date(), "HHmm");
            // The button is shown only from 730 to 1500 inclusive, for example hidden at 0700
            // (700) or 1530 (1530).
            if (Integer.valueOf(hhmm) < 730 || Integer.valueOf(hhmm) > 1500)
                convertView.findViewById(R.id.btn_m05i02_row_reserve).setVisibility(View.GONE);
            else convertView.findViewById(R.id.btn_m05i02_row_reserve).setVisibility(View.VISIBLE);
            // A new listener is set on every bind, so a recycled row never keeps a previous row's
            // myData.
            convertView.findViewById(R.id.btn_m05i02_row_reserve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String hhmm = CCommonAPI.date2str(new Date(), "HHmm");
                    // The window is checked again at click time, because a row bound inside the
                    // window may be tapped after it closes.
                    if (Integer.valueOf(hhmm) >= 730 && Integer.valueOf(hhmm) <= 1500) {
                        doReserveOpd(myPatInfoInput.idType, myPatInfoInput.idNumber, myPatInfoInput.birthday, myData.patOpdno);
                        Log.d("row", "button_clicked");
                    } else {
                        // Outside the window, a fixed message says that app reservations are not
                        // available at this time.
                        showErrMessage("", "目前非App可預約時間，暫不提供服務，敬請見諒");
                    }
                }
            });
            return convertView;
        }
    }
}
