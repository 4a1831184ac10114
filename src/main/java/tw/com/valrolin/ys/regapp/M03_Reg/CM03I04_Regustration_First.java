/*
 * Collects contact details for a first-visit registration and submits them. onCreate reads the
 * hospital, the schedule slot, the patient query result and the user input from the launching
 * intent. The register button then runs checkInput, which either lists every empty field or calls
 * doRegFirst. doRegFirst runs the CWS06_DoRegFirst request on a worker thread and stores its
 * CRegInfo in myRegInfo. A main-thread Handler then shows the service error or opens
 * CM03I05_RegFinished with the keys that screen reads back.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS04_Data4Reg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS06_DoRegFirst;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.org.calneria.phonereg.R;

public class CM03I04_Regustration_First extends CRegBase {

    private CRegInfo myRegInfo;
    /**
     * Schedule slot from the previous screen; doRegFirst sends its opdDate, deptID, opdTimeID,
     * doctorID, roomLocation and subDoctorID.
     */
    private CWS04_Data4Reg data4reg;
    private CWS11_PatQry myPatInfo;
    private CPatInfoInput myPatInfoInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i04_activity_reg_first);
        // getBundleData must come first, because initUI passes data4reg to initData4Reg and
        // doRegFirst reads nowHosp, data4reg and myPatInfoInput.
        getBundleData();
        initToolBar();
        initUI();
    }

    private void initUI() {
        initData4Reg(data4reg);

        findViewById(R.id.btn_m03I04_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInput();
            }
        });
    }

    private void checkInput() {
        // The anonymous Object's class name is this class name plus "$" and an index, and
        // getEnclosingMethod returns the method it was created in, so each log line names the
        // running method.
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        String strCellPhone = ((TextView) findViewById(R.id.edt_m03i04_cellhone)).getText().toString().trim();
        String strTelPhone = ((TextView) findViewById(R.id.edt_m03i04_telphone)).getText().toString().trim();
        String strAddress = ((TextView) findViewById(R.id.edt_m03i04_address)).getText().toString().trim();
        // 檢查
        String strErrMsg = "";
        // Each empty field adds its label between "--" marks, one per line; for example, a blank
        // cell phone and a blank address give the two labels separated by "\n", with no line for
        // the house phone.
        if (strCellPhone.length() == 0)
            strErrMsg = "--" + getString(R.string.m03_cell_phone) + "--";
        if (strTelPhone.length() == 0) {
            if (strErrMsg.length() > 0)
                strErrMsg += "\n";
            strErrMsg += "--" + getString(R.string.m03_phone_house) + "--";
        }
        if (strAddress.length() == 0) {
            if (strErrMsg.length() > 0)
                strErrMsg += "\n";
            strErrMsg += "--" + getString(R.string.m03_address) + "--";
        }

        // 檢查還是有問題
        if (strErrMsg.length() > 0) {
            // Nothing is sent while any field is empty; doRegFirst runs only when all three
            // trimmed values are non-empty.
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strErrMsg);
        } else {
            doRegFirst(strCellPhone, strTelPhone, strAddress);
        }
    }

    private void goM03I05RegFinish() {
        Bundle bundle = new Bundle();
        // These keys must match the ones CM03I05_RegFinished.getBundleData reads.
        bundle.putSerializable("nowHosp", nowHosp);             // 醫院資料
        bundle.putSerializable("myPatInfo", myPatInfo);         // 病資訊
        bundle.putSerializable("myRegInfo", myRegInfo);         // 掛號資訊
        bundle.putSerializable("myPatInfoInput", myPatInfoInput);    // 使用者Input
        Intent i = new Intent(this, CM03I05_RegFinished.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Ws:06,初診掛號作業
     * @param strCellPhone
     * @param strTelPhone
     * @param strAddress
     */
    private void doRegFirst(String strCellPhone, String strTelPhone, String strAddress) {
        // Declared final so the worker thread and the Handler share one instance; the Handler
        // reads its strErrorID only after the worker's call has returned.
        final CWS06_DoRegFirst myWebServices = new CWS06_DoRegFirst();
        // 先訂出資料要放入的原件跟執行緒
        showProgressDialog(getString(R.string.loading));
        // 資料傳回後要做的事
        Handler handler = new Handler() {
            // Runs on the UI thread that created the Handler, so hiding the dialog and starting
            // the next activity happen there.
            public void handleMessage(Message msg) {
                hideProgressDialog();
                // An empty strErrorID counts as success; any other value shows the error and stays
                // on this screen so the user can retry.
                if (!myWebServices.strErrorID.equals("")){
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                }else{
                    goM03I05RegFinish();
                }
            }
        };
        // 開始抓資料
        new Thread() {
            public void run() {
                // The network call blocks this worker thread; myRegInfo is written before the
                // message is sent, so goM03I05RegFinish passes the new value on.
                myRegInfo = myWebServices.doWS06RegFirst(nowHosp.hospitalID, myPatInfoInput.idType, myPatInfoInput.idNumber, myPatInfoInput.birthday, myPatInfoInput.isShowFullName, data4reg.opdDate, data4reg.deptID, data4reg.opdTimeID, data4reg.doctorID, data4reg.roomLocation, data4reg.subDoctorID, strCellPhone, strTelPhone, strAddress);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 取得Intent帶過來的資料
     * 初診：nowHosp, data4reg, myPatInfor, myPatInfoInput
     */
    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // The launching intent must carry all four extras, since getExtras() returns null when
        // there are none.
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        data4reg = (CWS04_Data4Reg) bundle.getSerializable("data4reg");
        myPatInfo = (CWS11_PatQry) bundle.getSerializable("myPatInfo");
        myPatInfoInput = (CPatInfoInput) bundle.getSerializable("myPatInfoInput");
    }

    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i04_title_reg_first));
        // 顯示 back 返回鍵
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
