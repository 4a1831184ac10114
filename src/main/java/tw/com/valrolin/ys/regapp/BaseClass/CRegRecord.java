/*
 * Keeps a local history of registrations in the RegRecord table of the shared CAppSplash.mSQLite
 * database, and create_RegRecord_Table must run before the insert or the query. The public
 * newDBRegRecord merges the clinic details of a CRegInfo with the idType, idNumber and birthday of
 * a CPatInfoInput. A private overload then binds these as the 21 values of a single upsert.
 * getRegRecord reads every row back into one CRegRecord each.
 */
package tw.com.valrolin.ys.regapp.BaseClass;

import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.org.calneria.phonereg.CAppSplash;

/**
 * Mirror of one RegRecord row: each field matches the column of the same name, and each starts
 * null and can stay null for any column without NOT NULL.
 */
public class CRegRecord {
    public String hospitalID;
    public String hospitalName;
    public String deptID; // 科別代碼
    public String deptName; // 科別名稱
    public String opdDate;  //就醫日期
    public String opdTimeID;  //就醫時段代碼
    public String roomID;  //診間代碼
    public String roomName;  //診間名稱
    public String roomLocation; //門診位置
    public String doctorID; //醫師代碼
    public String doctorName;  // 醫師名稱
    public String subDoctorID; //代診醫師代碼
    public String subDoctorName; //代診醫師名稱
    public String regNumber;  //就醫號碼
    public String estiTime; // 預估時間
    public String name; // 姓名
    public String patNumber; // 病歷號碼
    public String idType; // 識別證編碼方式
    public String idNumber; // 身分證號
    public String birthday;  //生日
    public String memo;  //註記 , 提醒文字,只有自已看


    public static void create_RegRecord_Table(){
        // Logs the class and method name, taken from a throwaway anonymous class whose enclosing
        // method is this one.
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
        // IF NOT EXISTS leaves an existing table and its rows untouched, so a column added here
        // does not reach a table already on the device. The key is hospital, date, time slot,
        // doctor and ID number, so one patient can hold one row for each doctor and slot.
        CAppSplash.mSQLite.execSQL("CREATE TABLE IF NOT EXISTS RegRecord ( " +
                "hospitalID text NOT NULL, " +
                "hospitalName text " +
                "NOT NULL, " +
                "deptID text NOT NULL, " +
                "deptName text NOT NULL, " +
                "opdDate text NOT NULL, " +
                "opdTimeID text NOT NULL, " +
                "roomID text , " +
                "roomName text , " +
                "roomLocation text , " +
                "doctorID text NOT NULL, " +
                "doctorName text, " +
                "subDoctorID text, " +
                "subDoctorName text , " +
                "regNumber text , " +
                "estiTime text , " +
                "name text , " +
                "patNumber text , " +
                "idType text , " +
                "idNumber text , " +
                "birthday text , " +
                "memo text , " +
                "PRIMARY KEY (hospitalID,opdDate,opdTimeID,doctorID,idNumber) " +
                ") ");
        Log.d("-- End --",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
    }

    /**
     * The patient's identity comes from patInfoInput, not from the_CRegInfo; every other column,
     * including name, patNumber and memo, comes from the_CRegInfo. The arguments must match the
     * overload's parameters one for one, because all of them are Strings and a swap would still
     * compile.
     */
    public static void newDBRegRecord(String the_hospitalID , String the_hospitalName , CRegInfo the_CRegInfo , CPatInfoInput patInfoInput){
        newDBRegRecord(the_hospitalID , the_hospitalName, the_CRegInfo.deptID ,the_CRegInfo.deptName,
                the_CRegInfo.opdDate ,the_CRegInfo.opdTimeID ,the_CRegInfo.roomID ,the_CRegInfo.roomName ,
                the_CRegInfo.roomLocation ,the_CRegInfo.doctorID ,the_CRegInfo.doctorName ,the_CRegInfo.subDoctorID,
                the_CRegInfo.subDoctorName,the_CRegInfo.regNumber ,the_CRegInfo.estiTime ,the_CRegInfo.name,the_CRegInfo.patNumber,
                patInfoInput.idType ,patInfoInput.idNumber ,patInfoInput.birthday ,the_CRegInfo.memo);
    }

    private static void newDBRegRecord(String the_hospitalID , String the_hospitalName, String the_deptID ,String the_deptName,
                                String the_opdDate ,String the_opdTimeID ,String the_roomID ,String the_roomName ,
                                String the_roomLocation ,String the_doctorID ,String the_doctorName ,String the_subDoctorID,
                                String the_subDoctorName,String the_regNumber ,String the_estiTime ,String the_name,String the_patNumber,
                                String the_idType ,String the_idNumber ,String the_birthday ,String the_memo ){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        // INSERT OR REPLACE deletes and replaces any row with the same key, so registering again
        // for the same hospital, date, slot, doctor and ID number overwrites the old record and
        // its memo. A null in a NOT NULL column such as hospitalName or doctorID is rejected by
        // SQLite.
        String strSQL = "INSERT OR REPLACE INTO RegRecord ( " +
                " hospitalID, " +
                " hospitalName, " +
                "deptID, " +
                " deptName, " +
                " opdDate  , " +
                "opdTimeID," +
                "roomID, " +
                "roomName, " +
                "roomLocation, " +
                "doctorID  , " +
                "doctorName, " +
                "subDoctorID ," +
                "subDoctorName , " +
                "regNumber, " +
                "estiTime  , " +
                "name, "+
                "patNumber, " +
                "idType, " +
                "idNumber, " +
                "birthday  ," +
                " memo " +
                ") VALUES ( ? , ? , ? , ?, ?  , ? , ? , ? , ?, ?  , ? , ? , ? , ?, ?  , ? , ? , ? , ?, ?  , ?)";
        // The bind array follows the column list above position by position, and its 21 entries
        // must stay aligned with the 21 placeholders.
        CAppSplash.mSQLite.execSQL(strSQL,new String[]{
                        the_hospitalID,
                        the_hospitalName,
                        the_deptID,
                        the_deptName,
                        the_opdDate,
                        the_opdTimeID,
                        the_roomID,
                        the_roomName,
                        the_roomLocation,
                        the_doctorID,
                        the_doctorName,
                        the_subDoctorID,
                        the_subDoctorName,
                        the_regNumber,
                        the_estiTime,
                        the_name,
                        the_patNumber,
                        the_idType,
                        the_idNumber,
                        the_birthday,
                        the_memo
                }
        );
        Log.d("-- End --",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
    }

    public static ArrayList<CRegRecord> getRegRecord(){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        // Rows sort by opdDate ascending, then by opdTimeID descending within each date. Both are
        // text columns, so they compare character by character.
        String strSQL = "SELECT  hospitalID, " +
                " hospitalName, " +
                "deptID, " +
                " deptName, " +
                " opdDate  , " +
                "opdTimeID," +
                "roomID, " +
                "roomName, " +
                "roomLocation, " +
                "doctorID  , " +
                "doctorName, " +
                "subDoctorID ," +
                "subDoctorName , " +
                "regNumber, " +
                "estiTime  , " +
                "name, "+
                "patNumber, " +
                "idType, " +
                "idNumber, " +
                "birthday  ," +
                " memo  " +
                "From RegRecord Order by opdDate , opdTimeID desc " ;
        // No arguments are bound, so every row is returned, across all hospitals and patients.
        Cursor c = CAppSplash.mSQLite.rawQuery(strSQL,null);
        ArrayList<CRegRecord> aryREGRecord = new ArrayList<CRegRecord>();
        // On an empty table moveToFirst is false and the list stays empty; otherwise the loop runs
        // getCount times and moves the cursor forward at the end of each pass.
        if (c.moveToFirst()){
            for (int i = 0;i < c.getCount(); i++){
                CRegRecord aRegRecord = new CRegRecord();
                // Columns are looked up by name, so these reads do not depend on the order of the
                // SELECT list.
                aRegRecord.hospitalID = c.getString(c.getColumnIndex("hospitalID"));
                aRegRecord.hospitalName = c.getString(c.getColumnIndex("hospitalName"));
                aRegRecord.deptID  = c.getString(c.getColumnIndex("deptID"));
                aRegRecord.deptName  = c.getString(c.getColumnIndex("deptName"));
                aRegRecord.opdDate  = c.getString(c.getColumnIndex("opdDate"));
                aRegRecord.opdTimeID = c.getString(c.getColumnIndex("opdTimeID"));
                aRegRecord.roomID = c.getString(c.getColumnIndex("roomID"));
                aRegRecord.roomName = c.getString(c.getColumnIndex("roomName"));
                aRegRecord.roomLocation = c.getString(c.getColumnIndex("roomLocation"));
                aRegRecord.doctorID = c.getString(c.getColumnIndex("doctorID"));
                aRegRecord.doctorName = c.getString(c.getColumnIndex("doctorName"));
                aRegRecord.subDoctorID = c.getString(c.getColumnIndex("subDoctorID"));
                aRegRecord.subDoctorName = c.getString(c.getColumnIndex("subDoctorName"));
                aRegRecord.regNumber = c.getString(c.getColumnIndex("regNumber"));
                aRegRecord.estiTime = c.getString(c.getColumnIndex("estiTime"));
                aRegRecord.name  = c.getString(c.getColumnIndex("name"));
                aRegRecord.patNumber = c.getString(c.getColumnIndex("patNumber"));
                aRegRecord.idType = c.getString(c.getColumnIndex("idType"));
                aRegRecord.idNumber = c.getString(c.getColumnIndex("idNumber"));
                aRegRecord.birthday = c.getString(c.getColumnIndex("birthday"));
                aRegRecord.memo = c.getString(c.getColumnIndex("memo"));
                aryREGRecord.add(aRegRecord);
                c.moveToNext();
            }
        }
        // The cursor is closed on both the empty and the non-empty path before the list is
        // returned.
        c.close();
        Log.d("-- End --","[Count : " + String.valueOf(aryREGRecord.size()) + "]" + new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        return aryREGRecord;
    }

}
