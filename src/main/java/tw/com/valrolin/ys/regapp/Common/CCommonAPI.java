/*
 * Static helpers shared across the app: reading streams and raw resources, a network reachability
 * probe, and string, Date and Calendar conversions through SimpleDateFormat patterns. It also
 * builds session and weekday labels and checks patient query input and the auto-save flag. The
 * helpers that read resources or preferences go through the static CAppSplash context, which must
 * already be set.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;

public class CCommonAPI {
    /**
     * Sizes the buffer from available() and reads once, then closes the stream and decodes with
     * the platform default charset; if available() throws, the empty starting array gives an empty
     * string.
     */
    public static String stream2string (InputStream in) {
      byte[] b = {};

      try {
          b = new byte[in.available()];
          in.read(b);
          in.close();
      }catch (IOException e) { e.printStackTrace(); }

      return new String(b);
    }

    /**
     * Reports online only if a TCP connection to port 443 of the named host completes within 1500
     * ms; any IOException, timeout or unknown host included, gives false, and the call blocks up
     * to that timeout.
     */
    public static  boolean isOnline() {
        boolean online = true;
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("google.com.tw", 443);

            socket.connect(socketAddress, 1500);
            socket.close();
        } catch (IOException e) {
            online = false;
        }
        return online;
    }

    /**
     * Maps session codes 1, 2 and 3 to their string resources; any other code gives an empty
     * string.
     */
    public static String getOptTimeName(String opdTimeID) {

        if(opdTimeID.equals("1")) {
            return CAppSplash.mContext.getString(R.string.noonType1);
        }else if(opdTimeID.equals("2")) {
            return CAppSplash.mContext.getString(R.string.noonType2);
        }else if(opdTimeID.equals("3")) {
            return CAppSplash.mContext.getString(R.string.noonType3);
        }
        return  "";
    }

    /**
     * Reparses with one pattern and prints with another, e.g. "0930", "HHmm", "HH:mm" gives
     * "09:30"; if parsing fails, the current time is formatted instead.
     */
    public static String timeFormat(String strTime, String strTimeFormat, String strTimeFormatDisplay){
        if(strTime == null || strTime.equals("")) return "";
        Date d=new Date();
        SimpleDateFormat f2 = new SimpleDateFormat(strTimeFormat);
        try{
            d = f2.parse(strTime);
        }catch (ParseException e1){
            e1.printStackTrace();
        }
        String dateString = new SimpleDateFormat(strTimeFormatDisplay).format(d);
        return dateString;
    }

    /**
     * Parses strDate as yyyyMMdd, formats it with DateFormat and appends a space plus the weekday
     * label from the array weektype picks; weektype 99 returns the date alone, and an unparseable
     * date falls back to today.
     */
    public static String dateFormat(String strDate, String DateFormat, int weektype){
        if(strDate == null || strDate.equals("")) return "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date d=new Date();

        try{
            d = simpleDateFormat.parse(strDate);
        }catch (ParseException e1){
            e1.printStackTrace();
        }

        // This default means any weektype outside 1 to 5 also uses the first array.
        String strWeekDayList[]=  CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type1);

        switch (weektype){
            case 1:
                strWeekDayList = CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type1);
                break;
            case 2:
                strWeekDayList = CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type2);
                break;
            case 3:
                strWeekDayList = CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type3);
                break;
            case 4:
                strWeekDayList = CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type4);
                break;
            case 5:
                strWeekDayList = CAppSplash.getContext().getResources().getStringArray(R.array.weekday_type5);
                break;
        }

        SimpleDateFormat f2 = new SimpleDateFormat(DateFormat);

        // getDay() counts from 0 for Sunday, so a Tuesday picks index 2; each weekday array
        // therefore needs seven entries.
        String strWeekDay=strWeekDayList[d.getDay()];


        return (weektype==99)?f2.format(d):f2.format(d) +' '+strWeekDay;
    }

    public static String date2str(Date dateObj, String strFormat){
        // The anonymous-class lookups give the enclosing class and method names for this entry
        // log.
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());

        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
        return dateFormat.format(dateObj);
    }

    public static String calendar2str(Calendar calObj, String strFormat){
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());

        return date2str( calObj.getTime(), strFormat);
    }

    public static Calendar  str2calendar( String strDT, String strFormat){
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());

        Calendar calObj = Calendar.getInstance();
        calObj.setTime(str2date(strDT, strFormat));
        return calObj;
    }

    /**
     * On a parse failure the error is logged and the current date and time are returned, not null.
     */
    public static Date str2date( String strDT, String strFormat){
        Log.d("--Start--",new Object(){}.getClass().getName() + "\n" + new Object(){}.getClass().getEnclosingMethod().getName());

        Date dateObj = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
        try {
            dateObj = dateFormat.parse(strDT);
        } catch (ParseException e) {
            Log.d("Error", "can not convert date " + strDT +" " + strFormat);
        }
        return dateObj;
    }

    /**
     * Changes and returns the same Calendar, moving it to the 15th of July of its year minus forty
     * (year N becomes N-40) and keeping its time of day.
     */
    public static Calendar   initBirthday(Calendar myBirthday){


        myBirthday.set(Calendar.DAY_OF_MONTH, 15);
        myBirthday.set(Calendar.MONTH, Calendar.JULY);
        myBirthday.set(Calendar.YEAR, myBirthday.get(Calendar.YEAR)-40);

        return myBirthday;
    }

    /**
     * Returns an empty string when both fields have non-blank text; each blank field adds its
     * label wrapped in double dashes, and two such labels are joined by a newline.
     */
    public static String  checkPatQryInput( String strIDType, String strID,  String strIDTypeName, String strBirthday, String strBirthdayName){
        String strErrMsg = "";

        if(strID.trim().length()==0)
            strErrMsg = "--"+strIDTypeName + "--";

        if(strBirthday.trim().length()==0) {
            strErrMsg += (strErrMsg.length()>0)?"\n":"";
            strErrMsg += "--"+strBirthdayName + "--";
        }

        return strErrMsg;

    }

    /**
     * A missing regAutoSave entry defaults to N, so only an explicit Y returns true.
     */
    public static boolean isAutoSave(){
        SharedPreferences userData = CAppSplash.mContext.getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        return "Y".equals(userData.getString("regAutoSave","N"));
    }

    public static String  getStringFromFile(int ResourceID){
        InputStream inputStream = CAppSplash.mContext.getResources().openRawResource(ResourceID);
        return  CCommonAPI.stream2string(inputStream);
    }
}
