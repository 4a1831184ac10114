/*
 * Collects an identity type, ID number and birthday, checks them, queries the clinic exam web
 * service on a background thread, then opens the result list screen. onCreate reads the hospital
 * from the intent, loads the ID types, then builds the UI, whose spinner positions index into
 * those ID types. The birthday is kept in the shared Calendar myBirthday, which the date picker
 * writes, the family selection replaces and the query reads. The worker thread stores the service
 * result in alExam and then signals a main-thread Handler. That Handler either shows the service
 * error or passes nowHosp, alExam and myPatInfoInput to the list screen.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CIdTypes;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CAdapterIdTypes;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS73_OptClinicExam;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM04I05_OptClinicExamQry extends CRegBase  implements CDialogSelectFamily.Listener {

    //region 宣告
    private ArrayList<CIdTypes> aryIDTypes;
    private  CDialogSelectFamily dlgFamily;
    /**
     * Shared by the picker dialog, its listener and the query; it starts from what
     * CCommonAPI.initBirthday sets on the current time and is replaced by myBirthdayInput when a
     * family member is chosen.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance()); //生日日期

    /**
     * The worker thread writes this before it sends the Handler message, so it is already set when
     * goM04I06OptExamList bundles it.
     */
    private ArrayList<CWS73_OptClinicExam> alExam; //用來存放 WS 回傳的檢驗資料
    private CPatInfoInput myPatInfoInput;//用來存放病人輸入資料
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i05_activity_outpatient_clinic_exam_qry);
        // Order matters: nowHosp must be read before any query uses it, and initData must fill
        // aryIDTypes before initUI builds the spinner adapter from it.
        getBundleData();
        initToolBar();
        initData();
        initUI();
    }

    private void initUI() {
        //region 設定身分別下拉選單
        CAdapterIdTypes myAdapter = new CAdapterIdTypes(this,aryIDTypes);
        Spinner spIDType = (Spinner) findViewById(R.id.sp_common_id_type);
        spIDType.setAdapter(myAdapter);
        //endregion

        //region 設定 EditText 生日相關
        final EditText edt_birthday = (EditText) findViewById(R.id.edt_common_birthday);
        // The picker's month is zero-based, like Calendar.MONTH, so it is stored unchanged;
        // picking March gives month 2.
        final DatePickerDialog.OnDateSetListener dpdBirthday = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // when dialog box is closed, below method will be called.
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, month);
                myBirthday.set(Calendar.DAY_OF_MONTH, day);
                updateBirthday();
            }
        };
        edt_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date held in myBirthday, so it shows the last choice or
                // the chosen family member's birthday.
                new DatePickerDialog(CM04I05_OptClinicExamQry.this, DatePickerDialog.THEME_HOLO_LIGHT, dpdBirthday, myBirthday.get(Calendar.YEAR), myBirthday.get(Calendar.MONTH), myBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        //endregion

        //region 查詢按鈕
        Button btnQryConfirm = (Button) findViewById(R.id.btn_m04i05_query);
        btnQryConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
        //endregion

        final Button btnFamily = (Button) findViewById(R.id.btn_m04i05_family);
        btnFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFamily = new CDialogSelectFamily();
                dlgFamily.show(getSupportFragmentManager(), "family");
            }
        });
        //region 若用戶資料檔中無家人資料 ~ 則將家人按鈕隱藏
        if (!CFamily.hasFamilyData()) {
            btnFamily.setVisibility(View.GONE);
        }
        //endregion
    }

    //region 設定生日
    private void updateBirthday(){
        // This display format differs from the query format: 5 March 1980 shows here as 1980/03/05
        // but is sent as 19800305.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        EditText edt_birthday = (EditText)findViewById(R.id.edt_common_birthday);
        edt_birthday.setText(sdf.format(myBirthday.getTime()));
    }
    //endregion

    //region 初始化資料
    private void initData(){
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile(); //讀取身分別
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

    //region 取得 Bundle 的資料
    private void getBundleData() {
        Log.d("--Start--",new Object() {}.getClass().getName() + "." +new Object() {}.getClass().getEnclosingMethod().getName());
        Bundle mybundle = getIntent().getExtras();
        nowHosp = (CHospital) mybundle.getSerializable("nowHosp");
    }
    //endregion

    //region 檢查輸入的資料
    //檢查用戶輸入值是否合格，如果不合格則跳出訊息
    private void checkInput(){
        Log.d("--Start--",new Object() {}.getClass().getName() + "." +new Object() {}.getClass().getEnclosingMethod().getName());
        EditText edtIDNo = (EditText) findViewById(R.id.edt_common_id_no);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);

        // Trimmed and upper-cased before it is checked and sent, so " ab12 " becomes "AB12".
        String idnum = edtIDNo.getText().toString().trim().toUpperCase();

        // An empty result means the input passed; any other text is added under the prompt in the
        // error dialog. The birthday is checked as the EditText text, while the query below
        // formats myBirthday.
        String szRes = CCommonAPI.checkPatQryInput(
                aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type,
                idnum,
                getString(R.string.common_id_no),
                edtBirthday.getText().toString().trim(),
                getString(R.string.common_birthday));
        if(szRes.length()>0) {
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below)+"\n"+szRes);
        }else {
            // The same yyyyMMdd string goes into myPatInfoInput, which the list screen receives,
            // and into the web service call, so the two always match.
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            myPatInfoInput = new CPatInfoInput();
            myPatInfoInput.idType = aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type;
            myPatInfoInput.idNumber = idnum;
            myPatInfoInput.birthday = sdformat.format(myBirthday.getTime());

            getOptClinicExam(aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type
                    ,idnum
                    ,sdformat.format(myBirthday.getTime()));
        }
    }
    //endregion

    private void getOptClinicExam(String strIDType, String strIDNO, String strBirthday){
        final CWS73_OptClinicExam myWebServices= new CWS73_OptClinicExam();
        showProgressDialog(getString(R.string.loading));
        // Created on the UI thread, so handleMessage runs there and may hide the progress dialog,
        // show errors or start an activity once the network call returns.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                hideProgressDialog();
                // A non-empty strErrorID means the service failed; only an empty one leads to the
                // list screen.
                if(!myWebServices.strErrorID.equals("")){
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                }else {
                    goM04I06OptExamList();
                }
            }
        };
        // The service call runs off the main thread; it assigns alExam and then sends message 0,
        // which carries no data and only wakes the Handler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                alExam = myWebServices.getWS73OptClinicExam(nowHosp.hospitalID
                        ,strIDType
                        ,strIDNO
                        ,strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    private void goM04I06OptExamList(){
        Bundle mBundle = new Bundle();
        Intent it;
        // These keys must match the ones read in CM04I06_OptClinicExamList.getBundleData.
        mBundle.putSerializable("nowHosp", nowHosp);
        mBundle.putSerializable("alExam", alExam); //myWebServices 回傳的Array
        mBundle.putSerializable("myPatInfoInput", myPatInfoInput);//病人輸入資料
        it = new Intent(this, CM04I06_OptClinicExamList.class);
        it.putExtras(mBundle);
        startActivity(it);
    }

    @Override
    public void onSelectFamilyClick(CFamily myFamily) {
        // The dialog is dismissed before the chosen member is applied; myBirthday then points at
        // myBirthdayInput, so later picker openings and queries use that Calendar.
        dlgFamily.dismiss(); // 關閉對話視窗。
        setFamily(myFamily);
        myBirthday = myBirthdayInput;
    }
}
