/*
 * Takes a patient's identity, birthday and optional video-visit contact details for the clinic
 * slot given in the launching intent, then registers the patient through two web-service calls.
 * onCreate reads the hospital and slot from the extras, loads the ID types, builds the form, and
 * asks the WS242 service whether the slot offers video visits. On submit, checkInput validates the
 * form and getPatInfo queries the patient. A first-visit patient is offered the first-visit
 * screen; anyone else goes on to doReg and then the finished screen. Each call runs on a new
 * Thread that stores its result in a field and signals a Handler created on the UI thread, which
 * reads that field.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CIdTypes;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CAdapterIdTypes;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.Common.CTaiwanCity;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS04_Data4Reg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS05_DoReg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS242_Can_Video;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

/**
 * The activity also acts as the listener for the family-selection dialog, so picking a family
 * member calls back into onSelectFamilyClick.
 */
public class CM03I03_Registration extends CRegBase implements CDialogSelectFamily.Listener {
    /**
     * This calendar is the birthday actually sent to the services. checkInput formats it as
     * yyyyMMdd and ignores the birthday text box, which is only validated. It is updated by the
     * date picker and replaced when a family member is picked.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());
    /**
     * The worker thread in getWS242_ask_can_reg fills this list, and its handler reads it
     * afterwards. Only the first element's isvideodpt flag is consulted.
     */
    private ArrayList<CWS242_Can_Video> myWS242_Can_Video;
    /**
     * The ID-type spinner is indexed in parallel with this list, so a spinner position maps
     * directly to an element here.
     */
    private ArrayList<CIdTypes> aryIDTypes;

    /**
     * Built by checkInput just before the patient query. doReg later reads its isShowFullName, and
     * it is handed to both follow-up screens.
     */
    private CPatInfoInput myPatInfoInput;
    /**
     * Set by the WS11 worker thread. The handlers read isFirst from it to choose between the
     * first-visit path and normal registration.
     */
    private CWS11_PatQry myPatInfo;
    /**
     * The selected clinic slot from the intent. doReg and the WS242 query read its date,
     * department, time, doctor and room fields.
     */
    private CWS04_Data4Reg data4reg;
    /**
     * Registration result from the WS05 worker thread, passed on to the finished screen.
     */
    private CRegInfo myRegInfo;
    private CheckBox chk_video_reg;
    private LinearLayout ll_video_reg;
    private CheckBox chk_send_mail;
    /**
     * Cities parsed from the raw JSON resource. The city spinner shows them by position, and each
     * city's area list feeds the area spinner.
     */
    private List<CTaiwanCity> myCitys;
    /**
     * Kept in a field so onSelectFamilyClick can dismiss the dialog that triggered it.
     */
    private CDialogSelectFamily dlgFamily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these calls matters. The extras must be read before any service call needs
        // nowHosp or data4reg. initData must load aryIDTypes before initUI builds the spinner
        // adapter from it. The WS242 query comes last because its handler shows ll_video_reg,
        // which procVedioReg assigns inside initUI.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i03_activity_registration);
        getBundleData();
        initToolBar();
        initData();
        initUI();
        getWS242_ask_can_reg();
    }

    private void getBundleData() {
        // The two anonymous Object subclasses exist only so that reflection can log the enclosing
        // class name and this method's name.
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        // The launching intent is required to carry both serialized extras. With no extras at all,
        // myBundle is null and the next line throws.
        Bundle myBundle = this.getIntent().getExtras();
        nowHosp = (CHospital) myBundle.getSerializable("nowHosp");
        data4reg = (CWS04_Data4Reg) myBundle.getSerializable("data4reg");
    }

    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i03_reg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Wires up the form: slot summary, ID types, birthday picker, submit button, family button,
     * city and area spinners, and the video/mail sections.
     */
    private void initUI() {
        // 顯示Data 4 Reg
        initData4Reg(data4reg);
        //顯示身分類別
        CAdapterIdTypes adapterIdTypes = new CAdapterIdTypes(this, aryIDTypes);
        Spinner spIdType = (Spinner) findViewById(R.id.sp_common_id_type);
        spIdType.setAdapter(adapterIdTypes);
        //Date Picker
        final EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        // The picker writes only year, month and day into myBirthday and leaves its other fields
        // unchanged. updateBirthday then mirrors the date into the text box, e.g. 1990-05-03 is
        // shown as 1990/05/03.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, monthOfYear);
                myBirthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthday();
            }
        };
        // Each click opens the picker at the date myBirthday currently holds, so the last choice
        // or a picked family member's birthday is the starting point.
        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(CM03I03_Registration.this, android.app.AlertDialog.THEME_HOLO_LIGHT, date, myBirthday.get(Calendar.YEAR),
                        myBirthday.get(Calendar.MONTH),
                        myBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        //掛號送出
        findViewById(R.id.btn_m03I03_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInput();
            }
        });
        //家人
        Button btnFamily = (Button)findViewById(R.id.btn_m03i03_family);
        btnFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //選取家人名單按鈕
                dlgFamily = new CDialogSelectFamily();
                dlgFamily.show(getSupportFragmentManager(), "family");
            }
        });
        // The family button is hidden when there is no stored family data, so the family dialog
        // cannot be opened from here.
        if (CFamily.hasFamilyData()==false ) {
            btnFamily.setVisibility(View.GONE);
        }
        //縣市區域
        parserTaiwanCitys();
        //procedure vedio reg
        procVedioReg();
    }

    /**
     * Both checkboxes reveal or hide their input area. Each area is also hidden explicitly after
     * setChecked(false), because setting a checkbox to the value it already has does not fire the
     * listener. The outer ll_video_reg section is shown later, only when WS242 reports a video
     * department.
     */
    private void procVedioReg() {
        this.ll_video_reg = (LinearLayout)findViewById(R.id.ll_m03i03_reg_vedio);
        this.chk_video_reg = (CheckBox)findViewById(R.id.chk_m03i03_vedio_reg);
        this.chk_video_reg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout ll_video_reg_input_area = (LinearLayout)findViewById(R.id.ll_m03i03_reg_vedio_input_area);
                if (isChecked) {
                    ll_video_reg_input_area.setVisibility(View.VISIBLE);
                } else {
                    ll_video_reg_input_area.setVisibility(View.GONE);
                }
            }
        });
        this.chk_video_reg.setChecked(false);
        LinearLayout ll_video_reg_input_area = (LinearLayout)findViewById(R.id.ll_m03i03_reg_vedio_input_area);
        ll_video_reg_input_area.setVisibility(View.GONE);

        this.chk_send_mail = (CheckBox)findViewById(R.id.chk_m03i03_send_mail);
        this.chk_send_mail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout ll_send_mail_input_area = (LinearLayout)findViewById(R.id.ll_m03i03_address_area);
                if (isChecked) {
                    ll_send_mail_input_area.setVisibility(View.VISIBLE);
                } else {
                    ll_send_mail_input_area.setVisibility(View.GONE);
                }
            }
        });
        this.chk_send_mail.setChecked(false);
        LinearLayout ll_send_mail_input_area = (LinearLayout)findViewById(R.id.ll_m03i03_address_area);
        ll_send_mail_input_area.setVisibility(View.GONE);
    }


    /**
     * Builds one error text from every failed check, so all problems are reported together instead
     * of stopping at the first.
     */
    private void checkInput() {
        Log.d("--Start--", new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());

        EditText edtIdNo = (EditText) findViewById(R.id.edt_common_id_no);
        EditText edtBirthday = (EditText) findViewById(R.id.edt_common_birthday);
        Spinner spIdType = (Spinner) findViewById(R.id.sp_common_id_type);
        // The ID number is trimmed and upper-cased before validation, and it is sent in this
        // normalised form.
        String strIDNO = edtIdNo.getText().toString().trim().toUpperCase();
        String strIDType = aryIDTypes.get(spIdType.getSelectedItemPosition()).id_type;
        String strBirthday = edtBirthday.getText().toString().trim();
        String strErrMsg = CCommonAPI.checkPatQryInput(strIDType, strIDNO,  getString(R.string.common_id_no),
                strBirthday, getString(R.string.common_birthday));
        // Phone and address checks apply only to video registration, and the two address parts are
        // checked only when mailing is also ticked. Each missing item is added on its own line,
        // e.g. an empty phone and road give "--phone--", a newline, then "--address-road--".
        if (chk_video_reg.isChecked()==true) {
            EditText telNo = (EditText) findViewById(R.id.edt_m03i03_cellphone);
            if (telNo.getText().toString().trim().length()==0) {
                if (strErrMsg.length()!=0) {
                    strErrMsg += "\n";
                }

                strErrMsg += "--"+getString(R.string.common_your_phone)+"--";
            }
            if (chk_send_mail.isChecked()==true) {
                EditText address = (EditText) findViewById(R.id.edt_m03i03_address_01);
                if (address.getText().toString().trim().length()==0) {
                    if (strErrMsg.length()!=0) {
                        strErrMsg += "\n";
                    }

                    strErrMsg += "--"+getString(R.string.common_your_address)+"-"+getString(R.string.common_address_road)+"--";
                }

                address = (EditText) findViewById(R.id.edt_m03i03_address_04);
                if (address.getText().toString().trim().length()==0) {
                    if (strErrMsg.length()!=0) {
                        strErrMsg += "\n";
                    }

                    strErrMsg += "--"+getString(R.string.common_your_address)+"-"+getString(R.string.common_address_no)+"--";
                }
            }
        }
        // Any non-empty error text blocks the query. The dialog prefixes the list with a "please
        // input" line.
        if (strErrMsg.length()>0) {
            showErrMessage(getString(R.string.common_input_error),
                    getString(R.string.common_please_input_data_below) +'\n'+strErrMsg);
        } else {
            // Locale.TAIWAN only fixes the formatting locale; yyyyMMdd yields Gregorian digits,
            // e.g. 3 May 1990 becomes "19900503".
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            myPatInfoInput = new CPatInfoInput();
            myPatInfoInput.idType = aryIDTypes.get(spIdType.getSelectedItemPosition()).id_type;
            myPatInfoInput.idNumber = strIDNO;
            myPatInfoInput.birthday = s.format(myBirthday.getTime());
            // The full-name flag is sent as the strings "Y" or "N", defaulting to "N" unless the
            // switch is on.
            myPatInfoInput.isShowFullName = "N";
            Switch ckbShowFullName = (Switch)findViewById(R.id.sw_m03i03_show_full_name);
            if (ckbShowFullName.isChecked()) {
                myPatInfoInput.isShowFullName = "Y";
            }

            getPatInfo(myPatInfoInput.idType, myPatInfoInput.idNumber, myPatInfoInput.birthday);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user must choose. Both
     * buttons clear app_mAlertDialog; only OK continues to the first-visit screen.
     */
    private void askRegFirst() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CM03I03_Registration.this);
        builder.setMessage(getString(R.string.m03_ask_reg_first));
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                app_mAlertDialog = null;
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                app_mAlertDialog = null;
                goM03I04RegFirst();
            }
        });

        builder.setCancelable(false);
        app_mAlertDialog = builder.create();
        app_mAlertDialog.show();
    }

    /**
     * Runs the patient query on a background thread, and its handler decides the next step.
     * Failure is signalled by a non-empty strErrorID, not by an exception.
     */
    private void getPatInfo(final String strIDType , final String strIDNO, final String strBirthday) {
        final CWS11_PatQry myWebServices = new CWS11_PatQry();
        showProgressDialog(getString(R.string.loading));
        // The Handler is created on the UI thread and so delivers its message there. That is what
        // allows the handler to touch views and show dialogs after the worker posts.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                } else {
                    // A first-visit patient is never sent to doReg from here and is offered the
                    // first-visit flow instead.
                    if (myPatInfo.isFirst.equals("Y")) {
                        askRegFirst();
                    } else {
                        String isVideo = "Y";
                        String phone = "";
                        String site = "";
                        // When video is off, isVideo is "N" and phone and site stay empty strings.
                        // When video is on, the address is assembled from its parts even if mail
                        // is unticked.
                        if (chk_video_reg.isChecked()==true) {
                            EditText telNo = (EditText) findViewById(R.id.edt_m03i03_cellphone);
                            EditText addr01 = (EditText) findViewById(R.id.edt_m03i03_address_01);
                            EditText addr02 = (EditText) findViewById(R.id.edt_m03i03_address_02);
                            EditText addr03 = (EditText) findViewById(R.id.edt_m03i03_address_03);
                            EditText addr04 = (EditText) findViewById(R.id.edt_m03i03_address_04);
                            EditText addr05 = (EditText) findViewById(R.id.edt_m03i03_address_05);
                            EditText addr06 = (EditText) findViewById(R.id.edt_m03i03_address_06);
                            Spinner spCitys = (Spinner) findViewById(R.id.sp_m03i03_city);
                            Spinner spAreas = (Spinner) findViewById(R.id.sp_m03i03_zip);
                            phone = telNo.getText().toString().trim();
                            // The site is "city,area," followed by the road with its suffix, then
                            // optional lane and alley parts, the number, an optional floor, and an
                            // optional dash-prefixed extra. Blank optional boxes are skipped, e.g.
                            // with no lane or alley the number follows the road directly.
                            site = myCitys.get(spCitys.getSelectedItemPosition()).city + ",";
                            // The area position indexes the selected city's own area list, because
                            // selecting a city rebuilds the area adapter from that city.
                            site += myCitys.get(spCitys.getSelectedItemPosition()).area.get(spAreas.getSelectedItemPosition()).text + ",";
                            site += addr01.getText().toString().trim() + getString(R.string.common_address_road);
                            if (!addr02.getText().toString().trim().equals("")) {
                                site += addr02.getText().toString().trim() + getString(R.string.common_address_lane);
                            }

                            if (!addr03.getText().toString().trim().equals("")) {
                                site += addr03.getText().toString().trim() + getString(R.string.common_address_alley);
                            }

                            site += addr04.getText().toString().trim() + getString(R.string.common_address_no);

                            if (!addr05.getText().toString().trim().equals("")) {
                                site += addr05.getText().toString().trim() + getString(R.string.common_address_floor);
                            }

                            if (!addr06.getText().toString().trim().equals("")) {
                                site += getString(R.string.common_address_dash) + addr06.getText().toString().trim();
                            }
                        } else {
                            isVideo = "N";
                        }
                        doReg(strIDType, strIDNO, strBirthday, isVideo, phone, site);
                    }
                }
            }
        };
        // The worker only stores myPatInfo and posts message 0. The message content is unused,
        // since the handler reads state from fields.
        final Thread mRunnable = new Thread() {
            @Override
            public void run() {
                myPatInfo = myWebServices.getWS11PatQry(nowHosp.hospitalID, strIDType, strIDNO, strBirthday);
                handler.sendEmptyMessage(0);
            }
        };
        mRunnable.start();
    }

    private void updateBirthday() {
        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        ((EditText)findViewById(R.id.edt_common_birthday)).setText(s.format(myBirthday.getTime()));
    }

    private void initData() {
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();
    }

    /**
     * Sends the registration with the patient fields, the full-name flag from myPatInfoInput, and
     * the slot fields from data4reg. myPatInfoInput must already be set by checkInput.
     */
    private void doReg(final String strIDType , final String strIDNO, final String strBirthday, final String isVideo,
                       final String strPhone, final String strSite) {
        final CWS05_DoReg myWebServices = new CWS05_DoReg();
        showProgressDialog(getString(R.string.loading));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                } else {
                    // The finished screen opens only on success and only for a patient who is not
                    // a first visitor; otherwise nothing further happens here.
                    if (myPatInfo.isFirst.equals("Y") ==false) {
                        goM03I05RegFinish();
                    }
                }
            }
        };
        final Thread mRunnable = new Thread() {
            @Override
            public void run() {
                myRegInfo = myWebServices.doWS05Registration(nowHosp.hospitalID, strIDType, strIDNO, strBirthday, myPatInfoInput.isShowFullName
                    , data4reg.opdDate, data4reg.deptID, data4reg.opdTimeID, data4reg.doctorID
                    , data4reg.roomLocation, data4reg.subDoctorID, isVideo, strPhone, strSite);
                handler.sendEmptyMessage(0);
            }
        };
        mRunnable.start();
    }

    /**
     * 取得WS242：CWS242_Can_Video
     * 視訊掛號科別,醫師
     */
    private void getWS242_ask_can_reg() {
        // The handler only reveals the video section. An empty result or a first element whose
        // isvideodpt is not "Y" leaves it as the layout set it.
        final CWS242_Can_Video myWebServices = new CWS242_Can_Video();
        showProgressDialog(getString(R.string.loading));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                } else {
                    //視訊科別醫生
                    if (myWS242_Can_Video.size()>0) {
                        if (myWS242_Can_Video.get(0).isvideodpt.equals("Y")) {
                            ll_video_reg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        final Thread mRunnable = new Thread() {
            @Override
            public void run() {
                WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The query covers the same hospital, date, department, time and doctor as the
                // slot being registered.
                myWS242_Can_Video = myWebServices.getCWS242(nowHosp.hospitalID, data4reg.opdDate, data4reg.deptID, data4reg.opdTimeID, data4reg.doctorID);
                handler.sendEmptyMessage(0);
            }
        };
        mRunnable.start();
    }

    /**
     * Loads the city and area lists from the raw JSON resource through Gson and wires the two
     * spinners so the area choices follow the selected city.
     */
    private void parserTaiwanCitys() {
        Resources res = getResources();
        InputStream in_s = res.openRawResource(R.raw.taiwan);
        String json = CCommonAPI.stream2string(in_s);
        Gson gson = new Gson();
        // The TypeToken subclass keeps the generic List<CTaiwanCity> type, which Gson needs to
        // build CTaiwanCity elements instead of untyped maps.
        myCitys = gson.fromJson(json, new TypeToken<List<CTaiwanCity>>(){}.getType());

        // ArrayAdapter displays each item through its toString().
        ArrayAdapter<CTaiwanCity> adapterCitys = new ArrayAdapter<CTaiwanCity>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, myCitys);
        Spinner spCitys = (Spinner)findViewById(R.id.sp_m03i03_city);
        spCitys.setAdapter(adapterCitys);
        Spinner spAreas = (Spinner)findViewById(R.id.sp_m03i03_zip);
        // The area spinner starts with the first city's areas, so the JSON is required to hold at
        // least one city; an empty list would throw here.
        ArrayList<Object> myText = new ArrayList<Object>(myCitys.get(0).area);
        ArrayAdapter<Object> adapterAreas = new ArrayAdapter<Object>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, myText);
        spAreas.setAdapter(adapterAreas);
        // Each city selection replaces the area adapter, which drops any earlier area choice and
        // starts again at the first area of the new city.
        spCitys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Object> myText = new ArrayList<Object>(myCitys.get(position).area);
                ArrayAdapter<Object> adapterAreas = new ArrayAdapter<Object>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, myText);
                Spinner spAreas = (Spinner)findViewById(R.id.sp_m03i03_zip);
                spAreas.setAdapter(adapterAreas);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Passes the hospital, patient info, registration result and input on to the finished screen
     * under fixed keys. This activity is not finished, so it stays on the back stack.
     */
    private void goM03I05RegFinish() {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("nowHosp", nowHosp);
        mBundle.putSerializable("myPatInfo", myPatInfo);
        mBundle.putSerializable("myRegInfo", myRegInfo);
        mBundle.putSerializable("myPatInfoInput", myPatInfoInput);
        Intent intent = new Intent(CM03I03_Registration.this, CM03I05_RegFinished.class);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * Passes data4reg along with the patient data so the first-visit screen has the slot to
     * register for.
     */
    private void goM03I04RegFirst() {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("nowHosp", nowHosp);
        mBundle.putSerializable("myPatInfo", myPatInfo);
        mBundle.putSerializable("myPatInfoInput", myPatInfoInput);
        mBundle.putSerializable("data4reg", data4reg);
        Intent intent = new Intent(CM03I03_Registration.this, CM03I04_Regustration_First.class);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    //選取家人後的資料
    @Override
    public void onSelectFamilyClick(CFamily myFamily) {
        // The dialog reference is required to be set by the family button's click; this callback
        // only arrives from that dialog.
        dlgFamily.dismiss();
        setFamily(myFamily);
        // Replaces the birthday calendar with the inherited myBirthdayInput, so later picker
        // openings and the submitted yyyyMMdd birthday use that calendar.
        myBirthday = myBirthdayInput;
    }
}
