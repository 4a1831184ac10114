/*
 * Calls the SOAP method WS45 with a person's identity type, ID and birthday and returns one
 * instance per entry, each holding the Cnm and Ptflow values. It does not use the inherited
 * getWSResult; it builds its own SOAP 1.2 envelope and HttpTransportSE. It sends a fresh auth key
 * and parses the first result property as JSON. Errors go into the inherited strErrorID and
 * strErrMsg, and a list is returned in every case.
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
import org.ksoap2.transport.HttpTransportSE;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

public class CWS45_OPProgress extends CWebServicesBase implements Serializable {

    public String Cnm = "";
    public String Ptflow = "";

    /**
     * Returns an empty list on failure and a partial one if parsing stops midway; the returned
     * instances are plain holders whose own error fields stay empty.
     */
    public ArrayList<CWS45_OPProgress> getWS45OPProgress(String strHospitalID, String strIdentityTypeID, String strIdentityID, String strBirthday) {

        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        ArrayList<CWS45_OPProgress> WS45OPProgress = new ArrayList<CWS45_OPProgress>();
        String strURL = getWebServicesURL(strHospitalID);

        // The SOAP action must be the namespace followed by the method name, matching the
        // SoapObject built below.
        String strSOAP_ACTION = "http://tempuri.org/" + "WS45";
        Log.d("WS45", strSOAP_ACTION);


        String strWebMethodName = "WS45";
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";

        //  建立request，帶入NameSpace和WebMethodName
        SoapObject request = new SoapObject("http://tempuri.org/", strWebMethodName);


        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // dotNet makes ksoap2 qualify parameters with the namespace in the form .NET services
        // expect.
        soapEnvelope.dotNet = true;


        // 加入參數資料, addProperty(參數名稱,參數值);
        request.addProperty("hospitalID", strHospitalID);
        request.addProperty("language", "");
        request.addProperty("idNumber", strIdentityID);
        request.addProperty("idType", strIdentityTypeID);
        request.addProperty("birthday", strBirthday);   // 生日 ..


        String strAuthKey = CMD5.getAuthKey();
        request.addProperty("authKey", strAuthKey);


        logRequest(request);

        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE ht = new HttpTransportSE(strURL);
        try {
            // Blocks until the server answers or the transport fails; a timeout lands in the
            // SocketTimeoutException branch as Err03.
            ht.call(strSOAP_ACTION, soapEnvelope);
            SoapObject soResult = (SoapObject) soapEnvelope.bodyIn;
            Log.d("WS45", soapEnvelope.bodyIn.toString());


            JSONObject json1 = new JSONObject(soResult.getProperty(0).toString());
            if (json1.getString("isSuccess").equals("Y")) {

                String strResult = json1.getString("resultList");


                JSONArray jArrayList = new JSONArray(strResult);
                for (int i = 0; i < jArrayList.length(); i++) {
                    JSONObject jObject = jArrayList.getJSONObject(i);
                    CWS45_OPProgress data = new CWS45_OPProgress();
                    data.Cnm = jObject.getString("Cnm");
                    data.Ptflow = jObject.getString("Ptflow");
                    WS45OPProgress.add(data);

                }

            } else {

                strErrorID = "ErrUser";
                // A rejected request carries its reason in the lower-case message field; if that
                // field is missing, getString throws and the catch below turns the failure into
                // Err01.
                strErrMsg = json1.getString("message");
            }

        } catch (SocketTimeoutException ex) {
            strErrorID = "Err03";
            strErrMsg = "System Error" + "\n" + ex.toString();
        } catch (Exception ex) {
            strErrorID = "Err01";
            strErrMsg = "System Error" + "\n" + ex.toString();
        }

        return WS45OPProgress;
    }


}
