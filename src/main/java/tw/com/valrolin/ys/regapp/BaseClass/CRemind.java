/*
 * Schedules and cancels reminders. Each reminder is a row in the Remind table of
 * CAppSplash.mSQLite and, for type 'reg', also an AlarmManager broadcast whose request code is the
 * row's remind_sn. setRegAlarm builds the message, calls delRegAlarm to drop any earlier alarm and
 * row for the registration's regCode, inserts a new row through newDBRemindRecord, then schedules
 * a PendingIntent that carries the message and the serial. create_Remind_Table must run before any
 * of these.
 */
package tw.com.valrolin.ys.regapp.BaseClass;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.sqlcipher.Cursor;

import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CRegInfo;
import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;

/**
 * One Remind row. remind_sn is held as a String although its column is an int, and Integer.valueOf
 * turns it back into an alarm request code.
 */
public class CRemind {
    public String remind_sn;
    public String hospitalID;
    public String remind_type;
    public String regCode;  //reg 的話填相對應的 regCode
    public String dt_remind;
    public String msg ;

    public static void create_Remind_Table(){
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
        // remind_sn is the only key and is not generated by SQLite; newDBRemindRecord computes it.
        // IF NOT EXISTS leaves an existing table and its rows as they are.
        CAppSplash.mSQLite.execSQL("CREATE TABLE IF NOT EXISTS Remind ( " +
                "remind_sn int ," +
                "hospitalID text " +
                "NOT NULL ," +
                "remind_type text " +
                "NOT NULL ," +
                "regCode text ," +
                "dt_remind text , " +
                "msg text , " +
                "PRIMARY KEY (remind_sn) " +
                ") ");
        Log.d("-- End --",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());
    }

    public static String newDBRemindRecord(String the_hospitalID , String the_remind_type,
                                         String the_regCode , String the_dt_remind , String the_msg ){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        // A serial number is the day of the month followed by a four-digit counter. On the 15th,
        // with no row of that day, IFNULL gives 150000 and the row gets 150001. The next insert
        // that day gets 150002. The number drops the leading zero of days 1 to 9 (the 5th gives
        // 50001), so a day's rows are matched as its number plus four digits.
        String dayStr = CCommonAPI.date2str(new Date(),"dd");
        // An aggregate without GROUP BY returns exactly one row even when nothing matches, so this
        // INSERT ... SELECT writes one row whether or not the day already has reminders.
        String strSQL = "INSERT INTO Remind " +
                " ( remind_sn, " +
                "hospitalID , " +
                "remind_type , " +
                "regCode, " +
                "dt_remind, " +
                "msg " +
                ") " +
                " SELECT IFNULL(MAX(remind_sn) ," + dayStr + "0000 )+1 " +
                " , ? , ? , ? , ?  , ? " +
                " FROM Remind WHERE cast(remind_sn as text) LIKE ? ";
        Log.d("SQL",strSQL);
        // The bind order follows the SELECT list: five values for the inserted columns, then the
        // LIKE pattern for the WHERE clause.
        CAppSplash.mSQLite.execSQL(strSQL,new String[]{
                the_hospitalID,
                the_remind_type,
                the_regCode,
                the_dt_remind,
                the_msg,
                Integer.parseInt(dayStr) + "____"}
        );
        Log.d("regCode",the_regCode);
        // The serial is read back from the first 'reg' row with this regCode, not from the insert
        // itself. A row of any other remind_type is never found by that lookup, and the result is
        // "0" when no 'reg' row carries the code.
        String the_remind_sn = "0";
        ArrayList<CRemind>aryRemind = getDBRemindbyRegCode(the_regCode);
        if(aryRemind.size() > 0){
            Log.d("remind_sn",aryRemind.get(0).remind_sn);
            the_remind_sn = aryRemind.get(0).remind_sn;
        }
        return the_remind_sn;

    }

    public static void delDBRemind(String the_hospitalID, String the_remind_type, String the_regCode){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        // Deletes every row that matches all three values, which can be more than one.
        String strSQL = "DELETE " +
                " FROM Remind WHERE hospitalID = ? AND remind_type= ? AND regCode = ? ";
        CAppSplash.mSQLite.execSQL(strSQL,new String[]{
                        the_hospitalID,
                        the_remind_type,
                        the_regCode
                }
        );
        Log.d("-- End --",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
    }

    public static ArrayList<CRemind> getDBRemind(){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        // With no WHERE or ORDER BY, this returns all reminders of every type and hospital, in
        // whatever order SQLite gives them.
        String strSQL = "SELECT remind_sn , " +
                "hospitalID , " +
                "remind_type , " +
                "regCode , " +
                "dt_remind  " +
                " , msg  " +
                "FROM Remind ";
        Cursor c = CAppSplash.mSQLite.rawQuery(strSQL,null);
        ArrayList<CRemind> aryRemind = new ArrayList<CRemind>();
        // An empty table gives false here and an empty list, and the cursor is closed either way.
        if (c.moveToFirst()){
            for (int i = 0;i < c.getCount(); i++){
                CRemind aRemind = new CRemind();
                aRemind.remind_sn = c.getString(c.getColumnIndex("remind_sn"));
                aRemind.hospitalID = c.getString(c.getColumnIndex("hospitalID"));
                aRemind.remind_type = c.getString(c.getColumnIndex("remind_type"));
                aRemind.regCode = c.getString(c.getColumnIndex("regCode"));
                aRemind.dt_remind = c.getString(c.getColumnIndex("dt_remind"));
                aRemind.msg = c.getString(c.getColumnIndex("msg"));
                aryRemind.add(aRemind);
                c.moveToNext();
            }
        }
        c.close();
        Log.d("-- End --","[" + String.valueOf(aryRemind.size()) + "]" + new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        return aryRemind;
    }

    public static ArrayList<CRemind> getDBRemindbyRegCode(String the_regCode){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        // remind_type is fixed to 'reg' and hospitalID is not filtered, so rows of any hospital
        // that share the regCode are returned.
        String strSQL = "SELECT remind_sn , " +
                "hospitalID , " +
                "remind_type , " +
                "regCode , " +
                "dt_remind  " +
                " , msg  " +
                "FROM Remind WHERE remind_type='reg' AND regCode= ?";
        Cursor c = CAppSplash.mSQLite.rawQuery(strSQL,new String[]{the_regCode});
        ArrayList<CRemind> aryRemind = new ArrayList<CRemind>();

        if (c.moveToFirst()){
            for (int i = 0;i < c.getCount(); i++){
                CRemind aRemind = new CRemind();
                aRemind.remind_sn = c.getString(c.getColumnIndex("remind_sn"));
                aRemind.hospitalID = c.getString(c.getColumnIndex("hospitalID"));
                aRemind.remind_type = c.getString(c.getColumnIndex("remind_type"));
                aRemind.regCode = c.getString(c.getColumnIndex("regCode"));
                aRemind.dt_remind = c.getString(c.getColumnIndex("dt_remind"));
                aRemind.msg = c.getString(c.getColumnIndex("msg"));
                aryRemind.add(aRemind);
                c.moveToNext();
            }
        }
        c.close();
        Log.d("-- End --","[" + String.valueOf(aryRemind.size()) + "]" + new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        return aryRemind;
    }

    public static void setRegAlarm(CHospital  the_nowHosp , CRegInfo the_CRegInfo ,Calendar the_calRemind ){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        // Each message line is a label, a colon and a value, joined by newlines. The date goes
        // through CCommonAPI.dateFormat, and the time slot is shown by name through
        // getOptTimeName.
        String msg = CAppSplash.mContext.getString(R.string.common_hospital_area) + " : " + the_nowHosp.hospitalName + " ( " + the_CRegInfo.name + " ) \n" ;
        msg += CAppSplash.mContext.getString(R.string.common_date) + " : " + CCommonAPI.dateFormat(the_CRegInfo.opdDate,"yyyy/MM/dd",2) + " " + CCommonAPI.getOptTimeName(the_CRegInfo.opdTimeID) + "\n";
        msg += CAppSplash.mContext.getString(R.string.common_doctor) + " : " + the_CRegInfo.doctorName + "\n";
        msg += CAppSplash.mContext.getString(R.string.common_dept) + " : " + the_CRegInfo.deptName + "\n";
        msg += CAppSplash.mContext.getString(R.string.m03_location) + " : " + the_CRegInfo.roomLocation + "\n";
        msg += CAppSplash.mContext.getString(R.string.m03_call_number) + " : " + the_CRegInfo.regNumber + "\n";
        msg  += CAppSplash.mContext.getString(R.string.m03_est_opt_time) + " : " + the_CRegInfo.estiTime ;

        // This runs before the insert, so the earlier alarm is cancelled and the earlier row for
        // this hospital and regCode is gone when newDBRemindRecord reads the serial back. The new
        // row stores the reminder time as yyyyMMddHHmm.
        delRegAlarm(the_nowHosp,the_CRegInfo);
        //預約提醒
        String strRemindSN = newDBRemindRecord(the_nowHosp.hospitalID , "reg" , the_CRegInfo.regCode , CCommonAPI.calendar2str(the_calRemind,"yyyyMMddHHmm"),msg);

        Log.d("new alerm",strRemindSN);
        Log.d("regCode",the_CRegInfo.regCode);

        // The broadcast is limited to this app's package and marked with BC_ACTION; the "msg" and
        // "pid" extras give the receiver the text and the serial.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("pid", strRemindSN);
        intent.setPackage(CAppSplash.mContext.getPackageName());
        intent.putExtras(bundle);
        intent.setAction(CAppSplash.BC_ACTION);

        // remind_sn doubles as the request code, so each reminder gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same code and matching
        // intent before this one is created.
        PendingIntent broadcast = PendingIntent.getBroadcast(CAppSplash.mContext, Integer.valueOf(strRemindSN), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) CAppSplash.mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device at that time, and set
            // schedules a one-shot alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, the_calRemind.getTimeInMillis(), broadcast);
        }
    }

    public static void delRegAlarm(CHospital  the_nowHosp , CRegInfo the_CRegInfo ){

        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        Log.d("regCode" , the_CRegInfo.regCode);

        ArrayList<CRemind> aryRemind = getDBRemindbyRegCode(the_CRegInfo.regCode); //查詢以前有沒有預約鬧鐘
        if(aryRemind.size() > 0){

            //刪除以前預約提醒
            Intent intent = new Intent(CAppSplash.BC_ACTION);
            intent.setPackage(CAppSplash.mContext.getPackageName());
            AlarmManager alarmManager = (AlarmManager)CAppSplash.mContext.getSystemService(Context.ALARM_SERVICE);
            Log.d("del alerm",aryRemind.get(0).remind_sn);
            // To cancel the alarm, this intent must match the scheduled one: same action, same
            // package, and a request code equal to the stored remind_sn. Extras take no part in
            // the match, so the message does not need to be rebuilt.
            PendingIntent broadcast = PendingIntent.getBroadcast(CAppSplash.mContext, Integer.valueOf(aryRemind.get(0).remind_sn), intent, 0);
            if (alarmManager != null) {
                Log.d("test","del");
                alarmManager.cancel(broadcast);
            }

            //刪除 db Remind
            CRemind.delDBRemind(the_nowHosp.hospitalID,"reg",the_CRegInfo.regCode);
        }
        Log.d("--End--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
    }
}
