/*
 * Fetches TOCC message lines for a hospital through the SOAP method WS143 and returns them as a
 * list of instances that hold only NM. getWS resets the inherited error fields and sends
 * hospitalID, num and a fresh auth key. It then parses the first property of the SOAP result as
 * JSON. Failures show only through strErrorID and strErrMsg, never as an exception.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

public class CWS143_ToccMesage extends CWebServicesBase implements Serializable {


    public String NM = "";


    /**
     * Always returns a list: it is empty when the call fails, and an exception partway through
     * parsing returns the items read so far, so check strErrorID before using the result.
     */
    public ArrayList<CWS143_ToccMesage> getWS(String hospitalID, String action) {

        strErrorID = "";
        strErrMsg = "";
        strNotices = "";

        //----- 取得MasterUrl -----
        String strURL = getWebServicesURL(hospitalID);

        String strWebMethodName = "WS143";

        SoapObject request = new SoapObject("http://tempuri.org/", strWebMethodName);


        // 加入參數資料, addProperty(參數名稱,參數值);
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("num", action);

        String authKey = CMD5.getAuthKey();
        request.addProperty("authKey", authKey);


        SoapObject soapResult;

        ArrayList<CWS143_ToccMesage> toccMesage = new ArrayList<>();

        try {

            soapResult = getWSResult(strURL, strWebMethodName, request);


            JSONObject json1 = new JSONObject(soapResult.getProperty(0).toString());
            if (json1.getString("isSuccess").equals("Y")) {

                // resultList is a JSON array encoded inside a string, so it is parsed a second
                // time; for example, a one-element array yields one item with its NM.
                String strResult = json1.getString("resultList");
                Log.d("WS143 resultList", strResult);
                JSONArray jArrayList = new JSONArray(strResult);
                for (int i = 0; i < jArrayList.length(); i++) {
                    JSONObject jObject = jArrayList.getJSONObject(i);
                    CWS143_ToccMesage data = new CWS143_ToccMesage();
                    data.NM = jObject.getString("NM");
                    toccMesage.add(data);
                }

            } else {
                strErrorID = "ErrUser";
                // Unlike the other failure paths, here the message is the whole SOAP result text
                // rather than a message field.
                strErrMsg = soapResult.toString();
            }

        } catch (SocketTimeoutException ex) {
            Log.d("WS143", ex.toString());
            strErrorID = "Err03";  // *-- 網路有問題的 --*
            strErrMsg = "System Error" + "\n\n" + ex.toString();
        } catch (Exception ex) {
            Log.d("WS143", ex.toString());
            ex.printStackTrace();
            strErrorID = "Err01";
            strErrMsg = "System Error" + "\n" + ex.toString();
        }

        return toccMesage;
    }


}
