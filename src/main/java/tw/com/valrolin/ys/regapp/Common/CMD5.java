/*
 * Derives an hourly authorization key: the current local time, down to the hour, is appended to a
 * fixed prefix string, hashed with MD5 and written as uppercase hex. Keys made within the same
 * clock hour match.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CMD5 {

    public static String getAuthKey(){
        Log.d("--Start--",new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
        String authKey="";
        Calendar Authtime = Calendar.getInstance();
        Date Auth_date = new Date();

        // The Calendar fields are copied into the Date, and the yyyyMMddHH pattern keeps only year
        // through hour, so minutes never reach the key.
        Auth_date.setYear(Authtime.get(Calendar.YEAR)-1900);
        Auth_date.setMonth(Authtime.get(Calendar.MONTH));
        Auth_date.setDate(Authtime.get(Calendar.DATE));
        Auth_date.setHours(Authtime.get(Calendar.HOUR_OF_DAY));
        Auth_date.setMinutes(Authtime.get(Calendar.MINUTE));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");

        String str = "YOUR_AUTH_SALT" + simpleDateFormat.format(Auth_date);
        authKey = toMd5(str.getBytes()).toUpperCase();
        return  authKey;
    }

    /**
     * Returns the 16-byte digest as 32 lowercase hex characters; a missing MD5 provider surfaces
     * as an unchecked RuntimeException.
     */
    public static String toMd5(byte []data){
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(data);
            byte[] messageDigest = algorithm.digest();
            return toHexString(messageDigest,"");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHexString(byte[] b, String seperator) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // Masking with 0xFF makes negative bytes positive, so -1 becomes 255 and prints ff;
            // one-digit values are zero-padded, so 10 prints 0a.
            int v = aB & 0xFF;
            if (Integer.toHexString(v).length() == 1) {
                sb.append("0").append(Integer.toHexString(v)).append(seperator);
            } else {
                sb.append(Integer.toHexString(v)).append(seperator);
            }
        }
        return sb.toString();
    }
}
