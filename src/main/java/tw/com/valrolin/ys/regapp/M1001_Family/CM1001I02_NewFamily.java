/*
 * Screen for adding a family member or editing one, chosen by the CFamily passed in the intent
 * extras under "myFamily". When no member is passed, an empty one is made, and its empty family_sn
 * selects add mode for the title, the prefill and the save path. On confirm, checkInput validates
 * the fields and then either inserts through CFamily.new_Family_DBRecord after a duplicate lookup,
 * or updates through modify_Family_DBRecord after checkRepeat4modify. Both paths finish by showing
 * a message and going back.
 */
package tw.com.valrolin.ys.regapp.M1001_Family;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.BaseClass.CIdTypes;
import tw.com.valrolin.ys.regapp.Common.CAdapterIdTypes;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM1001I02_NewFamily extends CRegBase {

    CFamily myFamily;
    /**
     * The date the picker edits. The saved birthday is this value formatted as yyyyMMdd, not the
     * text in the field.
     */
    Calendar myBirthday = CCommonAPI.initBirthday(Calendar.getInstance());

    /**
     * The spinner position indexes straight into this list, so its order must match the adapter
     * built from it.
     */
    private ArrayList<CIdTypes> aryIDTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m1001i02_activity_family_new);

        // myFamily must be loaded first, because both initToolBar and initUI read its family_sn.
        getBundleData();
        initToolBar();
        initUI();

    }

    private void initUI() {
        aryIDTypes = CIdTypes.getIdTypeAryLstFromJsonFile();

        CAdapterIdTypes adapterIdType = new CAdapterIdTypes(this, aryIDTypes);

        Spinner sp_common_id_type = (Spinner) findViewById(R.id.sp_common_id_type);
        sp_common_id_type.setAdapter(adapterIdType);

        findViewById(R.id.btn_m01001i02_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInput();
            }
        });

        final EditText edt_common_birthday = (EditText) findViewById(R.id.edt_common_birthday);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                // adjustment.
                myBirthday.set(Calendar.YEAR, year);
                myBirthday.set(Calendar.MONTH, monthOfYear);
                myBirthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateBirthday();
            }

        };


        edt_common_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current myBirthday, which in edit mode is the stored birthday.
                new DatePickerDialog(CM1001I02_NewFamily.this, DatePickerDialog.THEME_HOLO_LIGHT, date,
                        myBirthday.get(Calendar.YEAR), myBirthday.get(Calendar.MONTH),
                        myBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });



        // an existing family member is being modified
        if(!myFamily.family_sn.equals("")){
            showFamily();
        }


    }

    private void showFamily(){
        Log.d("showFamily",myFamily.idType);
        myBirthdayInput = Calendar.getInstance();

        Spinner sp = (Spinner) findViewById(R.id.sp_common_id_type);
        // Assumes id types are numbered from 1 in list order. For example, idType "2" selects
        // position 1. A non-numeric idType makes Integer.valueOf throw.
        sp.setSelection(Integer.valueOf(myFamily.idType)-1);

        EditText id = (EditText)findViewById(R.id.edt_common_id_no);
        id.setText(myFamily.idNumber);

        String strBirthday = myFamily.birthday;
        // Stored birthdays look like "19800105", which is shown as "1980/01/05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Date birthday = null;
        try {
            birthday = sdf.parse(strBirthday);
        } catch (ParseException e) {

        }
        myBirthdayInput.setTime(birthday);

        sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        EditText birth = (EditText)findViewById(R.id.edt_common_birthday);
        birth.setText(sdf.format(myBirthdayInput.getTime()));

        EditText name = (EditText)findViewById(R.id.edt_m1001i02_name);
        // The name field shows name_display. On update the typed text is saved back only as
        // name_display, and the stored name is kept.
        name.setText(myFamily.name_display);

        // Replacing myBirthday lets a save without opening the picker keep the stored birthday.
        myBirthday = myBirthdayInput;
    }

    private void checkInput() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        final EditText edt_common_id_no = (EditText) findViewById(R.id.edt_common_id_no);
        final EditText edt_common_birthday = (EditText) findViewById(R.id.edt_common_birthday);

        // Uppercased before validation so that the duplicate checks and the stored value match
        // rows kept in uppercase.
        String id_no = edt_common_id_no.getText().toString().trim().toUpperCase();

        Spinner sp = (Spinner) findViewById(R.id.sp_common_id_type);
        String strIDType = aryIDTypes.get(sp.getSelectedItemPosition()).id_type;
        String strInput = "";

        // A non-empty result is treated as a list of missing or invalid fields; an empty result
        // means the id and birthday passed.
        strInput = CCommonAPI.checkPatQryInput(strIDType ,  id_no , getString( R.string.common_id_no ), edt_common_birthday.getText().toString().trim(),getString( R.string.common_birthday ));

        TextView name = (TextView)findViewById(R.id.edt_m1001i02_name);
        String strName = name.getText().toString().trim();
        // A missing name is appended as "--name--", on a new line when other errors are already
        // listed.
        if(strName.length() == 0){
            if (strInput.length() > 0){
                strInput = strInput+"\n";
            }
            strInput = strInput+"--" + getString(R.string.common_name) + "--";
        }

        if (strInput.length() > 0) {
            showErrMessage(getString(R.string.common_input_error), getString(R.string.common_please_input_data_below) + "\n" + strInput);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

            // An empty family_sn means the record is new, so it is inserted; otherwise the
            // existing row is updated.
            if(myFamily.family_sn.equals("")){
                newFamily(aryIDTypes.get(sp.getSelectedItemPosition()).id_type ,  id_no ,  sdf.format(myBirthday.getTime()) , strName);
            }else{
                updateFamily(aryIDTypes.get(sp.getSelectedItemPosition()).id_type ,  id_no ,  sdf.format(myBirthday.getTime()) , strName);
            }

        }
    }

    private void updateFamily(String idType, String idNumber, String birthday, String name){

        // Excludes this member's own row, so saving an unchanged id is not reported as a
        // duplicate.
        if(CFamily.checkRepeat4modify(idType,idNumber, myFamily.family_sn)){
            showErrMessage("", getString(R.string.m1001_id_exists).replace("%idNumber%", idNumber));
        }else{
            // The patNumber and name from the passed record go in unchanged; only id type, id
            // number, birthday and display name come from the form.
            CFamily.modify_Family_DBRecord(myFamily.patNumber, idType, idNumber, myFamily.name, birthday, name, myFamily.family_sn);
            showMessageAndBack("", getString(R.string.m1001_modify_family_ok));
        }
    }

    private void newFamily(String idType, String idNumber, String birthday ,  String name ){

        // An empty patNumber forces the lookup by id type and number, and any match blocks the
        // insert.
        if(CFamily.get_Family_DBRecords("", idType, idNumber).size() > 0){
            showErrMessage(getString(R.string.common_db_data_exists), getString(R.string.common_db_data_exists_desc));
        }else{
            // Stored with an empty patNumber, and the typed name is used as both name and
            // name_display. The returned family_sn is not used.
            CFamily.new_Family_DBRecord("", idType , idNumber , name, birthday,name);

            showMessageAndBack("",getString(R.string.m1001_new_family_ok));

        }
    }


    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        if(myFamily.family_sn.equals("")){
            getSupportActionBar().setTitle(getString(R.string.m1001_new_family));
        }else{
            // Replaces the %name% placeholder with the member's display name.
            String strTitle = getString(R.string.m1001_modify_family_with_name).replace("%name%", myFamily.name_display);
            getSupportActionBar().setTitle(strTitle);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        Intent intent = getIntent();
        Bundle bd = intent.getExtras();
        // Without a "myFamily" extra, a blank CFamily puts the screen in add mode. The hospital is
        // read from the same extras.
        if(bd.containsKey("myFamily")){
            myFamily = (CFamily) bd.getSerializable("myFamily");
        }else{
            myFamily = new CFamily();
        }
        nowHosp = (CHospital) bd.getSerializable("nowHosp");

    }

    private void updateBirthday() {
        // Shows the picked date as yyyy/MM/dd, the format that showFamily also uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        EditText birth = (EditText)findViewById(R.id.edt_common_birthday);
        birth.setText(sdf.format(myBirthday.getTime()));
    }


}
