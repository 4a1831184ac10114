/*
 * Loads the identity-document types from a JSON array in a raw resource, reading id_type,
 * id_type_name and id_type_phy from each object. Two loaders parse the same resource in the same
 * way and differ only in what they return: a fixed array or a growable ArrayList. Both print and
 * swallow a JSONException, so callers get whatever was parsed before the failure.
 */
package tw.com.valrolin.ys.regapp.BaseClass;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.org.calneria.phonereg.CAppSplash;
import tw.org.calneria.phonereg.R;

public class CIdTypes {
    public String id_type = "";
    public String id_type_name = "";
    public String id_type_phy = "";

    public static CIdTypes[] getIdTypeFromJsonFile(){
        String strJson = CCommonAPI.stream2string(CAppSplash.mContext.getResources().openRawResource(R.raw.the_id_types));
        Log.d("hospitals Json",strJson);
        CIdTypes[] aryIDTypes = new CIdTypes[0];
        try {
            JSONArray array = new JSONArray(strJson);
            String strLog = String.valueOf(array.length());
            Log.d("array_count",strLog);
            // If entry j lacks a key, the loop stops there and slots j onward stay null; a parse
            // failure before this line returns the zero-length array instead.
            aryIDTypes = new CIdTypes[array.length()];
            for(int j = 0; j < array.length(); j++) {
                CIdTypes idItem = new CIdTypes();
                JSONObject jog = array.getJSONObject(j);
                idItem.id_type = jog.getString("id_type");
                idItem.id_type_name = jog.getString("id_type_name");
                idItem.id_type_phy = jog.getString("id_type_phy");
                aryIDTypes[j] = idItem;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aryIDTypes;
    }

    public static ArrayList<CIdTypes> getIdTypeAryLstFromJsonFile(){
        String strJson = CCommonAPI.stream2string(CAppSplash.mContext.getResources().openRawResource(R.raw.the_id_types));
        Log.d("ID Json",strJson);
        ArrayList<CIdTypes> aryIDTypes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(strJson);
            String strLog = String.valueOf(array.length());
            Log.d("id_array_count",strLog);
            for(int j = 0; j < array.length(); j++) {
                CIdTypes idItem = new CIdTypes();
                JSONObject jog = array.getJSONObject(j);
                idItem.id_type = jog.getString("id_type");
                idItem.id_type_name = jog.getString("id_type_name");
                idItem.id_type_phy = jog.getString("id_type_phy");
                // An entry is appended only once all three of its fields have been read, so after
                // a failure the list holds the entries before the bad one and has no null gaps.
                aryIDTypes.add(idItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aryIDTypes;
    }
}
