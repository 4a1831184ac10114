/*
 * Confirms a finished registration and lets the user set a reminder before leaving. onCreate reads
 * the hospital, the CRegInfo, the patient query result and the user input from the intent. initUI
 * shows them and stores the record when the "regAutoSave" preference is "Y". It also opens the
 * first-visit web form when isFirst is "Y", sets the default reminder to 08:00 on the clinic date,
 * and offers to add the patient as a family member. The back key is disabled, so the confirm
 * button is the exit: it sets or deletes the alarm from the switch and returns to the function
 * list.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.BaseClass.CRegRecord;
import tw.com.valrolin.ys.regapp.BaseClass.CRemind;
import tw.com.valrolin.ys.regapp.CReg_FunctionList;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM03I05_RegFinished extends CRegBase {
    private CRegInfo myRegInfo;         // 掛號資訊
    private CWS11_PatQry myPatInfo;     // 病人資訊
    private CPatInfoInput myPatInfoInput;
    /**
     * Reminder time shared by displayNotificationDT, setDateTime and backToRegFunList; the alarm
     * uses whatever value it holds when confirm is pressed.
     */
    private Calendar myDefaultNotiDt;       // 提醒時間

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i05_activity_reg_finished);
        getBundleData();
        initToolBar();
        // initUI reads nowHosp, myRegInfo, myPatInfo and myPatInfoInput, so getBundleData must run
        // before it.
        initUI();
        saveRegData();
    }

    private void saveRegData() {
        // The anonymous Object's class name plus, after a newline, the name of its enclosing
        // method identifies the running method in the log.
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "\n" + new Object() {
        }.getClass().getEnclosingMethod().getName());
        CCommonAPI.isAutoSave();
    }

    /**
     * 初使化命令及顯示資料
     */
    private void initUI() {
        initReginfo(myRegInfo);     // 掛號資訊
        // 院名
        TextView txtHospitalName = (TextView) findViewById(R.id.txt_m03_common_hospital_name);
        txtHospitalName.setText(nowHosp.hospitalName);
        // 確定按鈕
        findViewById(R.id.btn_m03i05_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToRegFunList();
            }
        });

        // 如果自動儲存為Y，將掛號資料存到資料庫
        SharedPreferences settings = getSharedPreferences("USERDATA", Activity.MODE_PRIVATE);
        // A missing key reads as "N", so the record is saved only when the preference holds
        // exactly "Y".
        String autosave = settings.getString("regAutoSave", "N");
        if (autosave.equals("Y"))
            CRegRecord.newDBRegRecord(nowHosp.hospitalID, nowHosp.hospitalName, myRegInfo, myPatInfoInput);

        // 是否初診,顯示填入基本資訊網頁
        Log.d("isFirst", "" + myPatInfo.isFirst);
        Log.d("url", getString(R.string.url_reg_1st));
        String strUrl = getString(R.string.url_reg_1st);
        // Each placeholder in the url_reg_1st template is replaced with the patient's ID number,
        // the hospital ID and the birthday; replace leaves the string unchanged when a placeholder
        // is absent.
        strUrl = strUrl.replace("%id%", myPatInfoInput.idNumber);
        strUrl = strUrl.replace("%loc%", nowHosp.hospitalID);
        strUrl = strUrl.replace("%birthday%", myPatInfoInput.birthday);
        Log.d("url", strUrl);
        // The browser opens only for a patient whose query result has isFirst equal to "Y".
        if (myPatInfo.isFirst.equals("Y"))
            openChrome(strUrl);

        // 初始化提醒時間
        String strNotiDT = myRegInfo.opdDate + "0800";
        myDefaultNotiDt = CCommonAPI.str2calendar(strNotiDT, "yyyyMMddHHmm");
        // displayNotificationDT reads myDefaultNotiDt, so the value must be set first.
        displayNotificationDT();
        initRemind(myDefaultNotiDt);
        Switch remindSw = (Switch) findViewById(R.id.sw_common_remind_me);
        // The reminder defaults to on, so pressing confirm without touching the switch sets the
        // alarm.
        remindSw.setChecked(true);

        checkFamily();
    }

    /**
     * 檢察有沒有家人資料或沒有將家人加入iDoctor
     */
    private void checkFamily() {
        // 如果沒有家人資料或沒有將家人加入資料庫
        if (!CFamily.checkFamily(myPatInfoInput, myPatInfo)) {
            // alert dialog，詢問是否要新增家人
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The dialog is built only when CFamily.checkFamily returns false for this input and
            // query result.
            alertDialogBuilder.setTitle(getString(R.string.m1001_new_family));
            alertDialogBuilder.setMessage(getString(R.string.m1001_new_family_desc));
            alertDialogBuilder.setPositiveButton(getString(android.R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 儲存到資料庫
                            CFamily.new_Family_DBRecord(myPatInfo.patNumber, myPatInfoInput.idType, myPatInfoInput.idNumber, myPatInfo.name, myPatInfoInput.birthday);
                            // OK saves a record built from the query result (patNumber, name) and
                            // the user input (ID type, number, birthday), then dismisses the
                            // dialog and clears app_mAlertDialog before showing the confirmation
                            // message.
                            dialogInterface.dismiss();
                            app_mAlertDialog = null;
                            // 顯示訊息「已新增至您的家人！」
                            showMessageDlg("", getString(R.string.m1001_family_add_ok));
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.common_cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //  Don't do anything
                        }
                    });

            // With cancelling off, the back key and outside touches cannot close the dialog, so
            // the user must pick OK or cancel.
            alertDialogBuilder.setCancelable(false);
            app_mAlertDialog = alertDialogBuilder.create();
            app_mAlertDialog.show();
        }
    }

    /**
     * 顯示提醒時間
     */
    private void displayNotificationDT() {
        // 提醒時間
        TextView tvDT = (TextView) findViewById(R.id.edt_common_dt_notification);
        // Shown as yyyy/MM/dd HH:mm; this is the same Calendar that backToRegFunList passes to
        // setRegAlarm.
        tvDT.setText(CCommonAPI.calendar2str(myDefaultNotiDt, "yyyy/MM/dd HH:mm"));
    }

    // 停用返回鍵
    @Override
    public void onBackPressed() {
    }

    /**
     * 設定提醒,回掛號功教單
     */
    private void backToRegFunList() {
        // 設定提醒
        Switch mySwitch = (Switch) findViewById(R.id.sw_common_remind_me);
        // When checked, the alarm is set at myDefaultNotiDt; when unchecked, delRegAlarm is called
        // for this hospital and registration.
        if (mySwitch.isChecked())
            CRemind.setRegAlarm(nowHosp, myRegInfo, myDefaultNotiDt);   //設定提醒
        else
            CRemind.delRegAlarm(nowHosp, myRegInfo);    //刪除提醒

        //回掛號功教單
        String fun_list = CCommonAPI.stream2string(getResources().openRawResource(nowHosp.hospitalID.equals("C") ? R.raw.funlst_reg_c : R.raw.funlst_reg));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);             // 醫院資料
        bundle.putString("title", getString(R.string.mobile_reg));   // 醫療服務
        bundle.putString("jsonFunctions", fun_list);            // 功能json檔內容
        Intent i = new Intent(this, CReg_FunctionList.class);
        i.putExtras(bundle);
        startActivity(i);
        // finish() removes this screen, so going back from the function list does not return here.
        finish();
    }

    // 取得前一個Activity傳遞過來的資料
    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        myRegInfo = (CRegInfo) bundle.getSerializable("myRegInfo");
        myPatInfo = (CWS11_PatQry) bundle.getSerializable("myPatInfo");
        myPatInfoInput = (CPatInfoInput) bundle.getSerializable("myPatInfoInput");
    }

    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i05_title_reg_finished));
        // 不顯示 back 返回鍵
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * 設定日期及時間
     */
    @Override
    protected void setDateTime() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "\n" + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Overrides the CRegBase hook; replacing myDefaultNotiDt and redisplaying it keeps the
        // shown text and the time used for the alarm in step.
        myDefaultNotiDt = getDialogDateTime();
        displayNotificationDT();
    }

}
