/*
 * Base activity holding shared UI helpers for the registration screens: one reusable progress
 * dialog, OK-only message dialogs, web-service error lookup, browser and in-app web view
 * launching, and fillers that copy registration, family and reminder data into fixed view IDs. The
 * subclass's layout must contain those IDs before the fillers run. The date-time dialog flow runs
 * in order: initRemind wires the field, showDateTimeDialog opens the pickers, the OK button calls
 * setDateTime, and an override of it reads the result back through getDialogDateTime.
 * app_mAlertDialog always points at the most recent message or confirm dialog.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.CRegWebView;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS04_Data4Reg;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CRegBase extends AppCompatActivity {
	/**
	 * Hospital context; initData4Reg reads its name and openWebView forwards it, so it must be set
	 * before either runs.
	 */
	protected CHospital nowHosp;

	protected ProgressDialog app_progressDialog = null;
	protected AlertDialog app_mAlertDialog = null;
	protected AlertDialog app_mDateTimeDialog = null;
	/**
	 * Birthday parsed by setFamily; it stays at the current time when the stored birthday is empty
	 * or unparsable.
	 */
	protected Calendar myBirthdayInput;

	protected void showProgressDialog(final String strMsg) {
		showProgressDialog("", strMsg);
	}

	protected void showProgressDialog(final String strTitle, final String strMsg) {
		// Only one progress dialog exists at a time: a repeat call only replaces the message and
		// ignores the new title, until hideProgressDialog clears the field.
		if (app_progressDialog == null) {
			app_progressDialog = new ProgressDialog(this);
			// The title must be non-null because it is trimmed; a blank title leaves the dialog
			// untitled.
			if (!strTitle.trim().equals("")) {
				app_progressDialog.setTitle(strTitle);
			}
			app_progressDialog.setMessage(strMsg);
			app_progressDialog.setCanceledOnTouchOutside(false);
			app_progressDialog.show();
		} else {
			app_progressDialog.setMessage(strMsg);
		}
	}

	protected void hideProgressDialog() {
		if (app_progressDialog != null) {
			app_progressDialog.dismiss();
			// Clearing the field lets the next showProgressDialog build a fresh dialog with its
			// own title.
			app_progressDialog = null;
		}
	}

	protected void showErrMessage(String strTitle, String strMsg) {
		showMessageDlg(strTitle, strMsg);
	}

	protected void showMessageDlg(String strMsg) {
   		showMessageDlg("",strMsg);
   	}

	protected void showMessageDlg(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!strTitle.trim().equals("")) {
			builder.setTitle(strTitle);
		}
		builder.setMessage(strMsg);
		builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Resetting the reference makes isMessageDialogShowing report false once the user
				// closes this dialog.
				app_mAlertDialog = null;
			}
		});
		// Back and outside taps cannot close it, so only the OK button does.
		builder.setCancelable(false);
		app_mAlertDialog = builder.create();
		app_mAlertDialog.show();
	}

	protected boolean isMessageDialogShowing() {
		// Reflects whichever dialog last set app_mAlertDialog: a plain message, showMessageAndBack
		// or the family prompt.
		if (app_mAlertDialog != null) {
			return app_mAlertDialog.isShowing();
		} else {
		return false;
		}
	}

	public void myErrToast(String strMessage) {//顯示錯誤Toast
		myErrToast(strMessage, Toast.LENGTH_SHORT);
	}

	public void myErrToast(String strMessage, int iDuration) {//顯示錯誤Toast
		Toast.makeText(this, strMessage, iDuration).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar Up button behaves like the Back key.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 依WebService回傳的ErrCode顯示相對應的錯誤說明訊息
	public void showWSErrorMessage(String errCode, String errMsg) {
		String[] errCodes = getResources().getStringArray(R.array.errCodes);
		String[] errMsgs = getResources().getStringArray(R.array.errMsg);
		int iErrMsg = 0;
		String strMsg = "";
		// For "ErrUser" the server's own text is shown, falling back to the first message entry
		// when that text is null or empty.
		if (errCode.equals("ErrUser")) {
			strMsg = (errMsg == null || errMsg.equals("")) ? errMsgs[0] : errMsg;
		} else {
			// Takes the last matching index and leaves 0 when nothing matches; for example a code
			// at position 2 of errCodes shows errMsgs[2], an unknown code shows errMsgs[0].
			// errMsgs must be at least as long as errCodes.
			for (int i=0; i < errCodes.length; i++) {
				if (errCode.equals(errCodes[i])) { iErrMsg = i; }
			}
			strMsg = errMsgs[iErrMsg];
		}
		showMessageDlg("", strMsg);
	}

	protected  void openChrome(String strUrl) {
		//打開Chorme瀏覽器到指定的網頁
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Pinning the package makes startActivity throw ActivityNotFoundException when Chrome is
		// absent, which the catch turns into an open request to any browser; the second start has
		// no catch.
		intent.setPackage("com.android.chrome");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			intent.setPackage(null);  //查全部瀏覽器，可轉其它瀏覽
			startActivity(intent);
		}
	}

	protected void  showMessageAndBack(String strTitle, String strMsg) {//顯示訊息後回上層
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!strTitle.trim().equals("")) {
			builder.setTitle(strTitle);
		}
		builder.setMessage(strMsg);
		builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				app_mAlertDialog = null;
				// Closing the activity only after OK keeps the message visible before returning to
				// the previous screen.
				finish();
			}
		});
		builder.setCancelable(false);
		app_mAlertDialog = builder.create();
		app_mAlertDialog.show();
	}

	//設定掛號或線上看診選擇的結果
	protected void initReginfo(CRegInfo myRegInfo) {
		//顯示掛號的結果 (連同狀況一起顯示)
		((TextView) findViewById(R.id.txt_m03_common_hospital_name)).setText(myRegInfo.hospitalName);
		((TextView) findViewById(R.id.txt_m03_common_opd_date)).setText(CCommonAPI.dateFormat(myRegInfo.opdDate, "yyyy/MM/dd", 2) + " " + CCommonAPI.getOptTimeName(myRegInfo.opdTimeID));
		((TextView) findViewById(R.id.txt_m03_common_dept_name)).setText(myRegInfo.deptName);
		((TextView) findViewById(R.id.txt_m03_common_doctor_name)).setText(myRegInfo.doctorName);
		((TextView) findViewById(R.id.txt_m03_common_loc)).setText(myRegInfo.roomLocation);
		((TextView) findViewById(R.id.txt_m03_common_call_number)).setText(myRegInfo.regNumber);
		((TextView) findViewById(R.id.txt_m03_common_opd_est_time)).setText(myRegInfo.estiTime);
	}


	//設定選號與掛號資料的內容
	protected void initData4Reg(CWS04_Data4Reg data4reg) {
		//顯示掛號的結果 (連同狀況一起顯示)
		((TextView) findViewById(R.id.txt_m03_data4reg_hospital_name)).setText(nowHosp.hospitalName);
		((TextView) findViewById(R.id.txt_m03_data4reg_dept_name)).setText(data4reg.deptName);
		((TextView) findViewById(R.id.txt_m03_data4reg_date_reg)).setText(CCommonAPI.dateFormat(data4reg.opdDate, "yyyy/MM/dd", 2) + " " + CCommonAPI.getOptTimeName(data4reg.opdTimeID));
		((TextView) findViewById(R.id.txt_m03_data4reg_doctor_name)).setText(data4reg.doctorName);
		((TextView) findViewById(R.id.txt_m03_data4reg_memo)).setText(data4reg.memo);
	}


	// 就診前提醒; 要在 layout common_remind_dateandtime.xml 才有作用
	protected void initRemind(final Calendar cInitDate) {
		final Switch remindSwitch = (Switch) findViewById(R.id.sw_common_remind_me);
		final LinearLayout ll_remind_dt = (LinearLayout) findViewById(R.id.ll_common_remind_date_time);
		final LinearLayout ll_remind_line = (LinearLayout) findViewById(R.id.ll_m03_common_line_remind_time);	// for M03
		// Both the date-time row and the M03 line row follow the switch: shown when on, removed
		// from layout when off.
		remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ll_remind_dt.setVisibility(View.VISIBLE);
					ll_remind_line.setVisibility(View.VISIBLE);
				} else {
					ll_remind_dt.setVisibility(View.GONE);
					ll_remind_line.setVisibility(View.GONE);
				}
			}
		});

		final EditText edt_dt_notification = (EditText) findViewById(R.id.edt_common_dt_notification);
		edt_dt_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cInitDate is only the fallback start value; text already in the field wins.
				showDateTimeDialog(cInitDate);
			}
		});
	}

	// popup dialog to set Date and Time
	protected void showDateTimeDialog(final Calendar cInitDate){
		AlertDialog.Builder dateTimeDialog = new AlertDialog.Builder(this);
		dateTimeDialog.setView(R.layout.common_date_time_dialog);
		dateTimeDialog.setPositiveButton(getString(R.string.common_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setDateTime(); //doneButton  click Listener will go here
				dialog.dismiss();
			}
		});
		dateTimeDialog.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// The dialog is kept in a field so getDialogDateTime can read its pickers after OK.
		app_mDateTimeDialog = dateTimeDialog.create();
		app_mDateTimeDialog.show();

		//時間選擇器設為 24小時制
		TimePicker picker = (TimePicker) app_mDateTimeDialog.findViewById(R.id.picker_common_dt_time);
		picker.setIs24HourView(true);
		Calendar cTemp;

		String strDT = ((TextView) findViewById(R.id.edt_common_dt_notification)).getText().toString();
		// A previously chosen value such as "2024/05/03 14:30" reopens the pickers at 14:30 on
		// that date; an empty field falls back to cInitDate.
		cTemp = (strDT.length() > 0) ? CCommonAPI.str2calendar(strDT, "yyyy/MM/dd HH:mm") : cInitDate ;
		picker.setHour(cTemp.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(cTemp.get(Calendar.MINUTE));

		//初始化日期選擇器
		DatePicker date = (DatePicker) app_mDateTimeDialog.findViewById(R.id.picker_common_dt_date);
		// Calendar.MONTH is zero-based, the same as DatePicker, so no offset is needed; the null
		// listener means date changes trigger nothing until OK.
		date.init(cTemp.get(Calendar.YEAR), cTemp.get(Calendar.MONTH), cTemp.get(Calendar.DATE), null);
	}

	protected void setDateTime(){//set doneButton  click Listener
		Log.d("--Start--", new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
		// Subclasses replace this to consume the choice; it runs before the dialog is dismissed,
		// so the pickers are still readable.
		showMessageDlg("Please override");	// please override this method
	}

	//set method for dialogDateTime
	protected Calendar getDialogDateTime(){
		Log.d("--Start--", new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());

		// Builds the result from the pickers of the most recent showDateTimeDialog, so it is only
		// valid after that dialog has been shown.
		Calendar temp = Calendar.getInstance();
		DatePicker mydate = (DatePicker) app_mDateTimeDialog.findViewById(R.id.picker_common_dt_date);
		temp.set(Calendar.YEAR, mydate.getYear());
		temp.set(Calendar.MONTH, mydate.getMonth());
		temp.set(Calendar.DAY_OF_MONTH, mydate.getDayOfMonth());

		TimePicker mytime = (TimePicker) app_mDateTimeDialog.findViewById(R.id.picker_common_dt_time);

		temp.set(Calendar.HOUR_OF_DAY, mytime.getHour());
		temp.set(Calendar.MINUTE, mytime.getMinute());
		// Seconds are zeroed because the pickers stop at minutes.
		temp.set(Calendar.SECOND, 0);
		return temp;
	}

	// 呼叫WebView 顯示網頁內容
	protected void openWebView(String title, String url) {
		Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());
		Bundle bundle = new Bundle();
		// CRegWebView receives the hospital, url and title under these exact keys.
		bundle.putSerializable("nowHosp", nowHosp);
		bundle.putString("url", url);
		bundle.putString("title", title);
		Intent intent = new Intent(getApplicationContext(), CRegWebView.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void setFamily(CFamily myFamily) {
		myBirthdayInput = Calendar.getInstance();
		((Spinner) findViewById(R.id.sp_common_id_type)).setSelection(Integer.valueOf(myFamily.idType) - 1);	// index start at 0;
		((EditText) findViewById(R.id.edt_common_id_no)).setText(myFamily.idNumber);

		String temp = myFamily.birthday;		// 可能為空字串
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
		Date birthday = null;
		try {
			// An empty or malformed birthday throws ParseException, which is swallowed and leaves
			// birthday null, so the field is left untouched.
			birthday = myFormat.parse(temp);
		} catch (ParseException e) {
		}
		if (birthday != null) {
			myBirthdayInput.setTime(birthday);
			// Stored "yyyyMMdd" is shown as "yyyy/MM/dd", for example "19800115" becomes
			// "1980/01/15".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.TAIWAN);
			((EditText) findViewById(R.id.edt_common_birthday)).setText(sdf.format(myBirthdayInput.getTime()));
		}
	}

	protected void checkFamily(final CPatInfoInput myPatInfoInput, final CWS11_PatQry myPatInfo) {
		// The prompt appears only when the entered identity does not match an existing family
		// member; on a match nothing happens.
		if (!CFamily.checkFamily(myPatInfoInput, myPatInfo)) {	// 檢查所輸入的 身分證號，生日是否與現有就醫者的一致
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.m1001_new_family));
			builder.setMessage(getString(R.string.m1001_new_family_desc));
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The new record combines the patient number and name from the server query
					// with the ID type, ID number and birthday the user typed.
					CFamily.new_Family_DBRecord(myPatInfo.patNumber, myPatInfoInput.idType, myPatInfoInput.idNumber,myPatInfo.name, myPatInfoInput.birthday);
					dialog.dismiss();
					app_mAlertDialog = null;
					// Chains a confirmation dialog, which again takes over app_mAlertDialog.
					showMessageDlg("", getString(R.string.m1001_family_add_ok));
				}
			});
			builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false);
			app_mAlertDialog = builder.create();
			app_mAlertDialog.show();
		}
	}

}
