/*
 * Collects a visitor declaration form, checks it, and then either passes it to a second step or
 * books it directly. The form covers hospital, patient, the visitor's identity and phone, purpose,
 * relationship, symptoms, visit date and time, and a test or vaccination section. onCreate reads
 * the current hospital from the intent and wires radio-group listeners that show and hide
 * dependent sections through adjustLayout, changePCRLayOut and changePCRLocLayOut, then restores
 * saved answers. The query button runs goNext, which calls checkData, builds a CTocc, writes the
 * answers to the "tocc" preferences, and routes by visit date. Web calls run on worker threads and
 * report back through a Handler made on the main thread.
 */
package tw.com.valrolin.ys.regapp.M04_Operation;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CAdapterHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CTocc;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS143_ToccMesage;
import tw.com.valrolin.ys.regapp.M04_Operation.BassClass.CWS57_VisitOpenTime;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogSelectFamily;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.CAppMainMenu;
import tw.org.calneria.phonereg.R;

public class CM04I07_ToccStep1 extends CRegBase implements CDialogSelectFamily.Listener{
	private  CHospital[] aryHospitals;
	
	/**
	 * Shared by the visit date and time pickers. The date picker sets year, month and day and the
	 * time picker sets hour and minute, so each dialog reopens at the last value chosen in either
	 * one.
	 */
	final Calendar myCalendarVisit = Calendar.getInstance();  //探病日期
	/**
	 * checkData measures the test's age from this calendar, not from the text field. The picker
	 * sets only year, month and day, so the time of day stays at whatever it was when the activity
	 * was created.
	 */
	final Calendar myPCRCalendar = Calendar.getInstance();  //驗COVID-19日期
	/**
	 * Read by checkData for the 14-day rule. If the date was never picked, it still holds the
	 * creation time, so the computed gap is 0 days.
	 */
	final Calendar myPCRCVCalendar = Calendar.getInstance();  //接種日期
	/**
	 * Used both to format picked dates and, in goNext, to format today's date for comparison with
	 * the visit date text, so both sides share one pattern.
	 */
	final String strDateFormat = "yyyy-MM-dd";
	
	EditText edtPNAME; //病患姓名
	EditText edtVC2Date;
	EditText edtPCRDate;
	LinearLayout llPCR;
	LinearLayout llPCRChecked;
	LinearLayout llPCRVC2;
	RadioGroup rgPCR;
	RadioGroup rgPCRLoc;
	RadioGroup rg_m04i07_isLocal;
	RadioGroup rg_m04i07_country;
	EditText edt_m04i07_other; //其他國別
	/**
	 * Set by the purpose group's listener; adjustLayout and checkData read it to decide whether
	 * the country and residence questions apply.
	 */
	boolean isType1 = false;  //判斷是否為入境接觸者類型
	/**
	 * Both this flag and isType23 are recomputed from the relationship group on every change, so
	 * at most one of them is true at a time.
	 */
	boolean isType22 = false;  //判斷是否為否為與居住於國外的親人有長期聯絡
	boolean isType23 = false;  //判斷是否為否為與居住於國外的親人有長期聯絡
	boolean isLocalN = false;  //判斷是否為在台居住 不選
	
	RadioGroup rgTarget;
	RadioGroup rgREL;
	LinearLayout lynBoth;
 	LinearLayout lynIsLoc;
 	LinearLayout lynCountry;
 	Button btn_m04i07_family;
 	/**
 	 * A new dialog is created on every family button press; onSelectFamilyClick dismisses the
 	 * current one.
 	 */
 	private CDialogSelectFamily dlgFamily;
	/**
	 * Assigned on a worker thread in getWS57 and read on the main thread by the handler and by
	 * MyAdapterVisitInfo.
	 */
	private ArrayList<CWS57_VisitOpenTime>  myWs57VisitInfo;  //保存探病規定
	private ArrayList<CWS143_ToccMesage> myWs143; //保存TOCC訊息

	//////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m04i07_activity_tocc_step1);
		// The intent must carry a serializable "nowHosp" extra. It is kept in nowHosp and
		// forwarded to the second step.
		getBundleData();
		initToolBar();
		// initUI must run before getPreference. The restore calls setChecked, which fires the
		// listeners registered here, so adjustLayout and changePCRLayOut also run for the restored
		// choice.
		initUI();

		getPreference();
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void initToolBar() {
		// Logs the class and method name by creating anonymous classes and asking one for its
		// enclosing method.
		Log.d("--Start--", new Object(){}.getClass().getName() +"." +  new Object(){}.getClass().getEnclosingMethod().getName());
		getSupportActionBar().setTitle(getString(R.string.m04i07_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void getBundleData() {
		Log.d("--Start--", new Object(){}.getClass().getName() +"." +  new Object(){}.getClass().getEnclosingMethod().getName());
		nowHosp = (CHospital) getIntent().getExtras().getSerializable("nowHosp");
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void initUI() {
		Log.d("--Start--", new Object(){}.getClass().getName() +"." +  new Object(){}.getClass().getEnclosingMethod().getName());

		procUI_DateVisited();
		procUI_TimeVisited();
		procVisitInfoButton();
		// The spinner lists CAppMainMenu.m_aryHospitals in array order. goNext and getWS57 index
		// the same array with the selected position, so the two must stay aligned.
		CAdapterHospital adaHospital = new CAdapterHospital(this, CAppMainMenu.m_aryHospitals);
		Spinner spHospital = (Spinner) findViewById(R.id.sp_m04i07_hospital);
		spHospital.setAdapter(adaHospital);
		
		/////////////////////////////////////////////
		llPCR = (LinearLayout) this.findViewById(R.id.ll_m04i07_pcr);
		llPCRChecked = (LinearLayout) this.findViewById(R.id.ll_m04i07_pcr_ok);
		llPCRVC2 = (LinearLayout) this.findViewById(R.id.ll_m04i07_vaccine_date);
	    this.rgPCR = (RadioGroup) this.findViewById(R.id.rg_m04i07_pcr);	    
	    this.rgPCRLoc = (RadioGroup) this.findViewById(R.id.rg_m04i07_pcr_checked);	   
	    this.edtPCRDate = (EditText) findViewById(R.id.edt_m04i07_pcr_date);
	    this.edtVC2Date = (EditText) findViewById(R.id.edt_m04i07_vaccine_date);
	    
	    // Both groups start with nothing selected, so getCheckedRadioButtonId returns -1, which
	    // checkData treats as unanswered.
	    rgPCR.clearCheck();
	    rgPCRLoc.clearCheck();
	    // Switches between the test-location block and the vaccination-date block according to the
	    // chosen option.
	    rgPCR.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { //第一層
		      public void onCheckedChanged(RadioGroup arg0, int iCheckedID)
			   {
		    	  changePCRLocLayOut(iCheckedID);
			   }
		 });
		 // These attach pickers to edtPCRDate and edtVC2Date, so they must run after those fields
		 // are looked up above.
		 procUI_DatePCR();
		 procUI_DateVaccine();
		
		 ///////////////////////////////////////////////入境接觸者
		 rg_m04i07_isLocal = (RadioGroup) this.findViewById(R.id.rg_m04i07_isLocal);
		 rg_m04i07_country = (RadioGroup) this.findViewById(R.id.rg_m04i07_country);
		 btn_m04i07_family = (Button) this.findViewById(R.id.btn_m04i07_family);
		 //////////////////////////////////////////////// 基本資訊
		 rgTarget = (RadioGroup) this.findViewById(R.id.rg_m04i07_target); //就診目的
		 rgREL = (RadioGroup) this.findViewById(R.id.rg_m04i07_ral); //與病患關係
		 edt_m04i07_other = (EditText) findViewById(R.id.edt_m04i07_other);
		 edtPNAME = (EditText) findViewById(R.id.edt_m04i07_pat_name);

		lynBoth = (LinearLayout) this.findViewById(R.id.lynBoth);
		lynIsLoc = (LinearLayout) this.findViewById(R.id.lynIsLoc);
		lynCountry = (LinearLayout) this.findViewById(R.id.lynCountry);

		// isType1 is updated before adjustLayout reads it. changePCRLayOut then shows the test
		// section only for the type2 purpose.
		rgTarget.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { //第一層 類型
		      public void onCheckedChanged(RadioGroup arg0, int iCheckedID)
			   {
		    	  isType1 = (iCheckedID == R.id.r_m04i07_type1);
		    	  adjustLayout();
		    	  changePCRLayOut(iCheckedID);
			   }
		 });
		
		rgREL.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int iCheckedID)
			   {
		    	  isType22 = (iCheckedID == R.id.r_m04i07_type22);
				  isType23 = (iCheckedID == R.id.r_m04i07_type23); 
		    	  adjustLayout();
			   }
		 });
		
		// isLocalN tracks whether the last option chosen here was the "not local" button.
		rg_m04i07_isLocal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int iCheckedID)
			   {
		    	  isLocalN = (iCheckedID == R.id.r_m04i07_isLocalN);  //不選
		    	  adjustLayout();
			   }
		 });
		
		// Only the "other" option enables the free-text country field, and checkData requires that
		// field to be non-empty when that option is chosen.
		rg_m04i07_country.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int iCheckedID)
			   {
		    	  if(iCheckedID == R.id.r_m04i07_other) {
		    		  edt_m04i07_other.setEnabled(true);
		    	  } else {
		    		  edt_m04i07_other.setEnabled(false);
		    	  }
		    	  adjustLayout();
			   }
		 });
		 
		
		
		
		//////////////////////////////////////////////////
		Button btnQuery = (Button) findViewById(R.id.btn_m04i07_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goNext();	
			}
		});
		
		// The chosen family member comes back through onSelectFamilyClick, because this activity
		// implements CDialogSelectFamily.Listener.
		btn_m04i07_family.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					dlgFamily = new CDialogSelectFamily();
					dlgFamily.show(getSupportFragmentManager(), "family");
			}
		});
	}
	//////////////////////////////////////////////////////////////////////////////////
	private String checkData() {
		String errMsg = ""; 
		
		
		EditText edtYID;
		// Country and residence questions are checked only when the purpose is type1 and the
		// relationship is type22 or type23, matching the sections adjustLayout shows.
		if(isType1) {
			if(isType22) {
				RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_country);
				int iCheckedID = rg.getCheckedRadioButtonId();
				int iRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
				// && binds tighter than ||, so this fails when nothing is chosen, or when child
				// index 7 is chosen with empty text. goNext treats index 7 as the free-text
				// option.
				if(iRadioIndex < 0 || iRadioIndex == 7 && edt_m04i07_other.getText().toString().trim().equals("") ) {
					errMsg = errMsg + getString(R.string.m04i07_nation);
				}else
					errMsg = "";	
			}else if(isType23) {
				RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_isLocal);
				int iCheckedID = rg.getCheckedRadioButtonId();
				int isLocalRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
				
				rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_country);
				iCheckedID = rg.getCheckedRadioButtonId();
				int iRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
				
				if(iRadioIndex < 0 || iRadioIndex == 7 && edt_m04i07_other.getText().toString().trim().equals("") ) {
					errMsg = errMsg + getString(R.string.m04i07_nation);
				}else
					errMsg = "";
				
				// The residence message is added only when no option in that group is checked, and
				// it follows any country message on a new line.
				if (isLocalRadioIndex < 0) {
					
					if (!errMsg.equals("")) {
						errMsg = errMsg + "\n";
					}
					errMsg = errMsg + getString(R.string.m04i07_is_this_hospital);
				}
					
			}else {
				errMsg = "";
			}	
		}else {
			errMsg = "";
		}
		
		//0.病患姓名
		edtYID = (EditText) findViewById(R.id.edt_m04i07_pat_name);
		if (edtYID.getText().toString().trim().equals("")) {
			if (!errMsg.equals("")) errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_pat_name);
		}
		
		//1.身分證字號
		edtYID = (EditText) findViewById(R.id.edt_m04i07_id);
		String strYID = edtYID.getText().toString().trim().toUpperCase();
		// The ID must be exactly 10 characters and start with a letter after upper-casing.
		// "a123456789" passes, while "1234567890" and a 9-character value fail. The length test
		// short-circuits first, so substring only runs on 10-character strings.
		if (strYID.equals("") || strYID.length() != 10
				|| !Pattern.matches("[A-Z]+",strYID.substring(0, 1))) {
			if (!errMsg.equals(""))	errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_your_id_number);
		}
		
		//2.您的姓名
		EditText edtTemp = (EditText) findViewById(R.id.edt_m04i07_your_name);
		if (edtTemp.getText().toString().trim().equals("")) {
			if (!errMsg.equals("")) errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_your_name);
		}
		
		//3.您的電話
		edtTemp = (EditText) findViewById(R.id.edt_m04i07_tel);
		if (edtTemp.getText().toString().trim().equals("")) {
			if (!errMsg.equals("")) errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_your_tel);
		}
		
		//4.就診目的
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_target);
		int iCheckedID = rg.getCheckedRadioButtonId();
		int iRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
		if (iRadioIndex < 0) {
			if (!errMsg.equals(""))
				errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_purpose);
		}
		
		//5.與病患關係
		rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_ral);
		iCheckedID = rg.getCheckedRadioButtonId();
		iRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
		if (iRadioIndex < 0) {
			if (!errMsg.equals(""))
				errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_relationship);
		}
		//6.最近21天內有出現相關症狀
		rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_issymptom);
		iCheckedID = rg.getCheckedRadioButtonId();
		iRadioIndex =  rg.indexOfChild(findViewById(iCheckedID));
		if (iRadioIndex < 0) {
			if (!errMsg.equals(""))
				errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.m04i07_symptoms_in_21_days);
		}
		
		//7.探病日期和時間
		EditText edtdate = (EditText) this.findViewById(R.id.edt_m04i07_date);
		EditText edttime = (EditText) this.findViewById(R.id.edt_m04i07_time);
		if (edtdate.getText().toString().trim().equals("") || edttime.getText().toString().trim().equals("")) {
			if (!errMsg.equals(""))
				errMsg = errMsg + "\n";
			errMsg = errMsg +  getString(R.string.m04i07_visit_date_time);
		}
		
		RadioButton rbutton= (RadioButton)rgTarget.findViewById(rgTarget.getCheckedRadioButtonId());  //就醫目的
  
		// Checked only when an option is chosen. When the section is hidden, changePCRLayOut has
		// already cleared it, so this block is skipped.
		if (this.rgPCR.getCheckedRadioButtonId()>=0) {
			if (this.rgPCR.getCheckedRadioButtonId() ==R.id.r_m04i07_pcr_checked) {
				Log.d("PCR", "checked");
				if (this.rgPCRLoc.getCheckedRadioButtonId() <  0) { //檢驗地
					if (!errMsg.equals(""))
						errMsg = errMsg + "\n";
					errMsg = errMsg +  getString(R.string.m04i07_pcr_location);
				}else {
					if (this.edtPCRDate.getText().toString().equals("")) {//檢驗日期
						if (!errMsg.equals(""))
							errMsg = errMsg + "\n";
						errMsg = errMsg +  getString(R.string.m04i07_date_pcr);
					}else {  	//--驗檢超過3天者不可預約--
						// Age in whole days using integer division. A test picked 3 days before
						// today passes, and one picked 4 days before fails. Because the calendar
						// keeps the creation time of day, the count is measured from that clock
						// time.
						long dat = new Date().getTime() - myPCRCalendar.getTime().getTime();
						dat = dat / (1000 * 60 * 60 * 24);
						Log.d("dat", String.valueOf(dat));
						if (dat > 3)
							return getString(R.string.m04i07_date_pcr_more_than_3);
						// A test date later than now gives a negative difference and is rejected.
						if (new Date().getTime() - ( myPCRCalendar.getTime().getTime() ) < 0 )//必須早於目前時間
							return getString(R.string.m04i07_date_future);
					}
				}	
			}else {  //疫苗接種
				if (this.rgPCR.getCheckedRadioButtonId() == R.id.r_m04i07_vaccine) {
					// Fewer than 14 whole days since the vaccination date is rejected. An unpicked
					// date counts as 0 days and is also rejected.
					long dat = new Date().getTime() - myPCRCVCalendar.getTime().getTime();
					dat = dat / (1000 * 60 * 60 * 24);
					Log.d("dat", String.valueOf(dat));
					if (dat < 14)
						return getString(R.string.m04i07_date_vaccine_less_14);
				}else {
					// Choosing "not yet tested" always fails, with its own message.
					if (this.rgPCR.getCheckedRadioButtonId() == R.id.r_m04i07_non_checked)
						return getString(R.string.m04i07_please_make_pcr);
				}
			}		
		}
		
		// The header is added only when there are errors, so a valid form still yields "".
		if(!errMsg.equals("")) return "以下資料有誤\n\n" + errMsg;
		else return errMsg;
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void goNext() {
		// The casts and getChildAt calls below rely on checkData having confirmed that each
		// required group has a selection.
		String strErrMsg = checkData();
		if (!strErrMsg.equals("")) {
			showErrMessage("", strErrMsg);
			return;
		}
		
		CTocc myTocc = new CTocc();
		
		if(isType1) {
			if(isType22) {
				RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_country);	
				int iRadioIndex =  rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()));
				
				// Exactly one of RCTYOTHER (free text for index 7) or RCTY (the chosen button's
				// label) is filled.
				if(iRadioIndex == 7) {
					myTocc.RCTYOTHER= edt_m04i07_other.getText().toString().trim();
				}else {
					RadioButton rbutton= (RadioButton) rg.getChildAt(iRadioIndex);
					myTocc.RCTY = rbutton.getText().toString();
				}
				
			}else if(isType23) {
				RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_isLocal);	
				int isLocalRadioIndex =  rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()));
				
				rg = (RadioGroup) this.findViewById(R.id.rg_m04i07_country);	
				int iRadioIndex =  rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()));
				
				if(iRadioIndex == 7) {
					myTocc.RCTYOTHER= edt_m04i07_other.getText().toString().trim();
				}else {
					RadioButton rbutton= (RadioButton) rg.getChildAt(iRadioIndex);
					myTocc.RCTY = rbutton.getText().toString();
				}
				
				// The first option of the residence group maps to "Y" and any other to "N".
				myTocc.ISLOCAL = (isLocalRadioIndex == 0) ? "Y" : "N";
			}
		}
		
		Spinner sp = (Spinner) findViewById(R.id.sp_m04i07_hospital); //就是院區
		// The spinner position indexes the hospital array, giving the ID of the branch the user
		// picked, which may differ from nowHosp.
		myTocc.LOC = CAppMainMenu.m_aryHospitals[sp.getSelectedItemPosition()].hospitalID;
	
		EditText edtTemp;
		myTocc.PID = "";
		myTocc.PNAME = edtPNAME.getText().toString().toUpperCase().trim();
		
		edtTemp = (EditText) findViewById(R.id.edt_m04i07_id);  //本人身分證字號
		myTocc.YID = edtTemp.getText().toString().toUpperCase().trim();
		
		edtTemp = (EditText) findViewById(R.id.edt_m04i07_your_name);  //本人姓名
		myTocc.YNAME = edtTemp.getText().toString().toUpperCase().trim();
		
		edtTemp = (EditText) findViewById(R.id.edt_m04i07_tel); //本人電話
		myTocc.YTEL = edtTemp.getText().toString().toUpperCase().trim();

		RadioGroup rgTemp = (RadioGroup) findViewById(R.id.rg_m04i07_target);  //就醫目的
		RadioButton rbutton = (RadioButton) rgTemp.findViewById(rgTemp.getCheckedRadioButtonId());
		myTocc.TARGET = rbutton.getText().toString();
		
		myTocc.TEMP = "";
		
		rgTemp = (RadioGroup) findViewById(R.id.rg_m04i07_ral);  //與病患關係
		int iCheckedIndex =  rgTemp.indexOfChild(findViewById(rgTemp.getCheckedRadioButtonId())); 
		rbutton = (RadioButton) rgTemp.getChildAt(iCheckedIndex);
		myTocc.REL = rbutton.getText().toString();
		
		rgTemp = (RadioGroup) findViewById(R.id.rg_m04i07_issymptom); //最近21天內有出現相關症狀
		int iSymptomIndex =  rgTemp.indexOfChild(findViewById(rgTemp.getCheckedRadioButtonId())); 
		// The first symptom option maps to "N" and any later option to "Y".
		myTocc.ISSYMPTOM = (iSymptomIndex == 0) ? "N" : "Y" ;
		
		EditText edtdate = (EditText) this.findViewById(R.id.edt_m04i07_date);  //探病日期和時間
		EditText edttime = (EditText) this.findViewById(R.id.edt_m04i07_time); 
		// Any "/" in the date is turned into "-", then a space and the HH:mm time are appended.
		myTocc.EXPDATE = edtdate.getText().toString().replace("/", "-") + " " + edttime.getText().toString();
		
		// All three dates are cleared first, and only the one matching the chosen option is
		// filled: LOCALPCR for the this-location button, OLOCALPCR for the other-location button,
		// INJECTDT for vaccination.
		myTocc.LOCALPCR = ""; //在台驗檢日
		myTocc.OLOCALPCR = "";  //海外驗檢日
		myTocc.INJECTDT = "";  //疫苗接種日
	
		if (rgPCR.getCheckedRadioButtonId() == R.id.r_m04i07_pcr_checked) {
			//診斷日期
			switch( this.rgPCRLoc.getCheckedRadioButtonId()) {   //驗檢部分
			case R.id.r_m04i07_pcr_checked_this:  //國內
				myTocc.LOCALPCR = edtPCRDate.getText().toString();
				break;
			case R.id.r_m04i07_pcr_checked_other: //國外
				myTocc.OLOCALPCR = edtPCRDate.getText().toString();
				break;
			}

		}else if (rgPCR.getCheckedRadioButtonId() == R.id.r_m04i07_vaccine) {
			myTocc.INJECTDT = edtVC2Date.getText().toString();  //疫苗接種日
		}

		Log.d("TOCC  Data", "[" + myTocc.LOC + "][" + myTocc.TARGET + "][" +
				myTocc.REL + "][" + myTocc.EXPDATE + "]");
		  
		//　每個驗證都OK就寫Preference
		SharedPreferences settings = getSharedPreferences("tocc", MODE_PRIVATE);
		// Everything is written here whether or not the box is ticked. "SAVE" only decides if
		// getPreference restores the values on the next launch.
		SharedPreferences.Editor spEditor = settings.edit();
		//儲存今天選的那一院
		spEditor.putInt("LOC",sp.getSelectedItemPosition());
		spEditor.putString("PID", myTocc.PID);
		spEditor.putString("PNAME", myTocc.PNAME);
		spEditor.putString("YID",myTocc.YID);
		spEditor.putString("YNAME",myTocc.YNAME);
		spEditor.putString("YTEL", myTocc.YTEL);
		spEditor.putInt("YCTY", 0); //CountryID
		spEditor.putInt("YSHIP",0);  //MunicipalyID=鄉鎮
		spEditor.putString("YADR", "");
		// TARGET and REL are stored as child indexes, which getPreference feeds back into
		// getChildAt, so reordering those radio buttons changes what is restored.
		spEditor.putInt("TARGET", rgTarget.indexOfChild(findViewById(rgTarget.getCheckedRadioButtonId()) ) );
		spEditor.putInt("REL", iCheckedIndex);
		CheckBox chkSave4Next = (CheckBox) findViewById(R.id.chk_m04i07_save4next);
		spEditor.putBoolean("SAVE", chkSave4Next.isChecked());
		// commit writes synchronously, so the values are stored before the next screen starts.
		spEditor.commit();

		// Today is formatted with the same pattern as the visit date field. On a match, the form
		// and nowHosp go to CM04I08_ToccStep2; otherwise the booking is sent directly by newTOCC.
		if (new SimpleDateFormat(strDateFormat, Locale.TAIWAN).format(Calendar.getInstance().getTime()).equals(edtdate.getText().toString())) { //等於今天跳往第二頁面	
			Intent intent = new Intent(this, CM04I08_ToccStep2.class);
			Bundle bundle=new Bundle();      
			bundle.putSerializable("nowHosp", nowHosp);
			bundle.putSerializable("TOCC", myTocc);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			newTOCC(myTocc); 
		}		
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void newTOCC(final CTocc myTocc){
		// A separate CTocc performs the call; its strWSErrMsg is read in the handler to decide
		// between error and success.
		final CTocc myWebServices = new CTocc();
		showProgressDialog(getString(R.string.loading)); //loading
		// The Handler is created on the main thread, so handleMessage runs there and can hide the
		// progress dialog and show UI.
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				hideProgressDialog();
				
				if (!myWebServices.strWSErrMsg.equals("")) {
					showWSErrorMessage("ErrUser", myWebServices.strWSErrMsg);
					return;
				} else {
					 // The success dialog cannot be dismissed by tapping outside it; its OK button
					 // finishes this activity.
					 AlertDialog.Builder alert = new AlertDialog.Builder(CM04I07_ToccStep1.this); 
		             alert.setMessage("預約完成");
		             alert.setNegativeButton(getString(android.R.string.ok),
		                      new DialogInterface.OnClickListener(){
		                   public void onClick(DialogInterface dialog, int whichButton){
		                	   //dialog.dismiss()是關閉 AlertDialog 視窗
		                       dialog.dismiss();
		                       CM04I07_ToccStep1.this.finish();
		                   }
		           });
		           alert.setCancelable(false);  //使用者不可點空白處離開
		           alert.create().show();
				} 
			}
		}; 
		
		// The network call runs off the main thread, and the empty message hands control back to
		// the handler when it returns.
		new Thread(){
			public void run() {
				myWebServices.WSNewTocc(myTocc); //call web api
				mHandler.sendEmptyMessage(0);
			}
		}.start();
		
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void procVisitInfoButton() {
		Button btn = (Button) findViewById(R.id.btn_m04i07_visitinfo);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getWS57();	
			}
		});	
	}
	//////////////////////////////////////////////////////////////////////////////////
	//清單探病規定
	private void getWS57() {
		Spinner sp = (Spinner) findViewById(R.id.sp_m04i07_hospital);
		// The ID is read on the main thread before the worker starts, so the call uses the branch
		// selected at press time.
		final String strSelectHospitalID = CAppMainMenu.m_aryHospitals[sp.getSelectedItemPosition()].hospitalID;
		final CWS57_VisitOpenTime myWebServices = new CWS57_VisitOpenTime();
		showProgressDialog(getString(R.string.loading));
		
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				hideProgressDialog();
				// A non-empty error ID marks failure; the list is then not shown.
				if (!myWebServices.strErrorID.equals("")) {
					showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
					return;
				}
				
				// myWs57VisitInfo is assigned on the worker thread before the message is sent, so
				// it is already set when this runs. The adapter reads this same field.
				if(myWs57VisitInfo.size()==0){
					showErrMessage("錯誤", getString(R.string.common_no_data));
					return;
				}
				// The handler runs after the worker has assigned the list, and the dialog's
				// adapter reads that field directly.
				showDialogVisitInfo();

			}
		}; 
		
		new Thread(){
			public void run() {
				myWs57VisitInfo = myWebServices.getWS57(strSelectHospitalID);  //call web api
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void showDialogVisitInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated with no parent because the view is handed to the dialog builder.
		View textEntryView = factory.inflate(R.layout.m04i07_dialog_visit_info, null);
		ListView dlgLstView = (ListView) textEntryView.findViewById(R.id.lv_m04i07_dlg_data);
		dlgLstView.setAdapter(new MyAdapterVisitInfo(this));	
		builder.setView(textEntryView);
		builder.setTitle(getString(R.string.m04i07_dlg_vistor_times));
		// The button has no action beyond the dialog's default dismissal.
		builder.setPositiveButton(getString(R.string.common_sure), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		 
		    }
		});
		builder.create();     
        builder.show(); 
	}
	//////////////////////////////////////////////////////
	private class MyAdapterVisitInfo extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapterVisitInfo(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}		 
		public int getCount() {
			return myWs57VisitInfo.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderVisitInfo holder;
			// New rows are inflated once and keep their TextViews in a holder tag, and recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.m04i07_dialog_row_visit_info, null);
				holder = new ViewHolderVisitInfo();					
				holder.txtLOC = (TextView) convertView.findViewById(R.id.txt_m04i07_d_r_loc);
				holder.txtITNM = (TextView) convertView.findViewById(R.id.txt_m04i07_d_r_itnm);
				holder.txtEFDAT = (TextView) convertView.findViewById(R.id.txt_m04i07_d_r_efdat);
				holder.txtCLODAT = (TextView) convertView.findViewById(R.id.txt_m04i07_d_r_clodat);
				holder.txtLIMIT = (TextView) convertView.findViewById(R.id.txt_m04i07_d_r_limit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderVisitInfo) convertView.getTag();
			}
			holder.txtLOC.setText(myWs57VisitInfo.get(position).LOC);
			holder.txtITNM.setText(myWs57VisitInfo.get(position).ITNM);
			holder.txtEFDAT.setText(myWs57VisitInfo.get(position).EFDAT);
			holder.txtCLODAT.setText(myWs57VisitInfo.get(position).CLODAT);
			holder.txtLIMIT.setText(myWs57VisitInfo.get(position).LIMIT);
			
			return convertView;
		}
	}
	//////////////////////////////////////////////////////
	public final class ViewHolderVisitInfo {
		TextView txtLOC;
		TextView txtITNM;
		TextView txtEFDAT;
		TextView txtCLODAT;
		TextView txtLIMIT;
	}
	//////////////////////////////////////////////////////////////////////////////////  
	//////////////////////////////////////////////////////////////////////////////////  
	private void changePCRLayOut(int iCheckedID ) { //轉換當按鈕選單
		// Another target hides the PCR section and clears its choice, so it is neither checked nor
		// sent.
		if (iCheckedID == R.id.r_m04i07_type2) {
			llPCR.setVisibility(View.VISIBLE);	
		} else {
			llPCR.setVisibility(View.GONE);
			// Clearing fires rgPCR's listener with -1, whose default case in changePCRLocLayOut
			// hides both sub-sections.
			rgPCR.clearCheck();
		}
	}   
	
	/**
	 * lynBoth is shown only when isType1 and one of isType22 or isType23 hold. type22 shows the
	 * country block alone, and type23 adds the residence block.
	 */
	private void adjustLayout() { //轉換當按鈕選單
		if (isType1 == true) {
			if(isType22) {
				lynBoth.setVisibility(View.VISIBLE);
				lynCountry.setVisibility(View.VISIBLE);
				lynIsLoc.setVisibility(View.GONE);
			}else if(isType23){
				lynBoth.setVisibility(View.VISIBLE);
				lynCountry.setVisibility(View.VISIBLE);
				lynIsLoc.setVisibility(View.VISIBLE);
			}else {
				lynBoth.setVisibility(View.GONE);
			}
			
		}else {
			lynBoth.setVisibility(View.GONE);	
		}
	}    
	
	/////////////////////////////////////////
	private void procUI_DateVaccine() {  //接種日期
		 // The picker sets only the date fields of myPCRCVCalendar, and the text shows them as
		 // yyyy-MM-dd.
		 final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.TAIWAN); 
		 final DatePickerDialog.OnDateSetListener dtVaccine = new DatePickerDialog.OnDateSetListener() {
				   public void onDateSet(DatePicker view, int year, 
			                         int monthOfYear, int dayOfMonth) {
				   myPCRCVCalendar.set(Calendar.YEAR, year);
				   myPCRCVCalendar.set(Calendar.MONTH, monthOfYear);
				   myPCRCVCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				   edtVC2Date.setText(sdf.format(myPCRCVCalendar.getTime()));    
				   } 
		 };
		 edtVC2Date.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) {
				   new DatePickerDialog(CM04I07_ToccStep1.this, AlertDialog.THEME_HOLO_LIGHT, dtVaccine, 
						   myPCRCVCalendar.get(Calendar.YEAR), myPCRCVCalendar.get(Calendar.MONTH),
						   myPCRCVCalendar.get(Calendar.DAY_OF_MONTH)).show();  
			   }
		 });
	}
	/////////////////////////////////////////
	private void procUI_DatePCR() {  //驗檢日期
		// Same pattern as the vaccination picker, but writes myPCRCalendar and edtPCRDate, which
		// checkData reads for the 3-day and future-date rules.
		final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.TAIWAN); 
		final DatePickerDialog.OnDateSetListener dtPCR = new DatePickerDialog.OnDateSetListener() {
			   public void onDateSet(DatePicker view, int year, 
		                         int monthOfYear, int dayOfMonth) {
			   myPCRCalendar.set(Calendar.YEAR, year);
			   myPCRCalendar.set(Calendar.MONTH, monthOfYear);
			   myPCRCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			   edtPCRDate.setText(sdf.format(myPCRCalendar.getTime()));    
			   } 
		};
		edtPCRDate.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) {
				   new DatePickerDialog(CM04I07_ToccStep1.this, AlertDialog.THEME_HOLO_LIGHT, dtPCR, 
						   myPCRCalendar.get(Calendar.YEAR), myPCRCalendar.get(Calendar.MONTH),
						   myPCRCalendar.get(Calendar.DAY_OF_MONTH)).show();  
			   }
		});
	}
	
	/////////////////////////////////////////
	private void changePCRLocLayOut(int iCheckedID ) { //轉換當按鈕選單
		//---找出按鈕---
		llPCRChecked = (LinearLayout) this.findViewById(R.id.ll_m04i07_pcr_ok);
		llPCRVC2 = (LinearLayout) this.findViewById(R.id.ll_m04i07_vaccine_date);
		switch (iCheckedID) { //PCR
			case R.id.r_m04i07_pcr_checked:   //PCR
				llPCRChecked.setVisibility(View.VISIBLE);
				llPCRVC2.setVisibility(View.GONE);
				break;
			case R.id.r_m04i07_non_checked: //尚未驗檢
				llPCRChecked.setVisibility(View.GONE);
				llPCRVC2.setVisibility(View.GONE);
				break;
			case R.id.r_m04i07_vaccine:
				llPCRChecked.setVisibility(View.GONE);
				llPCRVC2.setVisibility(View.VISIBLE);
				break;
			// Covers -1 from clearCheck, so nothing in the section stays visible once the choice
			// is cleared.
			default:
				llPCRChecked.setVisibility(View.GONE);
				llPCRVC2.setVisibility(View.GONE);
		}
	}    
	////////////////////////////////////////////////////////////////////////////////// 
	
	private void procUI_TimeVisited() {
		final EditText edttime = (EditText) this.findViewById(R.id.edt_m04i07_time);
		// The dialog is opened in 24-hour mode and the result is shown as HH:mm, for example
		// 09:05. This text is appended to EXPDATE in goNext.
		final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
	        public void onTimeSet(TimePicker v, int hourOfDay ,int minute) {
	        	myCalendarVisit.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        	myCalendarVisit.set(Calendar.MINUTE, minute);
	        
		        String myFormat = "HH:mm"; 
		        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.TAIWAN); 
		        EditText edttime = (EditText) findViewById(R.id.edt_m04i07_time);
		        edttime.setText(sdf.format(myCalendarVisit.getTime()));
	        }
	    };
		edttime.setOnClickListener(new View.OnClickListener() { 
		public void onClick(View v) {
			new TimePickerDialog(CM04I07_ToccStep1.this,AlertDialog.THEME_HOLO_LIGHT, time, myCalendarVisit.get(Calendar.HOUR_OF_DAY), 
		               myCalendarVisit.get(Calendar.MINUTE), true).show();
	        }
		});
		
	}
	
	//////////////////////////////////////////
	private void procUI_DateVisited() {
		Log.d("--Start--", new Object(){}.getClass().getName() +"." +  new Object(){}.getClass().getEnclosingMethod().getName());
	
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			   public void onDateSet(DatePicker view, int year, 
		                         int monthOfYear, int dayOfMonth) {
			   myCalendarVisit.set(Calendar.YEAR, year);
			   myCalendarVisit.set(Calendar.MONTH, monthOfYear);
			   myCalendarVisit.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		   
			   SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.TAIWAN); 
			   EditText edtdate = (EditText) findViewById(R.id.edt_m04i07_date);
			   edtdate.setText(sdf.format(myCalendarVisit.getTime()));    
			   } 
		};
		
		final EditText edtdate = (EditText) this.findViewById(R.id.edt_m04i07_date);
		// TYPE_NULL keeps the soft keyboard from opening, so the date text comes from the picker
		// in the strDateFormat pattern that goNext compares with today.
		edtdate.setInputType(InputType.TYPE_NULL);
			   edtdate.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) {
				   new DatePickerDialog(CM04I07_ToccStep1.this, AlertDialog.THEME_HOLO_LIGHT, date, 
						   myCalendarVisit.get(Calendar.YEAR), myCalendarVisit.get(Calendar.MONTH),
						   myCalendarVisit.get(Calendar.DAY_OF_MONTH)).show();  
			   }
		});
	}

	//////////////////////////////////////////////////////////////////////////////////
	//取得不要發燒等訊息 ws143_ToccMesage
	private void getWS143() { 
		final CWS143_ToccMesage myWebServices = new CWS143_ToccMesage();
		showProgressDialog(getString(R.string.loading)); //loading
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				hideProgressDialog();
				
				if (!myWebServices.strErrorID.equals("")) {
					showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
					return;
				} else {
					if(myWs143.size()>0) {
						String strErrMesg = "";
						for(int i = 0; i< myWs143.size(); i++) {
							if(!myWs143.get(i).NM.equals("")) {
								if(!strErrMesg.equals("")) strErrMesg = strErrMesg + "\n";
								strErrMesg = strErrMesg + myWs143.get(i).NM;
							}
						}
						
						if (!strErrMesg.equals(""))
							showMessageDlg(strErrMesg);
					}
				}
			}
		}; 
			
		new Thread(){
			public void run() {
				// The list is assigned before the message is sent, so the handler sees it when it
				// runs.
				myWs143 = myWebServices.getWS(nowHosp.hospitalID, "2");
				mHandler.sendEmptyMessage(0);
			}
		}.start();
			
	}
	//////////////////////////////////////////////////////////////////////////////////
	private void getPreference() {
		SharedPreferences settings = getSharedPreferences("tocc", MODE_PRIVATE);
		// Values are restored only if the last submission had the save box ticked; goNext writes
		// them on every submission.
		boolean boolSave = settings.getBoolean("SAVE", false);

		if (boolSave) {
			EditText edtTemp = (EditText) findViewById(R.id.edt_m04i07_pat_name);
			edtTemp.setText(settings.getString("PNAME", ""));
			edtTemp = (EditText) findViewById(R.id.edt_m04i07_id);
			edtTemp.setText(settings.getString("YID", ""));
			edtTemp = (EditText) findViewById(R.id.edt_m04i07_your_name);
			edtTemp.setText(settings.getString("YNAME", ""));
			edtTemp = (EditText) findViewById(R.id.edt_m04i07_tel);
			edtTemp.setText(settings.getString("YTEL", ""));
			
			RadioGroup rgTemp = (RadioGroup) findViewById(R.id.rg_m04i07_ral);
			int iTemp = settings.getInt("REL", -1);
			// -1 is the default when no index was stored, so nothing is checked. setChecked fires
			// the listeners set in initUI, updating the flags and layout.
			if (iTemp >= 0) {
				RadioButton rbtn = (RadioButton) rgTemp.getChildAt(iTemp);
				rbtn.setChecked(true);
			}
			
			rgTemp = (RadioGroup) findViewById(R.id.rg_m04i07_target);
			iTemp = settings.getInt("TARGET", -1);
			if (iTemp >= 0) {
				RadioButton rbtn = (RadioButton) rgTemp.getChildAt(iTemp);
				rbtn.setChecked(true);
			}	
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSelectFamilyClick(CFamily mFamily) {
		// Closes the dialog opened by the family button and copies the chosen member's name into
		// the patient field.
		dlgFamily.dismiss();
		edtPNAME.setText(mFamily.name);	
	}
}
