/*
 * Books a reservation for one outpatient number through the WS72 SOAP operation and returns an
 * object holding the getdgno value from the reply. The work runs in two stages: the first try only
 * fetches the reply and parses it into a JSON object, logging any transport or parse failure. The
 * second stage reads the fields and sets strErrorID and strErrMsg on the calling instance.
 * Depending on the failure, the result is either null or an object with an empty getdgno, so
 * callers must check both the return value and strErrorID.
 */
package tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass;

import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

/**
 * Not Serializable, unlike the WS70 and WS71 classes, so instances cannot be put into a Bundle
 * with putSerializable.
 */
public class CWS72_ReserveOpd extends CWebServicesBase {

    ///////////////////////////////////////////////////
    // 預約報到回傳值
    ///////////////////////////////////////////////////
    public String getdgno = "";


    /**
     * Its outcomes are: success gives a new object with a non-empty getdgno and an empty
     * strErrorID. A transport failure or a JSON error gives a blank object with Err01. An empty
     * result list or an empty getdgno gives null with Err01. A server "N" gives a blank object
     * with ErrUser and the server message.
     */
    public CWS72_ReserveOpd doWS72ReserveOpd(
            String hospitalID, String idNumber, String idType, String birthday, String opdno){

        Log.d("--Start--",new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());

        // Created up front so that the early failure returns hand back a non-null blank object.
        CWS72_ReserveOpd myReserveOpd = new CWS72_ReserveOpd();
        String strUrlWsdl = "";
        String strWebMethodName = "WS72";
        String strWebServicesUrl = "";

        strUrlWsdl = getWebServicesURL(hospitalID);
        strWebServicesUrl = "http://tempuri.org/" + strWebMethodName;
        Log.d(strWebMethodName,strWebServicesUrl);

        // Reset so that an error from an earlier call on the same instance is not reported again.
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";

        String strNameSpace = "http://tempuri.org/";
        SoapObject request = new SoapObject(strNameSpace, strWebMethodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;

        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");
        request.addProperty("idNumber", idNumber);
        request.addProperty("idType", idType);
        request.addProperty("birthday", birthday);
        request.addProperty("opdno", opdno);
        request.addProperty("authKey", CMD5.getAuthKey());
        logRequest(request);
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(strUrlWsdl);

        // Stays null if any exception below is caught, which the second stage then treats as
        // Err01.
        JSONObject jsonObj = null;
        try {
            ht.call(strWebServicesUrl, envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;

            Log.d(strWebMethodName,envelope.bodyIn.toString());
            // <return>jsonString</return>
            String jsonString = resSoap.getProperty(0).toString();
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // A SOAP fault leaves a SoapFault, not a SoapObject, in bodyIn.
            e.printStackTrace();
        }

        try {
            // strErrMsg stays empty in this case, so only the error ID identifies the failure.
            if(jsonObj == null){
                strErrorID = "Err01";
                return myReserveOpd;
            }

            String strResultMsg = jsonObj.getString("isSuccess"); // Y 有結果, N 無結果

            if (strResultMsg.equals("Y")) {
                String resultList = jsonObj.getString("resultList");
                JSONArray jsonObjArray = new JSONArray(resultList);
                // A "Y" reply with no entries is treated as a failed booking.
                if (jsonObjArray.length() == 0) {
                    strErrorID = "Err01";
                    return null;
                }
                // Only the first entry is used. For example, with two entries, the second one's
                // getdgno is ignored.
                JSONObject outObj = jsonObjArray.getJSONObject(0);
                String getdgnoOutObj = outObj.getString("getdgno");
                if (getdgnoOutObj == null || getdgnoOutObj.equals("")){
                    strErrorID = "Err01";
                    myReserveOpd = null;
                    return myReserveOpd;
                }
                myReserveOpd = new CWS72_ReserveOpd();
                myReserveOpd.getdgno = getdgnoOutObj;
            } else {
                strErrorID = "ErrUser";
                strErrMsg = jsonObj.getString("message");
            }
        } catch (JSONException jx) {
            // A missing isSuccess, resultList, message or getdgno key lands here, and the object
            // returned depends on how far the reading got.
            strErrorID = "Err01";
        }
        return  myReserveOpd;
    }

}
