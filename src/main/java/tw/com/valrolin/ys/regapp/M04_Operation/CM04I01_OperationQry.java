/*
 * Collects a patient's ID type, ID number and birthday, checks them, and fetches that patient's
 * operation records for the hospital passed in by the caller. onCreate must run getBundleData
 * first so the inherited nowHosp is set. It must also run initData before initUI, because the
 * ID-type spinner adapter is built from aryIDTypes. The query button runs checkInput, which on
 * valid input calls getOperations. That method calls the web service on a worker thread, and a
 * Handler then either shows the service error or opens CM04I02_OperationList with the results.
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
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS46_Operations;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

/*
手術查詢
*/
//1.查詢,checkInput
//2.顯示列表查詢結果，goM04I02OperationList
//3.顯示查閱發生錯誤，showWSErrorMessage
public class CM04I01_OperationQry extends CRegBase implements CDialogSelectFamily.Listener{
    /**
     * Holds the birthday that is actually sent to the service, while the text field only displays
     * it. The date picker reads it, onDateSet writes it, and onSelectFamilyClick replaces it.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());//生日
    private CDialogSelectFamily dlgFamily;//選擇家人對話盒物件
    private ArrayList<CIdTypes> aryIDTypes;//存放病人證件別資料
    private CPatInfoInput myPatInfoInput;//查詢資訊類別物件
    /**
     * Filled on the worker thread in getOperations and read on the UI thread only after the
     * Handler message arrives, then handed to the list screen.
     */
    private ArrayList<CWS46_Operations> alOperations;//存放手術資料類別物件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i01_activity_operaion_qry);
        getBundleData();
        initToolBar();
        initData();
        initUI();
    }

    //畫面內容初始化
    private void initUI(){
        // The adapter and checkInput share aryIDTypes, so a spinner position is also an index into
        // that list.
        CAdapterIdTypes adapterIdTypes = new CAdapterIdTypes(this,aryIDTypes);
        Spinner spIdTypes = (Spinner) findViewById(R.id.sp_common_id_type);
        spIdTypes.setAdapter(adapterIdTypes);
        final EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        // DatePicker reports the month 0-based, as Calendar.MONTH stores it, so the values are set
        // directly. Picking 5 March 1980 stores month 2, and the field then reads 1980/03/05.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, month);
                myBirthday.set(Calendar.DAY_OF_MONTH, day);
                updateBirthday();
            }
        };
        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current myBirthday, so the picker starts at the last picked or
                // family-supplied date.
                DatePickerDialog dlgDatePicker = new DatePickerDialog(CM04I01_OperationQry.this,
                        android.app.DatePickerDialog.THEME_HOLO_LIGHT,
                        date,
                        myBirthday.get(Calendar.YEAR),
                        myBirthday.get(Calendar.MONTH),
                        myBirthday.get(Calendar.DAY_OF_MONTH));
                dlgDatePicker.show();
            }
        });
        Button btnOperQry = (Button) findViewById(R.id.btn_m04i01_query);
        btnOperQry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
        Button btnFamily = (Button) findViewById(R.id.btn_m04i01_family);
        btnFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFamily = new CDialogSelectFamily();
                dlgFamily.show(getSupportFragmentManager(), "family");
            }
        });
        // Hides the family button when CFamily reports no data, so the selection dialog is only
        // reachable when there is something to pick.
        if (!CFamily.hasFamilyData()) {
            findViewById(R.id.btn_m04i01_family).setVisibility(View.GONE);
        }
    }

    //設定生日
    private void updateBirthday(){
        String strFormat ="yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.TAIWAN);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        edtBirthday.setText(sdf.format(myBirthday.getTime()));
    }

    //初始化參數
    private void initData(){
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();
    }


    //漢堡選單
    private void initToolBar(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m04i01_title_operation_query));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getBundleData() {
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        //取得傳來的醫院資料
        Bundle bundle = getIntent().getExtras();
        // Sets the inherited nowHosp, whose hospitalID getOperations later sends. getExtras must
        // return a Bundle here, or this line throws.
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
    }

    /*
	 *
	 * checkInput：檢查輸入值
	 * 1.取得證件別
	 * 2.取得身分證字號
	 * 3.取得生日
	 * 4.檢查證件別、證件號碼和生日
	 * 5.查詢手術資料
	 */
    private void checkInput(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        //取得輸入值
        EditText edtIDNo = (EditText) findViewById(R.id.edt_common_id_no);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        // Trimmed and upper-cased before checking and sending, so " a123456789 " becomes
        // "A123456789".
        String strIDNo = edtIDNo.getText().toString().trim().toUpperCase();
        Spinner spIDType = (Spinner) findViewById(R.id.sp_common_id_type);
        String strIDNO_ERMSG = "";
        // Validation reads the birthday text, but the value sent below comes from myBirthday. A
        // non-empty result is shown as the error list, and an empty one lets the query go ahead.
        strIDNO_ERMSG = CCommonAPI.checkPatQryInput(aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type,strIDNo,getString(R.string.common_id_no),edtBirthday.getText().toString().trim(),getString(R.string.common_birthday));
        if(strIDNO_ERMSG.length() > 0)
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strIDNO_ERMSG);
        else {
            // The service gets the birthday as yyyyMMdd, so 1980/03/05 becomes 19800305. The same
            // string is kept in myPatInfoInput for the next screen.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            myPatInfoInput = new CPatInfoInput();
            myPatInfoInput.idType = aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type; // ID type
            myPatInfoInput.idNumber = strIDNo;
            myPatInfoInput.birthday = sdf.format(myBirthday.getTime());
            getOperations(aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type
                    ,strIDNo
                    ,sdf.format(myBirthday.getTime()));

        }
    }

    private void goM04I02OperationList(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
        bundle.putSerializable("alOperations", alOperations);
        bundle.putSerializable("myPatInfoInput", myPatInfoInput);
        Intent intent = new Intent(this,CM04I02_OperationList.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    //取得手術資料
    private void getOperations(final String strIDType,final String strIDNO,final String strBirthday ) {
        final CWS46_Operations myWebServices = new CWS46_Operations();
        showProgressDialog(getString(R.string.loading));

        // 開一個新執行序 帶回結果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                } else {
                    goM04I02OperationList();
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The service call runs off the UI thread. The message is sent only after
                // alOperations is assigned, so the Handler always sees the result.
                alOperations = myWebServices.getWS46Operations(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    @Override
    public void onSelectFamilyClick(CFamily myFamily) {
        dlgFamily.dismiss();
        setFamily(myFamily);
        // Adopts the inherited myBirthdayInput as the birthday Calendar, so later picker openings
        // and queries use it instead of the previous one.
        myBirthday = myBirthdayInput;
    }
}
