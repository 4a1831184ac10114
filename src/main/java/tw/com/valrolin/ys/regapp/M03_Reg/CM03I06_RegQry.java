/*
 * Looks up a patient's existing registrations from an ID type, an ID number and a birthday.
 * onCreate reads the hospital, loads the ID types and wires the form: a date picker writes into
 * myBirthday, a family dialog can fill the fields, and the query button runs checkInput. After
 * validation, checkInput records the input in myPatInfoInput and chains two background requests.
 * CWS11_PatQry fills myPatInfo, and only if that succeeds does CWS07_RegQry, given
 * myPatInfo.isFirst, fill myRegList. Each step reports back through a main-thread Handler, and the
 * last one opens CM03I07_RegList with the hospital, the list, the patient and the input.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.app.AlertDialog;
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
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS07_RegQry;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM03I06_RegQry extends CRegBase implements CDialogSelectFamily.Listener {
    /**
     * Holds the chosen birthday: the picker starts from it, onDateSet writes into it, and
     * checkInput formats it for the request, so this Calendar, not the text field, supplies the
     * date that is sent.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());
    private ArrayList<CIdTypes> aryIDTypes;
    private CWS11_PatQry myPatInfo;
    private CPatInfoInput myPatInfoInput;
    private ArrayList<CRegInfo> myRegList;
    /**
     * Kept so onSelectFamilyClick can dismiss the dialog; each button click creates and stores a
     * new one.
     */
    private CDialogSelectFamily dlgFamily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i06_activity_reg_qry);
        // Must run before initUI and any query, because getPatInfo reads nowHosp.hospitalID.
        getBundleData();
        initToolBar();
        // initData must run before initUI, because the spinner adapter is built from aryIDTypes.
        initData();
        initUI();
    }

    private void initUI() {
        // 身分證類別
        CAdapterIdTypes typesAdapter = new CAdapterIdTypes(this, aryIDTypes);
        Spinner spIdType = (Spinner) findViewById(R.id.sp_common_id_type);
        // The spinner's positions line up with aryIDTypes, which checkInput relies on when it
        // indexes the list by the selected position.
        spIdType.setAdapter(typesAdapter);

        // 生日
        final EditText tvBirthday = (EditText)findViewById(R.id.edt_common_birthday);
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged;
                // January arrives as 0.
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, monthOfYear);
                myBirthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthday();
            }
        };
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on myBirthday's current year, month and day, so it reopens on
                // the last chosen date.
                new DatePickerDialog(CM03I06_RegQry.this,
                        AlertDialog.THEME_HOLO_LIGHT,
                        dateSetListener,
                        myBirthday.get(Calendar.YEAR),
                        myBirthday.get(Calendar.MONTH),
                        myBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // 查詢
        findViewById(R.id.btn_m03i06_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });

        // 選家人
        Button btnSelFamily = (Button) findViewById(R.id.btn_m03i06_family);
        btnSelFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is created on each click and kept in dlgFamily; the button is
                // hidden below when CFamily.hasFamilyData() is false.
                dlgFamily = new CDialogSelectFamily();
                dlgFamily.show(getSupportFragmentManager(), "family");
            }
        });
        // 如果沒有家人資料「選家人」
        if (!CFamily.hasFamilyData())
            btnSelFamily.setVisibility(View.GONE);
    }

    /**
     * 檢察輸入的資料
     */
    private void checkInput() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        EditText edtIdNo = (EditText) findViewById(R.id.edt_common_id_no);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        // The ID is trimmed and upper-cased before both validation and sending, so " ab12 "
        // becomes "AB12".
        String strIdNo = edtIdNo.getText().toString().trim().toUpperCase();
        //檢查輸入資料
        Spinner spIdType = (Spinner) findViewById(R.id.sp_common_id_type);
        // checkPatQryInput returns an empty string when the input passes; any text it returns is
        // shown under the input-error title and the query stops. The birthday is checked as the
        // field's text, while the value sent comes from myBirthday.
        String strErrorMsg = CCommonAPI.checkPatQryInput(
                aryIDTypes.get(spIdType.getSelectedItemPosition()).id_type,
                strIdNo,
                getString(R.string.common_id_no),
                edtBirthday.getText().toString().trim(),
                getString(R.string.common_birthday));
        if (strErrorMsg.length() > 0) {
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strErrorMsg);
            return;
        }
        // 組成日期格式為：yyyyMMdd
        SimpleDateFormat sdtYYYYMMDD = new SimpleDateFormat("yyyyMMdd",
                Locale.TAIWAN);
        // 記錄使用者輸入的資料
        myPatInfoInput = new CPatInfoInput();
        // The input is recorded before the request so goM03I07RegList can pass it on; the birthday
        // is myBirthday formatted as yyyyMMdd, so a date shown as yyyy/MM/dd is sent without
        // slashes.
        myPatInfoInput.idType = aryIDTypes.get(spIdType.getSelectedItemPosition()).id_type; // 身分證類別代號
        myPatInfoInput.idNumber = strIdNo;  // 身分證字號
        myPatInfoInput.birthday = sdtYYYYMMDD.format(myBirthday.getTime()); // 生日

        // Sends the same ID type, upper-cased number and yyyyMMdd birthday that were just stored
        // in myPatInfoInput.
        getPatInfo(aryIDTypes.get(spIdType.getSelectedItemPosition()).id_type, strIdNo, sdtYYYYMMDD.format(myBirthday.getTime()));
    }

    /**
     * 更新日期
     */
    private void updateBirthday() {
        // Display format with slashes, unlike the yyyyMMdd request format built in checkInput.
        SimpleDateFormat sdtDate = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        ((EditText)findViewById(R.id.edt_common_birthday)).setText(sdtDate.format(myBirthday.getTime()));
    }

    // Initiate Toolbar
    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i06_title_reg_qry));
        // 顯示 back 返回鍵
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 取得前一頁傳過來的資料
     */
    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        Bundle bundle = getIntent().getExtras();
        // Only nowHosp is read; the intent must carry it, since getExtras() returns null when
        // there are no extras.
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
    }

    /**
     * 初使化資料，如：身分證類別
     */
    private void initData() {
        // 從JSON檔取得ID類別
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();
    }

    /**
     * 取得病人資訊
     *
     * @param strIDType 身分證類別
     * @param strIDNO   身分證號
     * @param strBirthday 生日
     */
    private void getPatInfo(String strIDType, String strIDNO, String strBirthday) {
        // Declared final so the worker thread and the Handler share one instance; the Handler
        // reads strErrorID only after the worker's call has returned.
        final CWS11_PatQry myWebServices = new CWS11_PatQry();
        // 先訂出資料要放入的原件跟執行緒
        showProgressDialog(getString(R.string.loading));
        // 資料傳回後要做的事
        Handler handler = new Handler() {
            // Runs on the UI thread that created the Handler, so it can hide the dialog and start
            // the next request.
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (myWebServices.strErrorID.equals("")) {
                    // The registration query starts only after the patient query succeeds, and it
                    // sends the isFirst flag from the result the worker stored in myPatInfo.
                    qryRegList(strIDType, strIDNO, strBirthday, myPatInfo.isFirst);
                } else
                    showWSErrorMessage(myWebServices.strErrorID,
                            myWebServices.strErrMsg);
            }
        };

        new Thread() {
            public void run() {
                // myPatInfo is assigned before sendEmptyMessage, so the Handler reads the new
                // result.
                myPatInfo = myWebServices.getWS11PatQry(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 取得門診資料
     * @param strIDType 身分證類別
     * @param strIDNO 身分證號
     * @param strBirthday 生日
     */
    private void qryRegList(String strIDType, String strIDNO, String strBirthday, String isFirst) {
        // Shows its own progress dialog, after getPatInfo's Handler has hidden the first one.
        final CWS07_RegQry myWebServices = new CWS07_RegQry();
        // 先訂出資料要放入的原件跟執行緒
        showProgressDialog(getString(R.string.loading));
        // 資料傳回後要做的事
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (myWebServices.strErrorID.equals("")) {
                    // 顯示掛號列表畫面
                    goM03I07RegList();
                } else
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
            }
        };

        new Thread() {
            public void run() {
                // Fills myRegList before signalling; goM03I07RegList then sends it as the
                // "myRegList" extra.
                myRegList = myWebServices.getWS07RegInfo(nowHosp.hospitalID, strIDType, strIDNO, strBirthday, isFirst);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 顯示掛號列表畫面
     */
    private void goM03I07RegList() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);             // 醫院資料
        bundle.putSerializable("myRegList", myRegList);        // 掛號資訊
        bundle.putSerializable("myPatInfo", myPatInfo);         // 病資訊
        bundle.putSerializable("myPatInfoInput", myPatInfoInput);    // 使用者Input
        Intent i = new Intent(this, CM03I07_RegList.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * On item select of Family Dialog
     */
    @Override
    public void onSelectFamilyClick(CFamily selF) {
        Log.d("name", selF.name);
        Log.d("idNumber", selF.idNumber);
        Log.d("birthday", selF.birthday);
        // The stored dialog is dismissed here because this listener, not the dialog, handles the
        // pick.
        dlgFamily.dismiss();
        //設定到輸入欄位
        setFamily(selF);
        // After setFamily fills the fields, myBirthday points at the myBirthdayInput Calendar
        // object, so later picker openings and checkInput read that object.
        myBirthday = myBirthdayInput;
    }
}
