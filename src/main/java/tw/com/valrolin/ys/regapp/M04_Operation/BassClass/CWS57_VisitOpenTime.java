/*
 * Reads the WS57 entries for a hospital through the inherited getWSResult, sending hospitalID, an
 * empty language and a fresh auth key. The first property of the reply is parsed as JSON. On
 * success, its resultList string becomes one instance per entry holding LOC, ITNM, EFDAT, CLODAT
 * and LIMIT. Outcomes show only through strErrorID and strErrMsg, and a list is always returned.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

public class CWS57_VisitOpenTime extends CWebServicesBase implements Serializable {
    /**
     * These fields have no initializer, so an instance not filled from a reply holds null rather
     * than the empty string used by the other classes here.
     */
    public String LOC;
    public String ITNM;
    public String EFDAT;
    public String CLODAT;
    public String LIMIT;

    public ArrayList<CWS57_VisitOpenTime> getWS57(String strHospitalID ) {

        strErrorID = "";
        strErrMsg = "";
        strNotices = "";
        ArrayList<CWS57_VisitOpenTime> getVisitOpenTime = new ArrayList<CWS57_VisitOpenTime>();

        String strURL = getWebServicesURL(strHospitalID);
        String strWebMethodName = "WS57";
        SoapObject request = new SoapObject("http://tempuri.org/", strWebMethodName);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        request.addProperty("hospitalID", strHospitalID);
        request.addProperty("language", "");

        String strAuthKey = CMD5.getAuthKey();
        request.addProperty("authKey", strAuthKey);

        try {
            SoapObject soapResult;
            soapResult = getWSResult(strURL, strWebMethodName, request);
            JSONObject json1 = new JSONObject(soapResult.getProperty(0).toString());
            String strResult = "";
            if (json1.getString("isSuccess").equals("Y")) {
                strResult = json1.getString("resultList");

                // A resultList of the text "null" is reported as ErrUser with the no-data message
                // instead of being parsed, because new JSONArray("null") would throw.
                if ("null".equals(strResult)) {
                    strErrorID = "ErrUser";
                    strErrMsg = "查無資料";
                    return getVisitOpenTime;
                } else {
                    JSONArray jArrayList = new JSONArray(strResult);
                    for (int jCount = 0; jCount < jArrayList.length(); jCount++) {
                        JSONObject jObject = jArrayList.getJSONObject(jCount);
                        CWS57_VisitOpenTime data = new CWS57_VisitOpenTime();
                        data.LOC = jObject.getString("LOC");
                        data.ITNM = jObject.getString("ITNM");
                        data.EFDAT = jObject.getString("EFDAT");
                        data.CLODAT = jObject.getString("CLODAT");
                        data.LIMIT = jObject.getString("LIMIT");
                        getVisitOpenTime.add(data);
                    }
                }
            } else {
                strErrorID = "ErrUser";
                // The "[H]" prefix marks a message taken from the server's message field.
                strErrMsg = "[H]" + json1.getString("message");
            }
        } catch (SocketTimeoutException ex) {
            Log.d("WS57", "Timeout" + ex.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error" + "\n\n" + ex.toString();
        } catch (Exception ex) {
            Log.d("WS57", "Error" + "\n" + ex.toString());
            // Non-timeout failures also use ErrUser here, so only the "System Error" text tells
            // them apart from a server rejection.
            strErrorID = "ErrUser";
            strErrMsg = "System Error" + "\n\n" + ex.toString();
        }
        return getVisitOpenTime;
    }
}
