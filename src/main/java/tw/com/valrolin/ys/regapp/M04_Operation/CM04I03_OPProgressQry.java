/*
 * Offers the same query form as the operation query, on the same layout and view IDs, but fetches
 * operation progress entries and opens CM04I04_OPProgressList. The toolbar title comes from the
 * display field of the json extra, which getBundleData parses, so getBundleData must run before
 * initToolBar. initData loads the ID types that initUI binds to the spinner. The query button runs
 * checkInput, which starts getOPProgress; its worker thread calls the service, and its Handler
 * shows the error or opens the list screen.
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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CIdTypes;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CAdapterIdTypes;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS45_OPProgress;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM04I03_OPProgressQry extends CRegBase implements CDialogSelectFamily.Listener{
    /**
     * The birthday that is sent to the service. onDateSet writes it, onSelectFamilyClick replaces
     * it, and the text field only displays it.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());//生日
    private CDialogSelectFamily dlgFamily;//選擇家人對話盒物件
    private ArrayList<CIdTypes> aryIDTypes;//存放病人證件別資料
    private CPatInfoInput myPatInfoInput;//查詢資訊類別物件
    /**
     * Assigned on the worker thread in getOPProgress and handed to the list screen only after the
     * Handler message arrives.
     */
    private ArrayList<CWS45_OPProgress> al_OPProgress;
    /**
     * Toolbar title. It stays null when parsing the json extra or reading its display field throws
     * JSONException, since that exception is caught with no action.
     */
    private  String strTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the operation query's layout, so the view IDs below are the m04i01 ones.
        setContentView(R.layout.m04i01_activity_operaion_qry);
        getBundleData();
        initToolBar();
        initData();
        initUI();
    }
    private void getBundleData() {
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        //取得傳來的醫院資料及標題
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        try {
            // Expects the json extra to be a JSON object string with a display field, such as
            // {"display":"..."}. That value becomes the toolbar title.
            JSONObject jsonObj = new JSONObject(bundle.getString("json"));
            strTitle = jsonObj.getString("display");
        }
        catch (JSONException e) {

        }
    }

    //漢堡選單
    private void initToolBar(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        getSupportActionBar().setTitle(strTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //初始化參數
    private void initData(){
        //Debug
        Class cls = new Object(){}.getClass();
        Log.d("--Start--", cls.getName() + "." + cls.getEnclosingMethod().getName());
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();
    }
    //畫面內容初始化
    private void initUI(){
        // Spinner positions index aryIDTypes, because the adapter is built from the same list.
        CAdapterIdTypes adapterIdTypes = new CAdapterIdTypes(this,aryIDTypes);
        Spinner spIdTypes = (Spinner) findViewById(R.id.sp_common_id_type);
        spIdTypes.setAdapter(adapterIdTypes);
        final EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        // The month arrives 0-based, like Calendar.MONTH. Picking 12 July 1975 stores month 6, and
        // the field then reads 1975/07/12.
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
                // Starts on the current myBirthday, so an earlier pick or a family selection shows
                // as the initial date.
                DatePickerDialog dlgDatePicker = new DatePickerDialog(CM04I03_OPProgressQry.this,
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
        // Hides the family button when CFamily reports no data, so the dialog can only open when
        // there is something to pick.
        if (!CFamily.hasFamilyData()) {
            findViewById(R.id.btn_m04i01_family).setVisibility(View.GONE);
        }
    }

    /*
	 *
	 * checkInput：檢查輸入值
	 * 1.取得證件別
	 * 2.取得身分證字號
	 * 3.取得生日
	 * 4.檢查證件別、證件號碼和生日
	 * 5.查詢手術進度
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
        // The check uses the birthday text, but the query sends myBirthday. A non-empty result is
        // shown as the error list, and an empty one lets the query go ahead.
        strIDNO_ERMSG = CCommonAPI.checkPatQryInput(aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type,strIDNo,getString(R.string.common_id_no),edtBirthday.getText().toString().trim(),getString(R.string.common_birthday));
        if(strIDNO_ERMSG.length() > 0)
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strIDNO_ERMSG);
        else {
            // The birthday goes out as yyyyMMdd, so 1975/07/12 becomes 19750712. The same string
            // is stored in myPatInfoInput for the list screen.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            myPatInfoInput = new CPatInfoInput();
            myPatInfoInput.idType = aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type; // ID type
            myPatInfoInput.idNumber = strIDNo;
            myPatInfoInput.birthday = sdf.format(myBirthday.getTime());
            getOPProgress(aryIDTypes.get(spIDType.getSelectedItemPosition()).id_type
                    ,strIDNo
                    ,sdf.format(myBirthday.getTime()));

        }
    }

    //設定生日
    private void updateBirthday(){
        String strFormat ="yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.TAIWAN);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        edtBirthday.setText(sdf.format(myBirthday.getTime()));
    }

    //取得手術進度
    private void getOPProgress(final String strIDType,final String strIDNO,final String strBirthday ) {
        final CWS45_OPProgress myWebServices = new CWS45_OPProgress();
        showProgressDialog(getString(R.string.loading));

        // 開一個新執行序 帶回結果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                } else {
                    goM04I04OPProgressList();
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs the service call off the UI thread. The message follows the assignment, so
                // the Handler reads the filled al_OPProgress.
                al_OPProgress = myWebServices.getWS45OPProgress(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * This opens CM04I04_OPProgressList; the keys must match what that screen
     * reads.
     */
    private void goM04I04OPProgressList(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
        bundle.putSerializable("al_OPProgress", al_OPProgress);
        bundle.putSerializable("myPatInfoInput", myPatInfoInput);
        Intent intent = new Intent(this,CM04I04_OPProgressList.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    public void onSelectFamilyClick(CFamily myFamily) {
        dlgFamily.dismiss();
        setFamily(myFamily);
        // Adopts the inherited myBirthdayInput, so the picker and later queries use that Calendar
        // from now on.
        myBirthday = myBirthdayInput;
    }
}
