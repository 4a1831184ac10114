/*
 * Lets the user enter an ID type, ID number and birthday, or fill them from a saved family member,
 * and then look up that patient's prescriptions. When the input is valid, three web services run
 * one after another: WS11 patient lookup, WS70 reserved prescriptions, then WS71 prescription
 * list. Each call runs on its own worker thread, and a Handler brings the result back to the UI
 * thread. The next call starts only if the previous one left its error ID empty. The collected
 * results and the query input go in a Bundle to the prescription list screen, unless both result
 * lists are empty, in which case a no-data message is shown. Every call uses nowHosp, which is
 * read from the launching Intent.
 */
package tw.com.valrolin.ys.regapp.M05_OptClinicServices;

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
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS70_PrescriptionsReserved;
import tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass.CWS71_PrescriptionList;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

//【M05 門診服務】【I01】處方箋查詢
public class CM05I01_PrescriptionsQry extends CRegBase implements CDialogSelectFamily.Listener {
    /**
     * Shared by the picker's starting date, the displayed birthday text and the yyyyMMdd value
     * sent to the services; onSelectFamilyClick replaces it.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());//保留記錄上次的生日
    /**
     * The spinner's selected position is used directly as an index into this list, so the adapter
     * and every lookup must use this same list.
     */
    private ArrayList<CIdTypes> aryIDTypes;//證號類別

    private ArrayList<CWS70_PrescriptionsReserved> allReserved;//回傳的預約資料
    private ArrayList<CWS71_PrescriptionList> allPrescription;//回傳的處方箋資料
    private CWS11_PatQry myPatInfo;//病患主檔_回傳
    private CPatInfoInput myPatInfoInput;//病患主檔_WebService輸入

    /**
     * A new dialog is created on each button click; onSelectFamilyClick dismisses the latest one.
     */
    private CDialogSelectFamily dlgFamily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m05i01_activity_prescriptions_qry);
        getBundleData();

        initToolBar();
        // Must run before initUI, because the ID-type adapter is built from aryIDTypes.
        initData();
        initUI();
    }

    private void initUI() {
        //證號類別選單
        CAdapterIdTypes myIDTypeAdapter = new CAdapterIdTypes(this, aryIDTypes);
        Spinner sp_common_id_type = (Spinner) findViewById(R.id.sp_common_id_type);
        sp_common_id_type.setAdapter(myIDTypeAdapter);

        //生日
        final EditText edt_common_birthday = (EditText) findViewById(R.id.edt_common_birthday);
        // The picker reports the month zero-based, as Calendar does, so the values are stored
        // without conversion and the text is then refreshed.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, monthOfYear);
                myBirthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthday();
            }
        };

        edt_common_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at the last chosen or initialised birthday.
                new DatePickerDialog(CM05I01_PrescriptionsQry.this, DatePickerDialog.THEME_HOLO_LIGHT, date,
                        myBirthday.get(Calendar.YEAR), myBirthday.get(Calendar.MONTH), myBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //查詢按鈕
        Button btn_m05i01_query = (Button) findViewById(R.id.btn_m05i01_query);
        btn_m05i01_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInput();
            }
        });

        Button btn_m05i01_family = (Button) findViewById(R.id.btn_m05i01_family);
        btn_m05i01_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgFamily = new CDialogSelectFamily();
                dlgFamily.show(getSupportFragmentManager(), "family");
            }
        });
        // Hides the family button when there is no saved family data to choose from.
        if (!CFamily.hasFamilyData())
            findViewById(R.id.btn_m05i01_family).setVisibility(View.GONE);//沒有家人資料時，按鈕隱藏

    }

    private void updateBirthday() {
        // Display format only; for example, 9 March 2001 shows as 2001/03/09 here but is sent to
        // the services as 20010309.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        EditText edt_common_birthday = (EditText) findViewById(R.id.edt_common_birthday);
        edt_common_birthday.setText(df.format(myBirthday.getTime()));
    }

    private void initData() {
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();
    }


    /**
     * 初始化 ToolBar
     */
    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        //設定標題
        getSupportActionBar().setTitle(getString(R.string.m05i01_title_prescription));
        //使用 HomeAsUp 按鈕,顯示返回
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        //要使用nowHosp必須使用 extend CRegBase
        nowHosp = (CHospital) this.getIntent().getExtras().getSerializable("nowHosp");
    }

    private void checkInput() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        EditText edt_common_id_no = (EditText) findViewById(R.id.edt_common_id_no);
        EditText edt_common_birthday = (EditText) findViewById(R.id.edt_common_birthday);

        // The ID is trimmed and upper-cased before both validation and sending, so a lower-case
        // entry matches.
        String strIDNo = edt_common_id_no.getText().toString().trim().toUpperCase();
        String strErrMsg = CCommonAPI.checkPatQryInput(aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type,
                strIDNo, getString(R.string.common_id_no), edt_common_birthday.getText().toString().trim(), getString(R.string.common_birthday));
        // A non-empty message means at least one field failed validation, and no service call is
        // made.
        if (strErrMsg.length() > 0) {
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strErrMsg);
            return;
        }

        //查詢前用的Data
        SimpleDateFormat dfWeb = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        // Kept in a field so it can be passed to the list screen after the service chain finishes.
        myPatInfoInput = new CPatInfoInput();
        myPatInfoInput.idType = aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type;
        myPatInfoInput.idNumber = strIDNo;
        // The birthday sent is formatted from myBirthday, not read back from the text field.
        myPatInfoInput.birthday = dfWeb.format(myBirthday.getTime());

        // Starts the chain: WS11, then WS70, then WS71, then navigation.
        getPatInfo(aryIDTypes.get(((Spinner) findViewById(R.id.sp_common_id_type)).getSelectedItemPosition()).id_type,
                strIDNo, dfWeb.format(myBirthday.getTime()));

    }

    //WS70
    private void getPrescriptionsReserved(final String strIDType, final String strIDNO, final String strBirthday) {
        // A fresh service object per call ensures its error fields describe only this request.
        final CWS70_PrescriptionsReserved myWebServices = new CWS70_PrescriptionsReserved();
        showProgressDialog(getString(R.string.loading));
        // Created on the UI thread, so handleMessage runs there and may touch views after the
        // worker finishes.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Hidden before the next step, because getPrescriptions shows a new progress
                // dialog of its own.
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                getPrescriptions(strIDType, strIDNO, strBirthday);

            }
        };
        Thread myThread = new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; the field is assigned before the message is sent, so
                // the handler sees the result.
                allReserved = myWebServices.getWS70PrescriptionsReserved(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    //WS71
    private void getPrescriptions(final String strIDType, final String strIDNO, final String strBirthday) {
        final CWS71_PrescriptionList myWebServices = new CWS71_PrescriptionList();
        showProgressDialog(getString(R.string.loading));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // Reached only when both WS70 and WS71 returned without an error ID.
                goM05I02PrescriptionList();
            }
        };
        Thread myThread = new Thread() {
            @Override
            public void run() {
                // allPrescription is filled here; goM05I02PrescriptionList reads it together with
                // allReserved.
                allPrescription = myWebServices.getWS71Prescriptions(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    //WS11
    private void getPatInfo(final String strIDType, final String strIDNO, final String strBirthday) {
        final CWS11_PatQry myWebServices = new CWS11_PatQry();
        showProgressDialog(getString(R.string.loading));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // A successful patient lookup leads on to WS70; myPatInfo is kept for the list
                // screen.
                getPrescriptionsReserved(strIDType, strIDNO, strBirthday);
            }
        };
        Thread myThread = new Thread() {
            @Override
            public void run() {
                myPatInfo = myWebServices.getWS11PatQry(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    private void goM05I02PrescriptionList() {
        // Stops only when both lists are empty; for example, zero reserved and two prescriptions
        // still opens the list screen.
        if (allPrescription.size() == 0 && allReserved.size() == 0) {
            showMessageDlg(getString(R.string.common_no_data));
            return;
        }
        Bundle myBundle = new Bundle();
        // Passes the hospital, both result lists, the query input and the patient record, all as
        // Serializable extras.
        myBundle.putSerializable("nowHosp", nowHosp);
        myBundle.putSerializable("allReserved", allReserved);
        myBundle.putSerializable("allPrescription", allPrescription);
        myBundle.putSerializable("myPatInfoInput", myPatInfoInput);
        myBundle.putSerializable("myPatInfo", myPatInfo);

        Intent intent = new Intent();
        intent.setClass(CM05I01_PrescriptionsQry.this, CM05I02_PrescriptionList.class);
        intent.putExtras(myBundle);
        startActivity(intent);
    }

    @Override
    public void onSelectFamilyClick(CFamily myFamily) {
        // Afterwards myBirthday refers to the same Calendar object as myBirthdayInput, not a copy,
        // so later picker changes also write into that object.
        dlgFamily.dismiss();
        setFamily(myFamily);
        myBirthday = myBirthdayInput;
    }
}
