/*
 * Holds one TOCC form as string fields and submits it as a JSON POST. WSNewTocc copies every field
 * of the CTocc it is given, plus a fresh auth key, into a map. Gson turns that map into JSON,
 * which goes to httpConnectionPost; that method returns the raw reply text, or "-" on any
 * exception. WSNewTocc then checks IsSuccess and, on failure only, fills strWSErrTitle and
 * strWSErrMsg on the object it was called on. The network call blocks the calling thread for up to
 * its timeouts.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ys.regapp.Common.CMD5;

public class CTocc  implements Serializable {
    /**
     * Every form field starts as the empty string, so a field the caller never sets is posted as
     * "" rather than null.
     */
    public String LOC = "";
    public String PID = "";
    public String PNAME = "";
    public String YID = "";
    public String YNAME = "";
    public String YTEL = "";
    public String YCTY = "";
    public String YSHIP = "";
    public String YADR = "";
    public String TARGET = "";
    public String TEMP = "";
    public String REL = "";
    public String ISSYMPTOM = "";
    public String EXPDATE = "";
    public String JOBITEM = "";
    public String JOBXREM = "";
    public String ISWARCTY = "";
    public String CTYITEM = "";
    public String CTYXREM = "";
    public String ISCONTACT = "";
    public String CONTACTITEM = "";
    public String CONTACTXREM = "";
    public String ISGROUP = "";
    public String GROUPITEM = "";
    public String GROUPXREM = "";
    public String QUARANTDATE = "";
    public String QUARANTINE = "";
    public String HEALTHMANG = "";
    public String ISLOCAL = "";
    public String RCTY = "";
    public String RCTYOTHER = "";
    public String SYMPTOMITEM = "";
    public String SYMPTOMXREM = "";
    public String LOCALPCR = "";
    public String OLOCALPCR = "";
    public String INJECTDT = "";

    public String strWSErrMsg = "";  //WS回傳錯誤訊息
    /**
     * Every failure path sets this to the same title, but a call never clears it at the start, so
     * strWSErrMsg is the field that shows whether the last call failed.
     */
    public String strWSErrTitle = "";


    /**
     * Posts the fields of td, not of this object, and reports the outcome on this object; td and
     * this may be the same instance.
     */
    public void WSNewTocc(CTocc td) {
        String strReturnJson = "";

        // Cleared first so that a successful call leaves it empty for the caller to test.
        strWSErrMsg = "";


        String authKey = CMD5.getAuthKey();

        // Each key is the field's own name, so the JSON carries the same upper-case names; HashMap
        // gives no key order, and a JSON object needs none.
        Map<String, String> map = new HashMap<>();

        map.put("LOC", td.LOC);
        map.put("PID", td.PID);
        map.put("PNAME", td.PNAME);
        map.put("YID", td.YID);
        map.put("YNAME", td.YNAME);
        map.put("YTEL", td.YTEL);
        map.put("YCTY", td.YCTY);
        map.put("YSHIP", td.YSHIP);
        map.put("YADR", td.YADR);
        map.put("TARGET", td.TARGET);
        map.put("TEMP", td.TEMP);
        map.put("REL", td.REL);
        map.put("ISSYMPTOM", td.ISSYMPTOM);
        map.put("EXPDATE", td.EXPDATE);
        map.put("JOBITEM", td.JOBITEM);
        map.put("JOBXREM", td.JOBXREM);
        map.put("ISWARCTY", td.ISWARCTY);
        map.put("CTYITEM", td.CTYITEM);
        map.put("CTYXREM", td.CTYXREM);
        map.put("ISCONTACT", td.ISCONTACT);
        map.put("CONTACTITEM", td.CONTACTITEM);
        map.put("CONTACTXREM", td.CONTACTXREM);
        map.put("ISGROUP", td.ISGROUP);
        map.put("GROUPITEM", td.GROUPITEM);
        map.put("GROUPXREM", td.GROUPXREM);
        map.put("QUARANTDATE", td.QUARANTDATE);
        map.put("QUARANTINE", td.QUARANTINE);
        map.put("HEALTHMANG", td.HEALTHMANG);
        map.put("ISLOCAL", td.ISLOCAL);
        map.put("RCTY", td.RCTY);
        map.put("RCTYOTHER", td.RCTYOTHER);
        map.put("authkey", authKey);
        map.put("SYMPTOMITEM", td.SYMPTOMITEM);
        map.put("SYMPTOMXREM", td.SYMPTOMXREM);
        map.put("LOCALPCR", td.LOCALPCR);
        map.put("OLOCALPCR", td.OLOCALPCR);
        map.put("INJECTDT", td.INJECTDT);


        Gson gson = new Gson();
        // The raw HashMap type token makes Gson write the map as one flat JSON object of string
        // pairs, e.g. {"LOC":"A","PID":"1",...}.
        java.lang.reflect.Type type = new TypeToken<HashMap>() {
        }.getType();
        String PostData = gson.toJson(map, type);


        // The endpoint comes from the system property hospital.tocc.url, with the built-in default
        // used when the property is unset.
        String mUrl = System.getProperty("hospital.tocc.url", "https://tocc.hospital.example/toccacc/Tocc/AppToccInsertV3/");
        strReturnJson = httpConnectionPost(mUrl, PostData);


        // ----- 回傳結果解析 -----
        Log.d("strReturnJson", strReturnJson);
        // "-" is what httpConnectionPost returns on any exception (bad URL, timeout, I/O error),
        // so it becomes a system error without any parse attempt.
        if (strReturnJson.equals("-")) {
            strWSErrTitle = "錯誤";
            strWSErrMsg = "-- 系統錯誤 --";
            return;
        }

        JSONObject json1 = null;
        try {
            json1 = new JSONObject(strReturnJson);

            Log.v("IsSuccess", json1.getString("IsSuccess"));
            // Success requires IsSuccess to be exactly "Y"; any other value, such as "N" or "y",
            // takes the error branch with the server's Message text.
            if (json1.getString("IsSuccess").equals("Y")) {

            } else {

                strWSErrTitle = "錯誤";
                strWSErrMsg = "-- 錯誤訊息 --\n " + json1.getString("Message");


                // The two anonymous classes serve only to read a class name and the enclosing
                // method's name, so the log line shows the anonymous class name, then WSNewTocc,
                // then the message in brackets.
                Log.d("-- End(02) --", new Object() {
                }.getClass().getName() + "." + new Object() {
                }.getClass().getEnclosingMethod().getName() + "[" + strWSErrMsg + "]");

                return;
            }
        } catch (JSONException e) {
            // A reply that is not JSON, or has no IsSuccess or Message, ends here as a failure.
            strWSErrTitle = "錯誤";
            strWSErrMsg = "-- 系統錯誤 --";
            Log.d("Err", "err");
            e.printStackTrace();
        }


    }


    /**
     * Sends Sstrjson as a UTF-8 body to Sstrurl and returns the reply with each line ended by
     * '\r', e.g. a two-line reply "a" and "b" comes back as "a\rb\r". Any exception yields "-"
     * instead, and an opened connection is disconnected in the finally block.
     */
    public static String httpConnectionPost(String Sstrurl, String Sstrjson) {

        URL url;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        StringBuilder response = new StringBuilder();
        try {
            url = new URL(Sstrurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            // Connecting and reading may each take up to 10000 ms (10 s); going past either limit
            // throws, so the method returns "-".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            Log.d("httpConnectionPost", "1");
            out = conn.getOutputStream();
            Log.d("httpConnectionPost", "2");

            DataOutputStream dataOut = new DataOutputStream(out);
            Log.d("httpConnectionPost", "3");
            // Encoding explicitly as UTF-8 sends non-ASCII text such as Chinese names intact,
            // whatever the device's default charset is.
            dataOut.write(Sstrjson.getBytes(Charset.forName("utf-8")));
            dataOut.flush();

            dataOut.close();
            out.close();

            Log.d("httpConnectionPost", "4");
            // For a status of 400 or above, getInputStream would throw, so the error stream is
            // read instead and its body comes back as the reply rather than "-"; if there is no
            // error body, getErrorStream gives null and the resulting exception returns "-".
            if (conn.getResponseCode() >= 400) {  //run get Err Stream
                Log.d("httpConnectionPost", "get Err Stream");
                in = conn.getErrorStream();
                Log.d("httpConnectionPost", "End get Err Stream");
                BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
                String line2;
                while ((line2 = in2.readLine()) != null) {
                    response.append(line2);
                    response.append('\r');
                }
                Log.d("Err stream", response.toString());
            } else {
                in = conn.getInputStream();
            }
            Log.d("Log", "5");
            BufferedReader in1 = new BufferedReader(new InputStreamReader(in));
            String line1;
            while ((line1 = in1.readLine()) != null) {
                response.append(line1);
                response.append('\r');
            }
            in1.close();
        } catch (Exception e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
            return "-";

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.d("response", response.toString());
        return response.toString();
    }


}
