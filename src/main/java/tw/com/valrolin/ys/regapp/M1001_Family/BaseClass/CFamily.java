/*
 * Stores family members in the local SQLite table Family through the shared CAppSplash.mSQLite
 * connection. It also turns rows into serializable CFamily objects that screens pass to each
 * other. create_Family_Table has to run before any other method here touches the table. Inserts
 * number each row as the current maximum family_sn plus one, and both insert and update store the
 * id number in uppercase. Lookups match either on patNumber or on the id type and id number pair,
 * and each read copies every column of each row into a new CFamily.
 */
package tw.com.valrolin.ys.regapp.M1001_Family.BaseClass;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.Cursor;

import tw.com.valrolin.ys.regapp.BaseClass.CPatInfoInput;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS11_PatQry;
import tw.org.calneria.phonereg.CAppSplash;

/**
 * Each field holds one column of the Family table as a string and starts as "". The new-family
 * screen treats an instance whose family_sn is "" as a record that has not been stored yet.
 */
public class CFamily implements Serializable {
    public String family_sn = "";
    public String patNumber = "";
    public String idType = "";
    public String idNumber = "";
    public String name = "";
    public String name_display = "";
    public String birthday = "";

    /**
     * IF NOT EXISTS lets this run on every start without touching existing rows. family_sn is the
     * integer primary key, and only name is NOT NULL.
     */
    public static void create_Family_Table() {
        Log.d("--Start--", new Object() { }.getClass().getName() + "\n" + new Object() { }.getClass().getEnclosingMethod().getName());

        String familyTable = "CREATE TABLE IF NOT EXISTS Family ( " +
                                "family_sn int ," +
                                "patNumber text ," +
                                "idType text ," +
                                "idNumber text ," +
                                "name text NOT NULL," +
                                "birthday text ," +
                                "name_display text , " +
                                "PRIMARY KEY (family_sn) " +
                                ") ";
        CAppSplash.mSQLite.execSQL(familyTable);

        Log.d("-- End --", new Object() { }.getClass().getName() + "\n" + new Object() { }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Delegates with an empty name_display, so only the all-rows query shows name in its place;
     * get_Family_DBRecords returns the empty string as it is.
     */
    public static String new_Family_DBRecord(String patNumber , String idType , String idNumber , String name  , String birthday) {
        Log.d("--Start--", new Object() { }.getClass().getName() + "." + new Object() {  }.getClass().getEnclosingMethod().getName());
        return CFamily.new_Family_DBRecord(patNumber, idType, idNumber, name, birthday, "");
    }

    public static String new_Family_DBRecord(String patNumber , String idType , String idNumber , String name  , String birthday, String name_display) {
        Log.d("--Start--", new Object() { }.getClass().getName() + "." + new Object() {  }.getClass().getEnclosingMethod().getName());
        CCommonAPI.date2str(new Date(), "dd");

        // family_sn is the next number after the current maximum
        String sql = "INSERT INTO Family  ( family_sn, patNumber , idType , idNumber, name , birthday , name_display)" +
                " SELECT IFNULL(MAX(family_sn),0)+1  , ? , ? , ? , ?  , ?  , ?  " +
                "FROM Family ";
        Log.d("SQL" , sql);
        // The new key is computed inside the same INSERT ... SELECT, so no separate read is
        // needed. With rows 1, 2 and 5 the new row gets 6, and on an empty table IFNULL gives 0+1
        // = 1. If row 5 is deleted first, the next insert reuses 3. idNumber must not be null,
        // since toUpperCase is called on it.
        CAppSplash.mSQLite.execSQL(sql, new String[]{patNumber, idType, idNumber.toUpperCase(), name, birthday, name_display });
        // Returns the family_sn of the first row found by the same lookup rule, or "0" when none
        // matches. The lookup passes the id uppercase, as it was stored.
        ArrayList<CFamily> aryTmp = CFamily.get_Family_DBRecords(patNumber, idType, idNumber.toUpperCase());
        if(aryTmp.size()>0){
            Log.d("family_sn",aryTmp.get(0).family_sn);
            return aryTmp.get(0).family_sn;
        }
        return "0";
    }

    /**
     * Returns true when a row other than family_sn already has this id type and id number, so an
     * edit can keep its own id. The number is compared as passed, so callers must pass it in
     * uppercase, the form in which it is stored.
     */
    public static boolean checkRepeat4modify(String idType, String idNumber, String family_sn) {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        boolean boolFound = false;
        String sql = "SELECT * " +
                "  FROM Family " +
                "WHERE idType = ? AND idNumber = ? AND family_sn <> ? ";
        Cursor cursor;
            cursor = CAppSplash.mSQLite.rawQuery(sql, new String[]{idType, idNumber, family_sn});
        if(cursor.getCount() > 0){
            boolFound = true;
        }
        cursor.close();
        return boolFound;
    }

    /**
     * Overwrites every column except the key. When no row has this family_sn, nothing changes and
     * no error is raised.
     */
    public static void modify_Family_DBRecord(String patNumber , String idType , String idNumber , String name  , String birthday,String name_display, String family_sn) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {  }.getClass().getEnclosingMethod().getName());
        String sql = "UPDATE Family SET patNumber = ? ,idType = ? ,idNumber = ? ,name = ? ,birthday = ? ,name_display = ? WHERE family_sn =? ";
        CAppSplash.mSQLite.execSQL(sql, new String[]{patNumber, idType, idNumber.toUpperCase(), name, birthday, name_display, family_sn});

    }

    public static ArrayList<CFamily> get_Family_DBRecords_All() {
        Log.d("--Start--", new Object() { }.getClass().getName() + "." + new Object() {      }.getClass().getEnclosingMethod().getName());
        Cursor cursor;

        // NULLIF turns an empty name_display into NULL, and IFNULL then falls back to name. For
        // example, name "Chen" with display '' returns "Chen".
        String sql =
                "SELECT family_sn , patNumber , idType , idNumber , name   , birthday , ifnull( NULLIF(name_display,'') , name) name_display " +
                        " FROM Family " ;
        cursor = CAppSplash.mSQLite.rawQuery(sql, null);

        ArrayList<CFamily> aryRtnFamily = new ArrayList<CFamily>();
        int itemCount = cursor.getCount();
        CFamily myTmpFamily;
        // moveToFirst is false on an empty table, so the method returns an empty list. Otherwise
        // the loop runs itemCount times, advancing one row each pass.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < itemCount; i++) {
                myTmpFamily = new CFamily();

                myTmpFamily.family_sn = cursor.getString(cursor.getColumnIndex("family_sn"));
                myTmpFamily.patNumber = cursor.getString(cursor.getColumnIndex("patNumber"));
                myTmpFamily.idType = cursor.getString(cursor.getColumnIndex("idType"));
                myTmpFamily.idNumber = cursor.getString(cursor.getColumnIndex("idNumber"));
                myTmpFamily.name = cursor.getString(cursor.getColumnIndex("name"));
                myTmpFamily.name_display = cursor.getString(cursor.getColumnIndex("name_display"));
                myTmpFamily.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
                Log.d("family_sn",myTmpFamily.family_sn);
                Log.d("idType",myTmpFamily.idType);
                aryRtnFamily.add(myTmpFamily);
                cursor.moveToNext();
            }
        }
        cursor.close();

        Log.d("-- End --", "[" + String.valueOf(aryRtnFamily.size()) + "]" + new Object() {    }.getClass().getName() + "." + new Object() {      }.getClass().getEnclosingMethod().getName());
        return aryRtnFamily;
    }


    /**
     * Looks up by patNumber, or by idType and idNumber when patNumber is empty.
     */
    public static ArrayList<CFamily> get_Family_DBRecords(String patNumber , String idType , String idNumber) {
        // patNumber must not be null because equals is called on it. When it is non-empty, idType
        // and idNumber are ignored.
        Log.d("--Start--", new Object() { }.getClass().getName() + "." + new Object() {      }.getClass().getEnclosingMethod().getName());
        Cursor cursor;
        if (!patNumber.equals("")) {
            // IFNULL replaces only NULL, so an empty name_display comes back empty, unlike in
            // get_Family_DBRecords_All.
            String sql =
                    "SELECT family_sn , patNumber , idType , idNumber , name   , birthday , IFNULL(name_display,name) name_display " +
                            " FROM Family " +
                            "WHERE patNumber = ? ";
            cursor = CAppSplash.mSQLite.rawQuery(sql, new String[]{patNumber});
        } else {
            String sql =
                    "SELECT family_sn , patNumber , idType , idNumber , name   , birthday , IFNULL(name_display,name) name_display " +
                            " FROM Family " +
                            "WHERE idType = ? AND idNumber = ? ";
            // Exact, case-sensitive match; stored id numbers are uppercase, so callers pass
            // uppercase values.
            cursor = CAppSplash.mSQLite.rawQuery(sql, new String[]{idType , idNumber});
        }

        ArrayList<CFamily> aryRtnFamily = new ArrayList<CFamily>();
        int itemCount = cursor.getCount();
        CFamily myTmpFamily;
        // Same row-to-object copy as get_Family_DBRecords_All; a query with no matches yields an
        // empty list.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < itemCount; i++) {
                myTmpFamily = new CFamily();

                myTmpFamily.family_sn = cursor.getString(cursor.getColumnIndex("family_sn"));
                myTmpFamily.patNumber = cursor.getString(cursor.getColumnIndex("patNumber"));
                myTmpFamily.idType = cursor.getString(cursor.getColumnIndex("idType"));
                myTmpFamily.idNumber = cursor.getString(cursor.getColumnIndex("idNumber"));
                myTmpFamily.name = cursor.getString(cursor.getColumnIndex("name"));
                myTmpFamily.name_display = cursor.getString(cursor.getColumnIndex("name_display"));
                myTmpFamily.birthday = cursor.getString(cursor.getColumnIndex("birthday"));

                aryRtnFamily.add(myTmpFamily);
                cursor.moveToNext();
            }
        }
        cursor.close();

        Log.d("-- End --", "[" + String.valueOf(aryRtnFamily.size()) + "]" + new Object() {    }.getClass().getName() + "." + new Object() {      }.getClass().getEnclosingMethod().getName());
        return aryRtnFamily;
    }

    public static boolean hasFamilyData() {
        // Loads every row just to test whether the count is non-zero.
        ArrayList<CFamily> aryFamilies = CFamily.get_Family_DBRecords_All();
        if (aryFamilies.size() > 0) return true;
        else return false;
    }

    public static void delFamily(String family_sn) {
        Log.d("--Start--", new Object() { }.getClass().getName() + "." + new Object() {  }.getClass().getEnclosingMethod().getName());
        // A deleted family_sn can be handed out again if it was the highest, because inserts use
        // MAX+1.
        String strSQL = "DELETE FROM Family WHERE family_sn = ? ";
        Log.d("SQL",strSQL);
        CAppSplash.mSQLite.execSQL(strSQL, new String[]{family_sn});
        Log.d("--End--", new Object() {  }.getClass().getName() + "." + new Object() {  }.getClass().getEnclosingMethod().getName());
    }

    public static boolean checkFamily(CPatInfoInput myPatInfoInput, CWS11_PatQry myPatInfo) {
        ArrayList<CFamily> aryFamily = new ArrayList<CFamily>();
        // Uses the queried patient's patNumber when it has one; only when it is empty do the id
        // type and number typed by the user decide the match.
        aryFamily = CFamily.get_Family_DBRecords(myPatInfo.patNumber, myPatInfoInput.idType, myPatInfoInput.idNumber);
        if (aryFamily.size() > 0) return true;
        else return false;

    }

}
