/*
 * Shows the details of one booked registration and lets the user cancel it, set or clear a
 * reminder alarm, and apply for or start a video consultation. onCreate first reads the hospital,
 * registration and two patient objects from the intent extras, so every later method can rely on
 * those fields. Each web-service call (cancel, video apply, video start) runs on a new thread,
 * stores its result in a field or in the service object, then posts an empty message to a Handler
 * built on the UI thread; that Handler hides the progress dialog and reacts to the result. The
 * reminder time is kept in myDefaultNotiDt, which setDateTime replaces and clicked_OK saves or
 * clears before the screen closes.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.BaseClass.CRemind;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.Common.CTaiwanCity;
import tw.com.valrolin.ys.regapp.Common.CTaiwanZip;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS08_RegCancel;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS241_VideoReg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS244_StartVideoMetting;
import tw.org.calneria.phonereg.R;

public class CM03I08_RegDetail  extends CRegBase {
    /**
     * Registration being shown; its dates, IDs and video flags drive both the display and every
     * web-service request.
     */
    private CRegInfo myRegInfo;
    /**
     * Patient query result; its idType decides whether the video requests send patNumber or
     * idNumber.
     */
    private CWS11_PatQry myPatInfo;
    /**
     * Patient input data; only the cancel request uses its idType, idNumber and birthday.
     */
    private CPatInfoInput myPatInfoInput;

    /**
     * Reminder time shown on screen and passed to the alarm on OK. It is overwritten by
     * setDateTime.
     */
    private Calendar myDefaultNotiDt;

    /**
     * Filled by the worker thread in doWSRegVideoMeeting and read by its Handler after the thread
     * posts a message.
     */
    private ArrayList<CWS241_VideoReg> myWS241List;
    /**
     * Filled by the worker thread in doWS244 and read by its Handler afterwards.
     */
    private ArrayList<CWS244_StartVideoMetting> myWS244List;

    /**
     * Set by the contact dialog's OK button just before doWSRegVideoMeeting starts. Its worker
     * thread reads them.
     */
    String strAddress, strPhone;
    /**
     * City list parsed from the raw resource. The city and zip spinner positions index straight
     * into it.
     */
    private List<CTaiwanCity> myCitys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getBundleData must run before initUI, because initUI and procVideoReg read myRegInfo at
        // once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i08_activity_reg_detail);

        getBundleData();
        initToolBar();
        initUI();
    }

    private void initUI() {
        // The cancel button sends the cancel request right away, with no confirmation step.
        Button btnCancelReg = (Button) findViewById(R.id.btn_m03i03_cancel_this_reg);
        btnCancelReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancelReg();
            }
        });

        // 初始化 顯示
        initReginfo(myRegInfo);

        // 就診前進行通知
        String defaultDateTime = myRegInfo.opdDate + "0800";
        // 查詢現在資料庫內有設定掛號資訊嗎?
        ArrayList<CRemind> alRemindList = CRemind.getDBRemindbyRegCode(myRegInfo.regCode);
        // A reminder already stored for this regCode wins over the default. Otherwise an opdDate
        // in yyyyMMdd form gets "0800" appended, which gives 08:00 on the visit day in
        // yyyyMMddHHmm form.
        defaultDateTime = (alRemindList.size() > 0) ? alRemindList.get(0).dt_remind : defaultDateTime;
        myDefaultNotiDt = CCommonAPI.str2calendar(defaultDateTime, "yyyyMMddHHmm");
        displayNotificationDT();

        // 初始化提醒
        initRemind( myDefaultNotiDt );

        // The switch starts on only when a reminder is already stored. clicked_OK reads its final
        // state to decide whether to save or delete.
        Switch swMe = (Switch) findViewById(R.id.sw_common_remind_me);
        if (alRemindList.size() > 0) {
            swMe.setChecked( true );
        } else {
            swMe.setChecked( false );
        }

        // 檢視操作說明
        TextView textView = (TextView) findViewById(R.id.txt_m03i08_vedio_meeting_manual);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual page in one chosen browser package first. If that package is
                // missing, the catch clears the package so any app that can view the link is used.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hospital.example/covid19-opdnote.htm"));
                // NEW_TASK lets the viewer start as its own task.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.setPackage("com.android.chrome");
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    myIntent.setPackage(null);
                    startActivity(myIntent);
                }
            }
        });

        // OK persists the reminder choice and closes the screen. See clicked_OK.
        Button btnOkReg = (Button) findViewById(R.id.btn_m03i08_sure);
        btnOkReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked_OK();
            }
        });

        // Runs last, after the reminder views are set up, to configure the video section.
        procVideoReg();
    }

    /**
     * The video section is shown only when videodpt is exactly "Y". The button's text and enabled
     * state then follow videouse: "Y" offers to apply, "E" offers to start, and "N" disables it.
     * Any other value leaves the layout's own text unchanged.
     */
    private void procVideoReg() {
        LinearLayout llVideoReg = (LinearLayout) findViewById(R.id.ll_m03i08_vedio_meeting);
        if (myRegInfo.videodpt.equals("Y")) {
            llVideoReg.setVisibility(View.VISIBLE);
        } else {
            llVideoReg.setVisibility(View.GONE);
        }

        Button btnVideoReg = (Button) findViewById(R.id.btn_m03i08_vedio_meeting);
        if (myRegInfo.videouse.equals("Y")) {
            btnVideoReg.setText(getString(R.string.m03_video_reg_apply));   // 掛號
        } else if (myRegInfo.videouse.equals("E")) {
            btnVideoReg.setText(getString(R.string.m03_video_start));       // 登入
            String videoestiTime = myRegInfo.videoestiTime;
            // videoestiTime is parsed as yyyyMMddHHmmss. If parsing fails, DDate keeps the time it
            // was created, which is never after the later new Date(), so the button stays enabled.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date DDate = new Date();
            try {
                DDate = formatter.parse(videoestiTime);
            } catch (Exception e) {
            }
            // A time estimate still in the future disables the start button for now. The check
            // runs only once, when the screen is built.
            if (DDate.compareTo(new Date()) > 0) {
                btnVideoReg.setEnabled(false);
            }
        }else if (myRegInfo.videouse.equals("N")) {
            btnVideoReg.setText(getString(R.string.m03_video_can_not_reg));  // 無法視訊
            btnVideoReg.setEnabled(false);
        }
        // 掛號 登入 無法視訊
        btnVideoReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doVedioMeetingClick();
            }
        });
    }

    /**
     * Routes a click by videouse: "Y" leads to the apply flow and "E" to the start flow. Other
     * values do nothing, and a disabled button never reaches this method.
     */
    private void doVedioMeetingClick() {

        if (myRegInfo.videouse.equals("Y")) {
            askRegVedioMeeting();
        } else if (myRegInfo.videouse.equals("E")) {
            doStartVedio();
        }
    }

    /**
     * Asks for confirmation before applying. Only the positive button goes on to the
     * contact-details dialog; the negative button just closes.
     */
    private void askRegVedioMeeting() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.m03_video_reg));
        dialog.setMessage(getString(R.string.m03_video_reg_check));
        dialog.setPositiveButton(getString(R.string.common_sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showPhoneAddressDialog();
            }
        });
        dialog.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.create().show();
    }

    /**
     * Builds the contact dialog that collects a phone number and, optionally, a postal address. It
     * checks the input and writes strPhone and strAddress before starting the video registration
     * request.
     */
    private void showPhoneAddressDialog() {
        View iView = LayoutInflater.from(this).inflate(R.layout.m03i08_dialog_video_reg, null);
        AlertDialog.Builder iDialogBuilder = new AlertDialog.Builder(this);
        iDialogBuilder.setTitle(getString(R.string.m03_please_input_contact_method));
        iDialogBuilder.setView(iView);
        EditText edtPhone = iView.findViewById(R.id.edt_m03i08_pa_dla__phone);
        EditText edt_m03i08_pa_dla__address_01 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_01);
        EditText edt_m03i08_pa_dla__address_02 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_02);
        EditText edt_m03i08_pa_dla__address_03 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_03);
        EditText edt_m03i08_pa_dla__address_04 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_04);
        EditText edt_m03i08_pa_dla__address_05 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_05);
        EditText edt_m03i08_pa_dla__address_06 = iView.findViewById(R.id.edt_m03i08_pa_dla__address_06);
        Spinner sp_m03i08_pa_dla__city = iView.findViewById(R.id.sp_m03i08_pa_dla__city);
        Spinner sp_m03i08_pa_dla__zip = iView.findViewById(R.id.sp_m03i08_pa_dla__zip);
        CheckBox chk_m03i08_pa_dla__send_mail = iView.findViewById(R.id.chk_m03i08_pa_dla__send_mail);
        final LinearLayout ll_m03i08_pa_dla__address = iView.findViewById(R.id.ll_m03i08_pa_dla__address);
        // The address section and the second phone row stay hidden until the mail checkbox is
        // ticked. The listener below shows or hides both of them together.
        ll_m03i08_pa_dla__address.setVisibility(View.GONE);
        final LinearLayout ll_m03i08_pa_dla__line_tel = iView.findViewById(R.id.ll_m03i08_pa_dla__line_tel);
        ll_m03i08_pa_dla__line_tel.setVisibility(View.GONE);
        chk_m03i08_pa_dla__send_mail.setChecked(false);
        chk_m03i08_pa_dla__send_mail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(chk_m03i08_pa_dla__send_mail.isChecked() )
                {
                    ll_m03i08_pa_dla__address.setVisibility(View.VISIBLE);
                    ll_m03i08_pa_dla__line_tel.setVisibility(View.VISIBLE);
                } else {
                    ll_m03i08_pa_dla__address.setVisibility(View.GONE);
                    ll_m03i08_pa_dla__line_tel.setVisibility(View.GONE);
                }
            }
        });

        // The raw JSON resource is parsed with Gson into the city list. Each city carries its own
        // list of areas.
        String strJsonCitys = CCommonAPI.stream2string(getResources().openRawResource(R.raw.taiwan));
        Gson gson = new Gson();
        myCitys = gson.fromJson(strJsonCitys, new TypeToken<List<CTaiwanCity>>() {}.getType());
        ArrayAdapter<CTaiwanCity> adapterCity = new ArrayAdapter<CTaiwanCity>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, myCitys);
        // set CityNameList adapter to first Spinner
        sp_m03i08_pa_dla__city.setAdapter(adapterCity);
        // get zipcode item of first city in myCitys
        CTaiwanCity city = myCitys.get(0);
        // The zip spinner starts with the first city's areas, so the resource must hold at least
        // one city. A new list is built from city.area for the adapter.
        List<CTaiwanZip> list = new ArrayList<CTaiwanZip>(city.area);
        ArrayAdapter<CTaiwanZip> adapterZip = new ArrayAdapter<CTaiwanZip>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, list);
        sp_m03i08_pa_dla__zip.setAdapter(adapterZip);
        // 執行city Spinner, click item ==> zip Spinner content change
        sp_m03i08_pa_dla__city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                       long id) {
                // Choosing a city rebuilds the zip adapter from that city's areas, so a zip
                // position is always read against the selected city.
                CTaiwanCity city = myCitys.get(position);
                List<CTaiwanZip> list = new ArrayList<CTaiwanZip>(city.area);
                ArrayAdapter<CTaiwanZip> adapter = new ArrayAdapter<CTaiwanZip>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, list);
                sp_m03i08_pa_dla__zip.setAdapter(adapter);

                // If the stored "SAVE" flag is true, the zip spinner jumps to the stored "YSHIP"
                // index (default 0). The same index is used whichever city is chosen.
                SharedPreferences getShared = getSharedPreferences("tocc", MODE_PRIVATE);
                // 取得勾選狀態
                boolean save = getShared.getBoolean("SAVE", false);
                if(save)
                {
                    Log.d("get YSHIP",String.valueOf(getShared.getInt("YSHIP",0)));
                    sp_m03i08_pa_dla__zip.setSelection(getShared.getInt("YSHIP",0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Not cancelable, so only the two buttons can close this dialog.
        iDialogBuilder.setCancelable(false)
                .setPositiveButton("確定",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    {
                        // Logs the class and method name, found through anonymous objects. Here
                        // the method name is onClick.
                        Log.d("--Start--", (new Object() {}.getClass().getName() +  "." + (new Object() {}.getClass().getEnclosingMethod().getName())));
                        String  strCheck = "";
                        // A blank phone gives one message; a phone shorter than 8 characters, such
                        // as "1234567", gives the other. Checks use the trimmed text.
                        if (edtPhone.getText().toString().trim().equals("")) {
                            strCheck += getString(R.string.common_please_input_your_phone);
                        } else if (edtPhone.getText().toString().trim().length() < 8) {
                            strCheck += getString(R.string.common_phone_too_short);
                        }
                        if (chk_m03i08_pa_dla__send_mail.isChecked()) {
                            // With mail ticked, the road field (01) and the number field (04) are
                            // required. A newline separates this message from any phone message.
                            if(edt_m03i08_pa_dla__address_01.getText().toString().trim().length() == 0 || edt_m03i08_pa_dla__address_04.getText().toString().trim().length() == 0) {
                                // Check 地址 "街道"＋"號"
                                if (!"".equals(strCheck)) {
                                    strCheck += "\n";
                                }
                                strCheck += getString(R.string.m03_not_complete_address);
                            }
                        }

                        // Any collected message shows an error dialog and stops here, so strPhone
                        // and strAddress keep their old values and no request is sent.
                        if (!"".equals(strCheck)) {
                            // error !="", 停止執行
                            AlertDialog.Builder iDialogBuilder = new AlertDialog.Builder(CM03I08_RegDetail.this);
                            iDialogBuilder.setTitle(getString(R.string.common_please_input_data_below));
                            iDialogBuilder.setMessage(strCheck);

                            iDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            iDialogBuilder.create();
                            iDialogBuilder.show();
                            return;
                        }

                        // Reset each time, so an unticked mail box sends an empty address.
                        strAddress = "";
                        if (chk_m03i08_pa_dla__send_mail.isChecked()) {
                            // The address is built as "city,area," then road plus its suffix, then
                            // the optional lane and alley, then the required number, the optional
                            // floor, and an optional dash part. Each optional part is added only
                            // when its trimmed field is not empty.
                            strAddress += myCitys.get(sp_m03i08_pa_dla__city.getSelectedItemPosition()).city+",";
                            // Reads the area through the city position and then the zip position.
                            // This matches the zip adapter, because a city change rebuilds that
                            // adapter.
                            strAddress += myCitys.get(sp_m03i08_pa_dla__city.getSelectedItemPosition()).area.get(sp_m03i08_pa_dla__zip.getSelectedItemPosition()).text+",";
                            strAddress += edt_m03i08_pa_dla__address_01.getText().toString().trim()+getString(R.string.common_address_road);
                            if (!edt_m03i08_pa_dla__address_02.getText().toString().trim().equals("")) {
                                strAddress += edt_m03i08_pa_dla__address_02.getText().toString().trim()+getString(R.string.common_address_lane);
                            }
                            if (!edt_m03i08_pa_dla__address_03.getText().toString().trim().equals("")) {
                                strAddress += edt_m03i08_pa_dla__address_03.getText().toString().trim()+getString(R.string.common_address_alley);
                            }
                            strAddress += edt_m03i08_pa_dla__address_04.getText().toString().trim()+getString(R.string.common_address_no);
                            if (!edt_m03i08_pa_dla__address_05.getText().toString().trim().equals("")) {
                                strAddress += edt_m03i08_pa_dla__address_05.getText().toString().trim()+getString(R.string.common_address_floor);
                            }
                            if (!edt_m03i08_pa_dla__address_06.getText().toString().trim().equals("")) {
                                strAddress += getString(R.string.common_address_dash) + edt_m03i08_pa_dla__address_06.getText().toString().trim();
                            }
                        }

                        strPhone = edtPhone.getText().toString().trim();
                        Log.d("Address", strAddress);
                        Log.d("strPhone", strPhone);
                        // Runs only after validation passes and both fields are set.
                        doWSRegVideoMeeting();
                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = iDialogBuilder.create();
        alertDialog.show();
    }

    // 掛視訊號
    private void doWSRegVideoMeeting() {
        // Sends the video registration request. On success it shows a message and leaves the
        // screen; a "not successful" reply shows a failure message.
        Log.d("--Start--", (new Object() {}.getClass().getName() + "." + (new Object() {}.getClass().getEnclosingMethod().getName())));

        // Final so the Handler can read strErrorID and strErrMsg, which the service sets during
        // the call.
        final CWS241_VideoReg myWebServices = new CWS241_VideoReg();

        showProgressDialog(getString(R.string.loading));
        // 畫面更新需使用，若沒有handler會出現<只能在主執行緒操作>的錯誤
        @SuppressLint("HandlerLeak") final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 收到訊息後執行
                hideProgressDialog();
                // A service-level error is shown first and ends the handling, so the result list
                // is not checked.
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // Only the first result's isSuccess is checked. An empty list shows nothing more
                // once the progress dialog is hidden.
                if (myWS241List.size() > 0) {
                    if (myWS241List.get(0).isSuccess.equals("Y")) {
                        //** request success ***
                        showMessageAndBack(getString(R.string.m03_video_reg_finish), getString(R.string.m03_video_reg_finish_msg));
                    } else {
                        showErrMessage(getString(R.string.m03_video_reg_fail), getString(R.string.m03_video_reg_fail_msg));
                    }
                }

            }
        };

        Thread myThread = new Thread() {
            @Override
            public void run() {
                String strPatNumber = "";
                String strIDNumber = "";

                // idType "1" sends the patient number with an empty ID number. Any other type
                // sends the ID number with an empty patient number.
                if (myPatInfo.idType.equals("1")) {
                    strPatNumber = myPatInfo.patNumber;
                } else {
                    strIDNumber = myPatInfo.idNumber;
                }

                // The device's current Wi-Fi IPv4 address, in dotted form, goes with the request.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                // Blocking network call, which is why it runs off the UI thread. strPhone and
                // strAddress come from the contact dialog.
                myWS241List = myWebServices.getCWS241(
                        nowHosp.hospitalID,
                        strPatNumber, strIDNumber, myPatInfo.idType,
                        myRegInfo.opdDate,  myRegInfo.doctorID, myRegInfo.opdTimeID, myRegInfo.deptID,
                        ip,
                        strPhone,
                        strAddress
                );
                // Posted only after myWS241List is assigned, so the Handler reads the new result.
                uiHandler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    // 開始視訊
    private void doStartVedio() {
        //--- 是否可以開始視訊 ----
        String videoestiTime = myRegInfo.videoestiTime;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date DDate = new Date();
        try {
            DDate = formatter.parse(videoestiTime);
        } catch (Exception e) {}

        if(DDate.compareTo(new Date())>0) {
            showErrMessage(getString(R.string.common_error), getString(R.string.m03_video_reg_too_early));
        } else {
            doWS244();
        }
    }

    // 開始視訊
    private void doWS244() {
        // Sends the start-video request and then opens the registration's video URL. Errors and an
        // isSuccess of "N" only produce toasts.
        final CWS244_StartVideoMetting myWebServices = new CWS244_StartVideoMetting();

        showProgressDialog(getString(R.string.loading));
        // 畫面更新需使用，若沒有handler會出現<只能在主執行緒操作>的錯誤
        @SuppressLint("HandlerLeak") final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 收到訊息後執行
                hideProgressDialog();
                // A service error only shows a toast, and handling continues.
                if (!myWebServices.strErrorID.equals("")) {
                    Toast.makeText(CM03I08_RegDetail.this, myWebServices.strErrMsg, Toast.LENGTH_LONG).show();
                }

                // Only the first result is checked. Its own message is shown when isSuccess is
                // "N".
                if (myWS244List.size() > 0) {
                    if (myWS244List.get(0).isSuccess.equals("N")) {
                        //** request failed ***
                        Toast.makeText(CM03I08_RegDetail.this, myWS244List.get(0).message, Toast.LENGTH_LONG).show();
                    }
                }

                // Whatever the toasts showed, videourl is opened with the same browser-first, then
                // any-viewer fallback used for the manual link.
                String videourl = myRegInfo.videourl;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videourl));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.setPackage("com.android.chrome");
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    myIntent.setPackage(null);
                    startActivity(myIntent);
                }
            }
        };

        Thread myThread = new Thread() {
            @Override
            public void run() {
                String strPatNumber = "";
                String strIDNumber = "";

                // Same identifier rule as the video registration request: idType "1" sends
                // patNumber, otherwise idNumber.
                if (myPatInfo.idType.equals("1")) {
                    strPatNumber = myPatInfo.patNumber;
                } else {
                    strIDNumber = myPatInfo.idNumber;
                }

                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                // Same patient and registration fields as the video registration request, but
                // without phone or address.
                myWS244List = myWebServices.getCWS244(
                        nowHosp.hospitalID,
                        strPatNumber, strIDNumber, myPatInfo.idType,
                        myRegInfo.opdDate,  myRegInfo.doctorID, myRegInfo.opdTimeID, myRegInfo.deptID,
                        ip
                );
                // Posted after myWS244List is assigned.
                uiHandler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    /**
     * Shows myDefaultNotiDt as yyyy/MM/dd HH:mm, for example 08:00 as "08:00" after the date.
     */
    private void displayNotificationDT() {
        String fmtDT = CCommonAPI.calendar2str(myDefaultNotiDt, "yyyy/MM/dd HH:mm");
        ((TextView)findViewById(R.id.edt_common_dt_notification)).setText(fmtDT);
    }

    @Override
    protected void setDateTime()  {
        Log.d("--Start--", (new Object() {}.getClass().getName() + "\n" + (new Object() {}.getClass().getEnclosingMethod().getName())));
        myDefaultNotiDt = getDialogDateTime();
        displayNotificationDT();
    }

    /**
     * Expects extras under the keys "nowHosp", "myRegInfo", "myPatInfo" and "myPatInfoInput". With
     * no extras at all, bd is null and the first getSerializable throws.
     */
    private void getBundleData() {
        Log.d("--Start--", (new Object() {}.getClass().getName() + "." + (new Object() {}.getClass().getEnclosingMethod().getName())));

        Bundle bd = this.getIntent().getExtras();
        // Assigns the inherited nowHosp. All three web-service calls and both alarm calls read its
        // hospital data.
        nowHosp = (CHospital)bd.getSerializable("nowHosp");
        myRegInfo = (CRegInfo) bd.getSerializable("myRegInfo");

        myPatInfo = (CWS11_PatQry)bd.getSerializable("myPatInfo");

        myPatInfoInput = (CPatInfoInput) bd.getSerializable("myPatInfoInput");
    }

    private void initToolBar() {
        Log.d("--Start--", (new Object() {}.getClass().getName() +  "." + (new Object() {}.getClass().getEnclosingMethod().getName())));
        // The title is the registration-query one, and the up arrow is enabled.
        getSupportActionBar().setTitle(getString(R.string.m03i06_title_reg_qry));   // 掛號查詢
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Cancels the registration using the patient input's identity and birthday along with the
     * registration's date, dept, time slot, doctor and room. Only the service's error fields
     * decide between the error message and success.
     */
    private void doCancelReg() {
        final CWS08_RegCancel myWebServices = new CWS08_RegCancel();
        final CWS08_RegCancel[] myCancelReg = new CWS08_RegCancel[1];

        showProgressDialog(getString(R.string.loading));
        final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                // Any error ID stops handling with the service error shown. Otherwise success is
                // announced with an empty title and the screen goes back.
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                showMessageAndBack("", "取消掛號成功");
            }
        };

        // The cancel call blocks, so it runs on this thread, and the Handler above runs the UI
        // update afterwards.
        Thread myThread = new Thread() {
            @Override
            public void run() {
                // WebServices
                myCancelReg[0] = myWebServices.doCancelReg(
                        nowHosp.hospitalID,
                        myPatInfoInput.idType, myPatInfoInput.idNumber,  myPatInfoInput.birthday,
                        myRegInfo.opdDate, myRegInfo.deptID,
                        myRegInfo.opdTimeID, myRegInfo.doctorID, myRegInfo.roomID
                );

                uiHandler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    /**
     * Reads the switch only when OK is pressed. On, it saves an alarm for myDefaultNotiDt; off, it
     * deletes any alarm for this registration. The screen then finishes either way.
     */
    private void clicked_OK() {
        Switch sw = (Switch)findViewById(R.id.sw_common_remind_me);
        if(sw.isChecked()) {
            CRemind.setRegAlarm(nowHosp, myRegInfo, myDefaultNotiDt);
        } else {
            CRemind.delRegAlarm(nowHosp, myRegInfo);
        }
        finish();
    }
}
