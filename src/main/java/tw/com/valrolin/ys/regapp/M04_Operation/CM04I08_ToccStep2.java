/*
 * Shows a health-declaration form of symptom, job, travel, contact and group checklists plus
 * household-measure options, checks that it is complete and submits it. On create, getBundleData
 * takes the hospital, the CTocc record and the isQuick flag from the launching intent, then initUI
 * builds checkbox lists from JSON with Gson and wires the Yes/No radio groups to show or hide
 * their option panels. The send button runs doSave, which reads the checked labels back as
 * comma-joined strings and either lists every missing answer in one message or writes the answers
 * into the shared myTocc and calls newTOCC. newTOCC runs the web call on a worker thread, then on
 * the main thread either returns a pass flag to the caller (quick mode) or shows a notice dialog
 * that leads to the main menu.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTOCC_Contact;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTOCC_Job;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTOCC_Symptom;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTOCC_TRAVEL;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTocc;
import tw.org.calneria.phonereg.CAppMainMenu;
import tw.org.calneria.phonereg.R;

/**
 * nowHosp, showErrMessage, showWSErrorMessage and the progress-dialog methods are not declared
 * here and are inherited through CRegBase.
 */
public class CM04I08_ToccStep2 extends CRegBase {


    RadioGroup rgTravel;
    RadioGroup rgContact;
    RadioGroup rgGroup;
    RadioButton rTravel_Y,rTravel_N;
    RadioButton rContact_Y,rContact_N;
    RadioButton rGroup_Y,rGroup_N;
    CheckBox chkType0,chkType1,chkType2,chkType3;
    LinearLayout ll_Travel,ll_Contact,ll_Group;
    /**
     * Position 0 is the "-" placeholder, so every later position equals the month number it shows,
     * e.g. position 7 is "7"; doSave relies on this to use the selected position directly as the
     * month.
     */
    final String[] strMonths={"-","1","2","3","4","5","6","7","8","9","10","11","12"};
    /**
     * Same layout as strMonths: position n shows day n for n from 1 to 31, and position 0 means
     * nothing chosen.
     */
    final String[] strDays={"-","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31"};

    /**
     * Arrives from the previous screen through the intent; doSave overwrites its answer fields in
     * place and the same object is sent by newTOCC.
     */
    private CTocc myTocc;                               //負責輸入
    /**
     * Only the exact value "Y" selects the quick-check-in result path in newTOCC; null or any
     * other value leads to the dialog-and-menu path.
     */
    private String isQuick;                     //是否由自主ＱＲCode快速報到進入
    /**
     * Reset to "Y" at the start of every doSave and set to "N" as soon as travel, contact or group
     * is answered Yes; newTOCC returns it to the caller as IsPass.
     */
    private String isQuickPass;                 //自主ＱＲCode快速報到時，是否通過
    /**
     * The parsed lists are used only to create one checkbox per entry; what gets saved is each
     * checked box's display text, not an entry of these lists.
     */
    private ArrayList<CTOCC_Job> myJobs;                // 職業
    private ArrayList<CTOCC_Symptom> mySymptom;         // 症狀
    private ArrayList<CTOCC_Contact> myContacts;         // 接觸史
    private ArrayList<CTOCC_Contact> myGroup;         // 群聚
    private ArrayList<CTOCC_TRAVEL> myTravels;            // 旅遊史

    /**
     * Must hold text whenever the symptom option labelled "備註" is checked, because doSave then
     * stores this text instead of the label.
     */
    EditText edtTxtSymptomNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04i08_activity_tocc_step2);
        // getBundleData runs before initUI so the intent data is in place before the user can
        // press send.
        getBundleData();
        initUI();
    }

    private void initUI(){

        edtTxtSymptomNote = (EditText) findViewById(R.id.edtTxtSymptomNote);
        // The bind methods must run before doSave, since the get*String readers find answers only
        // among the checkboxes these calls add.
        bindSymptom();
        bindTravel();
        bindJob();
        bindContact();
        bindGroup();

        ll_Travel= (LinearLayout) findViewById(R.id.ll_m04i08_travel);
        // Each option panel starts hidden and is shown only while its Yes button is checked;
        // hidden boxes keep their checked state, but doSave reads them only when Yes is checked.
        ll_Travel.setVisibility(View.GONE);
        rTravel_Y= (RadioButton) findViewById(R.id.r_m04i08_travel_Y);
        rTravel_N= (RadioButton) findViewById(R.id.r_m04i08_travel_N);
        rgTravel= (RadioGroup) findViewById(R.id.rg_m04i08_travel);
        // Only the two known button ids change visibility; any other id leaves the panel as it is.
        rgTravel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.r_m04i08_travel_Y) {
                    ll_Travel.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.r_m04i08_travel_N) {
                    ll_Travel.setVisibility(View.GONE);
                }
            }
        });

        ll_Contact= (LinearLayout) findViewById(R.id.ll_m04i08_contact);
        ll_Contact.setVisibility(View.GONE);
        rContact_Y= (RadioButton) findViewById(R.id.r_m04i08_contactY);
        rContact_N= (RadioButton) findViewById(R.id.r_m04i08_contactN);
        rgContact=(RadioGroup) findViewById(R.id.rg_m04i08_contact);
        rgContact.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("chk","id"+checkedId);
                if (checkedId == R.id.r_m04i08_contactY) {
                    ll_Contact.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.r_m04i08_contactN) {
                    ll_Contact.setVisibility(View.GONE);
                }
            }
        });

        // The layout ids spell "grpup", and getGroupString and bindGroup use the same spelling, so
        // it must stay consistent across all three.
        ll_Group= (LinearLayout) findViewById(R.id.ll_m04i08_grpup);
        ll_Group.setVisibility(View.GONE);
        rGroup_Y= (RadioButton) findViewById(R.id.r_m04i08_groupY);
        rGroup_N= (RadioButton) findViewById(R.id.r_m04i08_groupN);
        rgGroup=(RadioGroup) findViewById(R.id.rg_m04i08_group);
        rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("chk","id"+checkedId);
                if (checkedId == R.id.r_m04i08_groupY) {
                    ll_Group.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.r_m04i08_groupN) {
                    ll_Group.setVisibility(View.GONE);
                }
            }
        });

        Spinner spMonth01 = (Spinner) findViewById(R.id.sp_m04i08_month01);
        // One adapter is shared by all three month spinners and another by the three day spinners,
        // since they show the same fixed arrays.
        ArrayAdapter adapterMonth = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, strMonths);
        spMonth01.setAdapter(adapterMonth);
        Spinner spMonth02 = (Spinner) findViewById(R.id.sp_m04i08_month02);
        spMonth02.setAdapter(adapterMonth);
        Spinner spMonth03 = (Spinner) findViewById(R.id.sp_m04i08_month03);
        spMonth03.setAdapter(adapterMonth);

        Spinner spDay01 = (Spinner) findViewById(R.id.sp_m04i08_day01);
        ArrayAdapter adapterDay = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, strDays);
        spDay01.setAdapter(adapterDay);
        Spinner spDay02 = (Spinner) findViewById(R.id.sp_m04i08_day02);
        spDay02.setAdapter(adapterDay);
        Spinner spDay03 = (Spinner) findViewById(R.id.sp_m04i08_day03);
        spDay03.setAdapter(adapterDay);

        chkType0= (CheckBox) findViewById(R.id.chk_m04i08_group_00);
        chkType1= (CheckBox) findViewById(R.id.chk_m04i08_group_01);
        chkType2= (CheckBox) findViewById(R.id.chk_m04i08_group_02);
        chkType3= (CheckBox) findViewById(R.id.chk_m04i08_group_03);
        // Checking option 0 clears options 1 to 3, so option 0 stands apart from the others;
        // checking options 1 to 3 does not clear option 0.
        chkType0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    chkType1.setChecked(false);
                    chkType2.setChecked(false);
                    chkType3.setChecked(false);
                }
            }
        });
        Button btnSend =  (Button) findViewById(R.id.btn_m04i08_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });
    }
    private void doSave(){
        // Collects the label of every missing answer, one per line, so the user sees all gaps in a
        // single message instead of one at a time.
        String strNG = "";
        // Reset on each attempt so a Yes from an earlier, rejected attempt does not carry over.
        isQuickPass = "Y";

        // CheckBox 症狀
        String strSS = getSymptomString();
        String strSSxrem="";
        // At least one symptom must be checked.
        if(strSS.equals("")) strNG += "症狀";
        // An empty strSS splits into one empty string, which matches no label, so the loop below
        // does nothing in that case.
        String[] arySymptoms =strSS.split(",");
        //不包含備註及沒填
        for (String strSymptom : arySymptoms) {
            // When the note option is checked, its label is swapped for the typed note: "發燒,備註"
            // becomes "發燒" with the note kept in strSSxrem. The ",備註" form is removed first so no
            // stray comma is left, and a lone "備註" becomes "".
            if (strSymptom.equals("備註")) {
                if( edtTxtSymptomNote.getText().toString().equals("")){
                    strNG += "症狀-備註";
                }else{
                    strSSxrem =edtTxtSymptomNote.getText().toString();
                    strSS = strSS.replace(",備註","").replace("備註","");
                }
            }
        }
        // CheckBox 職業
        String strJOB = getJobString();
        // At least one job must be checked; the job note is not required.
        if(strJOB.equals("")){
            if(!strNG.equals("")) strNG += "\n";
            strNG += "職業";
        }

        // CheckBox 旅遊史
        String strTOT = "";
        // With no button checked the group returns no checked id, no view is found and the index
        // is negative, which marks the question unanswered.
        int radioTravel =  rgTravel.indexOfChild(findViewById(rgTravel.getCheckedRadioButtonId()));
        if(radioTravel<0){
            if(!strNG.equals("")) strNG += "\n";
            strNG += "旅遊史";
        }else if (rTravel_Y.isChecked()) {
            strTOT = getTravelString();
            if (strTOT.equals("")) {
                if(!strNG.equals("")) strNG += "\n";
                strNG += "旅遊史";
            }
            isQuickPass = "N";
        }

        // CheckBox 接觸史
        String strcont = "";
        // Same rule as travel: unanswered is an error, Yes needs at least one checked item and
        // fails the quick pass, No needs nothing.
        int radiocon =  rgContact.indexOfChild(findViewById(rgContact.getCheckedRadioButtonId()));
        if(radiocon<0){
            if(!strNG.equals("")) strNG += "\n";
            strNG += "接觸史";
        }else if (rContact_Y.isChecked()) {
            strcont = getContactString();
            if(strcont.equals("")){
                if(!strNG.equals("")) strNG += "\n";
                strNG += "接觸史";
            }
            isQuickPass = "N";
        }
        // CheckBox 群聚史
        String strGR = "";
        // Same rule again for the group question.
        int radioGR =  rgGroup.indexOfChild(findViewById(rgGroup.getCheckedRadioButtonId()));
        if(radioGR<0){
            if(!strNG.equals("")) strNG += "\n";
            strNG += "群聚史";

        }else if (rGroup_Y.isChecked()) {
            strGR = getGroupString();
            if(strGR.equals(""))
            {
                if(!strNG.equals("")) strNG += "\n";
                strNG += "群聚史";
            }
            isQuickPass ="N";

        }
        //自主措施
        Spinner spMonth01 = (Spinner) findViewById(R.id.sp_m04i08_month01);
        Spinner spMonth02 = (Spinner) findViewById(R.id.sp_m04i08_month02);
        Spinner spMonth03 = (Spinner) findViewById(R.id.sp_m04i08_month03);
        Spinner spDay01 = (Spinner) findViewById(R.id.sp_m04i08_day01);
        Spinner spDay02 = (Spinner) findViewById(R.id.sp_m04i08_day02);
        Spinner spDay03 = (Spinner) findViewById(R.id.sp_m04i08_day03);

        // A date is required only for a checked measure option; a position of 0 (the "-"
        // placeholder) or below on either the month or the day counts as missing.
        if( chkType1.isChecked()){
            if(spMonth01.getSelectedItemPosition()<=0 || spDay01.getSelectedItemPosition()<=0){
                if(!strNG.equals("")) strNG += "\n";
                strNG += "居家隔離日期";
            }
        }
        if( chkType2.isChecked()){
            if(spMonth02.getSelectedItemPosition()<=0 || spDay02.getSelectedItemPosition()<=0){
                if(!strNG.equals("")) strNG += "\n";
                strNG += "居家檢疫日期";
            }
        }
        if( chkType3.isChecked()){
            if(spMonth03.getSelectedItemPosition()<=0 || spDay03.getSelectedItemPosition()<=0){
                if(!strNG.equals("")) strNG += "\n";
                strNG += "自主健康管理日期";
            }
        }





        // Any missing answer stops here, before myTocc is touched, so a rejected attempt changes
        // nothing in the record.
        if(!strNG.equals("")){
            showErrMessage("","請輸入以下資料\n\n"+strNG);
            return;
        }
        // strSS has already had the note label removed, and strSSxrem holds the note or "" when
        // the note option was not checked.
        myTocc.SYMPTOMITEM = strSS;
        myTocc.SYMPTOMXREM = strSSxrem;
        myTocc.JOBITEM = strJOB;
        EditText edtJob = (EditText) findViewById(R.id.edt_m04i08_job_note);
        // The job note is trimmed and stored even when empty.
        myTocc.JOBXREM = edtJob.getText().toString().trim();
        EditText edtTravel = (EditText) findViewById(R.id.edt_m04i08_travel_note);
        // When the answer is No, the item and note fields are cleared so values from an earlier
        // submission do not remain in the shared record.
        if (rTravel_Y.isChecked()) {
            myTocc.ISWARCTY = "Y";
            myTocc.CTYITEM = strTOT;
            myTocc.CTYXREM = edtTravel.getText().toString().trim();
        } else{
            myTocc.ISWARCTY = "N";
            myTocc.CTYITEM = "";
            myTocc.CTYXREM = "";
        }
        // 接觸史
        EditText edtContact = (EditText) findViewById(R.id.edt_m04i08_contact_note);
        if (rContact_Y.isChecked()) {
            myTocc.ISCONTACT = "Y";
            myTocc.CONTACTITEM = strcont;
            myTocc.CONTACTXREM = edtContact.getText().toString().trim();
        } else{
            myTocc.ISCONTACT = "N";
            myTocc.CONTACTITEM = "";
            myTocc.CONTACTXREM = "";
        }
        // 群聚史
        EditText edtGroup = (EditText) findViewById(R.id.edt_m04i08_group_note);
        if (rGroup_Y.isChecked()) {
            myTocc.ISGROUP = "Y";
            myTocc.GROUPITEM = strGR;
            myTocc.GROUPXREM = edtGroup.getText().toString().trim();
        } else{
            myTocc.ISGROUP = "N";
            myTocc.GROUPITEM = "";
            myTocc.GROUPXREM = "";
        }
        //自主措施
        DecimalFormat df = new DecimalFormat("00");
        // Option 0 appends "無" to the group items, e.g. strGR "A" gives "A,無" and an empty strGR
        // gives "無", and clears all three dates.
        if(chkType0.isChecked()){
            myTocc.GROUPITEM = strGR.equals("") ? "無" : strGR + ",無";
            myTocc.QUARANTDATE = "";
            myTocc.QUARANTINE = "";
            myTocc.HEALTHMANG = "";
        }
        // The blocks below run after the option 0 block and overwrite GROUPITEM with strGR plus
        // their own labels, and do so even when the group answer is No, in which case strGR starts
        // empty.
        if(chkType1.isChecked()) {
            // The spinner position is used directly as the month or day number, because position 0
            // is the "-" placeholder. "00" pads to two digits, e.g. position 3 gives "03". The
            // year part is the current year.
            myTocc.QUARANTDATE = Calendar.getInstance().get(Calendar.YEAR)+"-"+df.format(spMonth01.getSelectedItemPosition())+"-"+df.format(spDay01.getSelectedItemPosition());
            // Each checked measure's label is appended to the running strGR, so with strGR "A" and
            // options 1 and 2 checked, GROUPITEM ends as "A,<label1>,<label2>".
            if(!strGR.equals("")) strGR +=",";
            strGR += chkType1.getText().toString();
            myTocc.GROUPITEM = strGR;;
        }else {
            myTocc.QUARANTDATE = "";
        }
        if(chkType2.isChecked()) {
            myTocc.QUARANTINE = Calendar.getInstance().get(Calendar.YEAR)+"-"+df.format(spMonth02.getSelectedItemPosition())+"-"+df.format(spDay02.getSelectedItemPosition());
            if(!strGR.equals("")) strGR +=",";
            strGR += chkType2.getText().toString();
            myTocc.GROUPITEM = strGR;;
        }else {
            myTocc.QUARANTINE = "";
        }
        if(chkType3.isChecked()) {
            myTocc.HEALTHMANG = Calendar.getInstance().get(Calendar.YEAR)+"-"+df.format(spMonth03.getSelectedItemPosition())+"-"+df.format(spDay03.getSelectedItemPosition());
            if(!strGR.equals("")) strGR +=",";
            strGR += chkType3.getText().toString();
            myTocc.GROUPITEM = strGR;;
        }else {
            myTocc.HEALTHMANG = "";
        }

        // Logs four fields of the record that this class does not set, so they show what the
        // intent delivered.
        Log.d("TOCC  Data","["+myTocc.LOC + "]["+
                myTocc.TARGET + "]["+
                myTocc.REL + "]["+
                myTocc.EXPDATE + "]");
        // Only reached when validation passed; the upload and everything after it happen in
        // newTOCC.
        newTOCC(myTocc);
    }
    /**
     * Joins the texts of the checked boxes in ll_m04i08_job in child order with commas, e.g.
     * checked "A" and "C" give "A,C", and nothing checked gives "". Children that are not
     * CheckBoxes are skipped.
     */
    private String getJobString(){
        LinearLayout  ll_job =(LinearLayout) findViewById(R.id.ll_m04i08_job);
        String strTemp="";
        View childView = null;

        for(int i=0; i<ll_job.getChildCount(); i++){
            childView = ll_job.getChildAt(i);
            if(childView instanceof CheckBox){
                if( ((CheckBox)childView).isChecked()){
                    if(!strTemp.equals("")) strTemp +=",";
                    strTemp += ((CheckBox)childView).getText().toString();
                }
            }
        }
        return strTemp;
    }

    private void bindJob(){
        // The JSON must parse into a list; Gson maps each element to a CTOCC_Job and only its TEXT
        // field is used.
        String strJobs= CCommonAPI.getStringFromFile(R.raw.tocc_jobs);
        Gson gson = new Gson();
        myJobs= gson.fromJson(strJobs,new TypeToken<ArrayList<CTOCC_Job>>(){}.getType());

        // 查看 Layout
        LinearLayout  ll_job =(LinearLayout) findViewById(R.id.ll_m04i08_job);
        for(int i=0;i<myJobs.size();i++){
            // Each box is added after any views already in the layout, so the checked-label order
            // that getJobString returns follows the JSON order.
            CheckBox chk = new CheckBox(getApplicationContext());
            chk.setText(myJobs.get(i).TEXT);
            ll_job.addView(chk);
        }
    }
    /**
     * Same pattern as bindJob for the symptom list; a symptom entry whose TEXT is "備註" triggers
     * the note handling in doSave.
     */
    private void bindSymptom(){
        String strSymptom= CCommonAPI.getStringFromFile(R.raw.tocc_symptom);
        Gson gson = new Gson();
        mySymptom= gson.fromJson(strSymptom,new TypeToken<ArrayList<CTOCC_Symptom>>(){}.getType());

        // 查看 Layout
        LinearLayout  ll_symptom =(LinearLayout) findViewById(R.id.ll_m04i08_Symptom);
        for(int i=0;i<mySymptom.size();i++){
            CheckBox chk = new CheckBox(getApplicationContext());
            chk.setText(mySymptom.get(i).TEXT);
            ll_symptom.addView(chk);
        }
    }
    /**
     * Same pattern for the travel options, which fill the panel that is shown only while travel is
     * answered Yes.
     */
    private void bindTravel(){
        String strTravels= CCommonAPI.getStringFromFile(R.raw.tocc_travel);
        Gson gson = new Gson();
        myTravels= gson.fromJson(strTravels,new TypeToken<ArrayList<CTOCC_TRAVEL>>(){}.getType());

        // 查看 Layout
        LinearLayout  ll_travel_options =(LinearLayout) findViewById(R.id.ll_m04i08_travel_optoins);
        for(int i=0;i<myTravels.size();i++){
            CheckBox chk = new CheckBox(getApplicationContext());
            chk.setText(myTravels.get(i).TEXT);
            ll_travel_options.addView(chk);
        }

    }

    /**
     * Requires the launching intent to carry extras with "nowHosp" and "TOCC"; "isQuick" may be
     * absent, giving null and the normal path.
     */
    private void getBundleData(){
        // Logs the name of an anonymous class (the outer class name with a $ suffix) and the
        // enclosing method's name, which marks entry into this method.
        Log.d("--Start--",new Object(){}.getClass().getName()+ "." +new Object(){}.getClass().getEnclosingMethod().getName());
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        // myTocc must be non-null before doSave runs, because doSave writes into it without
        // checking.
        myTocc = (CTocc) getIntent().getSerializableExtra("TOCC");
        isQuick = getIntent().getStringExtra("isQuick");
    }
    /**
     * Same join as getJobString over the symptom layout, e.g. checked "發燒" and "備註" give "發燒,備註".
     */
    private String getSymptomString(){
        LinearLayout  ll_symptom =(LinearLayout) findViewById(R.id.ll_m04i08_Symptom);
        String strTemp="";
        View childView = null;

        for(int i=0; i<ll_symptom.getChildCount(); i++){
            childView = ll_symptom.getChildAt(i);
            if(childView instanceof CheckBox){
                if( ((CheckBox)childView).isChecked()){
                    if(!strTemp.equals("")) strTemp +=",";
                    strTemp += ((CheckBox)childView).getText().toString();
                }
            }
        }
        return strTemp;
    }
    /**
     * Same join over the travel option panel; the result becomes CTYITEM and is also quoted in the
     * warning dialog.
     */
    private String getTravelString(){
        LinearLayout  ll_Travel =(LinearLayout) findViewById(R.id.ll_m04i08_travel_optoins);
        String strTemp="";
        View childView = null;

        for(int i=0; i<ll_Travel.getChildCount(); i++){
            childView = ll_Travel.getChildAt(i);
            if(childView instanceof CheckBox){
                if( ((CheckBox)childView).isChecked()){
                    if(!strTemp.equals("")) strTemp +=",";
                    strTemp += ((CheckBox)childView).getText().toString();
                }
            }
        }
        return strTemp;
    }
    /**
     * Same join over the contact option panel; the result becomes CONTACTITEM.
     */
    private String getContactString(){

        LinearLayout  ll_Contact =(LinearLayout) findViewById(R.id.ll_m04i08_contact_option);
        String strTemp="";
        View childView = null;

        for(int i=0; i<ll_Contact.getChildCount(); i++){
            childView = ll_Contact.getChildAt(i);
            if(childView instanceof CheckBox){
                if( ((CheckBox)childView).isChecked()){
                    if(!strTemp.equals("")) strTemp +=",";
                    strTemp += ((CheckBox)childView).getText().toString();
                }
            }
        }
        return strTemp;
    }
    // 接觸史
    private void bindContact(){
        // Same pattern as bindJob for the contact options.
        String strContact= CCommonAPI.getStringFromFile(R.raw.tocc_contact);
        Gson gson = new Gson();
        myContacts= gson.fromJson(strContact,new TypeToken<ArrayList<CTOCC_Contact>>(){}.getType());

        // 查看 Layout
        LinearLayout  llcon =(LinearLayout) findViewById(R.id.ll_m04i08_contact_option);
        for(int i=0;i<myContacts.size();i++){
            CheckBox chk = new CheckBox(getApplicationContext());
            chk.setText(myContacts.get(i).TEXT);
            llcon.addView(chk);
        }
    }
    /**
     * Same join over the group option panel; doSave later appends measure labels to this result.
     */
    private String getGroupString(){

        LinearLayout  ll_Group =(LinearLayout) findViewById(R.id.ll_m04i08_grpup_option);
        String strTemp="";
        View childView = null;

        for(int i=0; i<ll_Group.getChildCount(); i++){
            childView = ll_Group.getChildAt(i);
            if(childView instanceof CheckBox){
                if( ((CheckBox)childView).isChecked()){
                    if(!strTemp.equals("")) strTemp +=",";
                    strTemp += ((CheckBox)childView).getText().toString();
                }
            }
        }
        return strTemp;
    }
    // 群聚史
    private void bindGroup(){
        // The group list is also parsed as CTOCC_Contact entries; only TEXT is used.
        String strGroup= CCommonAPI.getStringFromFile(R.raw.tocc_group);
        Gson gson = new Gson();
        myGroup= gson.fromJson(strGroup,new TypeToken<ArrayList<CTOCC_Contact>>(){}.getType());

        // 查看 Layout
        LinearLayout  llgro=(LinearLayout) findViewById(R.id.ll_m04i08_grpup_option);
        for(int i=0;i<myGroup.size();i++){
            CheckBox chk = new CheckBox(getApplicationContext());
            chk.setText(myGroup.get(i).TEXT);
            llgro.addView(chk);
        }
    }
    //web service
    private void newTOCC(final CTocc myTocc){
        // A separate CTocc instance makes the web call, and its strWSErrMsg is read after the call
        // to decide success.
        CTocc myWebServices = new CTocc();
        showProgressDialog(getString(R.string.loading));
        // A Handler created with no Looper argument is bound to the creating thread, here the main
        // thread, so handleMessage may update views and dialogs while the network call stays on
        // the worker thread.
        final Handler handler = new Handler(){
            public void handleMessage(Message msg){
                hideProgressDialog();
                // A non-empty strWSErrMsg is treated as failure: the error is shown and the user
                // stays on this form.
                if(!myWebServices.strWSErrMsg.equals("")){
                    showWSErrorMessage ("ErrUser",myWebServices.strWSErrMsg);
                    return;
                }else {
                    // Quick mode writes IsPass onto the intent that started this screen and
                    // returns it as the result, e.g. any Yes among travel, contact or group gives
                    // "N".
                    if ("Y".equals(isQuick)) {
                        if (isQuickPass.equals("N")) {
                            getIntent().putExtra("IsPass", "N");
                        } else {
                            getIntent().putExtra("IsPass", "Y");
                        }
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        // Builds one warning line per risk found; any warning selects the warning
                        // dialog, otherwise the identity-check notice is shown.
                        String strNG = "";
                        // ISSYMPTOM is not assigned in this class, so this test uses the value the
                        // record carried in through the intent.
                        if (myTocc.ISSYMPTOM.equals("Y")) {
                            strNG += "您好，您登記輸入資料中，最近21天內有呼吸道症狀，請暫勿至醫院陪病及探視\n";
                        }
                        if (myTocc.ISWARCTY.equals("Y")) {
                            strNG += "您好，您登記輸入資料中，旅遊史有到旅遊等級警告國家(" + myTocc.CTYITEM + ")，請暫勿至醫院陪病及探視。\n";

                        }
                        if (myTocc.ISCONTACT.equals("Y")) {
                            strNG += "您好，您登記輸入資料中，接觸史21天內曾經接觸及出入場所(" + myTocc.CONTACTITEM + ")，請暫勿至醫院陪病及探視。\n";

                        }
                        if (myTocc.ISGROUP.equals("Y")) {
                            strNG += "您好，您登記輸入資料中，群聚史您的家人、朋友或同事在21天內曾有發燒或呼吸道症狀，請暫勿至醫院陪病及探視。\n\n";

                        }
                        // The measure options are read again from their checkboxes, and the dates
                        // already stored in myTocc are quoted in the text.
                        CheckBox cb1 = (CheckBox) findViewById(R.id.chk_m04i08_group_01);
                        if (cb1.isChecked()) {
                            strNG += "您好，您登記輸入資料中，同住家人居家隔離(" + myTocc.QUARANTDATE + ")，請暫勿至醫院陪病及探視。\n";

                        }
                        CheckBox cb2 = (CheckBox) findViewById(R.id.chk_m04i08_group_02);
                        if (cb2.isChecked()) {
                            strNG += "您好，您登記輸入資料中，同住家人居家檢疫(" + myTocc.QUARANTINE + ")，請暫勿至醫院陪病及探視。\n";

                        }
                        CheckBox cb3 = (CheckBox) findViewById(R.id.chk_m04i08_group_03);
                        if (cb3.isChecked()) {
                            strNG += "您好，您登記輸入資料中，同住家人自主健康管理(" + myTocc.HEALTHMANG + ")，請暫勿至醫院陪病及探視。\n";

                        }
                        if(!strNG.equals("")){
                            // Both dialogs open the main menu with the current hospital when OK is
                            // pressed.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(CM04I08_ToccStep2.this);
                            dialog.setMessage(strNG);
                            dialog.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Bundle b2 = new Bundle();
                                    Intent intMenu = new Intent(CM04I08_ToccStep2.this, CAppMainMenu.class);
                                    b2.putSerializable("nowHosp", nowHosp);
                                    intMenu.putExtras(b2);
                                    startActivity(intMenu);
                                }
                            });
                            // Not cancelable, so OK is the only way to close the dialog and reach
                            // the menu.
                            dialog.setCancelable(false);
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }else{

                            AlertDialog.Builder dialog2 = new AlertDialog.Builder(CM04I08_ToccStep2.this);
                            dialog2.setMessage(  "您好，本院櫃檯工作人員會協助確認身分，提醒您屆時須攜帶身分證件、他院檢驗報告(可登入健保快譯通APP-檢康存摺)或疫苗接種記錄卡提供核對，謝謝!" );
                            dialog2.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Bundle b2 = new Bundle();
                                    Intent intMenu = new Intent(CM04I08_ToccStep2.this, CAppMainMenu.class);
                                    b2.putSerializable("nowHosp", nowHosp);
                                    intMenu.putExtras(b2);
                                    startActivity(intMenu);
                                }
                            });
                            dialog2.setCancelable(false);
                            AlertDialog alert2 = dialog2.create();
                            alert2.show();
                        }
                    }
                }
            }
        };
        // The worker sends the message only after WSNewTocc returns, so handleMessage always sees
        // the finished call and its error text.
        new Thread(){
            @Override
            public void run() {
                myWebServices.WSNewTocc(myTocc);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
}
