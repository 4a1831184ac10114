/*
 * Builds the hospital list from a JSON array stored as a raw app resource, turning each object's
 * hospitalID and hospitalName into a CHospital. Being Serializable, a CHospital can be passed
 * through a Bundle, and CRegWebView reads one that way.
 */
package tw.com.valrolin.ys.regapp.BaseClass;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;

public class CHospital implements Serializable {
    public String hospitalID = "";
    public String hospitalName = "";

    public static CHospital[] getHospitalFromJsonFile(){
        String strJson = CCommonAPI.stream2string(CAppSplash.mContext.getResources().openRawResource(R.raw.hospitals));
        Log.d("hospitals Json",strJson);
        // The result stays zero-length unless parsing gets as far as sizing the array, so a file
        // that is not a JSON array yields an empty array rather than null.
        CHospital[] aryHosp = new CHospital[0];
        try {
            JSONArray array = new JSONArray(strJson);
            String strLog = String.valueOf(array.length());
            Log.d("array_count",strLog);
            // The array is sized to the full JSON length first, so a missing key partway through
            // leaves every later slot null after the catch.
            aryHosp = new CHospital[array.length()];
            for(int j = 0; j < array.length(); j++) {
                CHospital hospItem = new CHospital();
                JSONObject jog = array.getJSONObject(j);
                hospItem.hospitalID = jog.getString("hospitalID");
                hospItem.hospitalName = jog.getString("hospitalName");
                aryHosp[j] = hospItem;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aryHosp;
    }

}
