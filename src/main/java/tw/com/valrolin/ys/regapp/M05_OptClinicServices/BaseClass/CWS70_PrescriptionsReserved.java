/*
 * Calls the hospital's WS70 SOAP operation with a patient's identity and turns its JSON reply into
 * a list of rows of this same class, each holding an outpatient number, a department name and a
 * getDgno value. The endpoint comes from getWebServicesURL for the given hospital. Results reach
 * the caller in two ways: the returned list, and the inherited strErrorID and strErrMsg fields on
 * the instance that made the call. An empty list alone does not tell "no reservations" from a
 * failure, so callers must also read strErrorID.
 */
package tw.com.valrolin.ys.regapp.M05_OptClinicServices.BaseClass;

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

/**
 * One class serves as both the caller and the row type. Serializable lets instances be put into a
 * Bundle with putSerializable.
 */
public class CWS70_PrescriptionsReserved extends CWebServicesBase implements Serializable {

    ///////////////////////////////////////////////////
    // 預約報到相關參數
    ///////////////////////////////////////////////////
    public String patOpdno = "";
    public String dptCnm = "";
    public String getDgno = "";

    /**
     * Does blocking network I/O, so it has to run off the Android main thread. On the main thread
     * the resulting exception is caught below and reported as Err01.
     */
    public ArrayList<CWS70_PrescriptionsReserved> getWS70PrescriptionsReserved(
            String hospitalID, String idType, String idNumber, String birthday){

        Log.d("--Start--",new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());

        ArrayList<CWS70_PrescriptionsReserved> myWS70_list = new ArrayList<CWS70_PrescriptionsReserved>();

        String strUrlWsdl = "";
        String strWebMethodName = "WS70";
        String strWebServicesUrl = "";

        strUrlWsdl = getWebServicesURL(hospitalID);
        strWebServicesUrl = "http://tempuri.org/" + strWebMethodName;
        Log.d(strWebMethodName,strWebServicesUrl);

        // Resetting first keeps a repeated call on the same instance from reporting the previous
        // call's error.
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
        // The key is fetched from CMD5 each time a request is built.
        request.addProperty("authKey", CMD5.getAuthKey());
        logRequest(request);
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(strUrlWsdl);
        try {
            ht.call(strWebServicesUrl, envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;

            Log.d(strWebMethodName,envelope.bodyIn.toString());
            // <return>jsonString</return>
            String jsonString = resSoap.getProperty(0).toString();
            // The SOAP return element carries a JSON text with the keys isSuccess, resultList and
            // message.
            JSONObject jsonObj = new JSONObject(jsonString);
            String strResultMsg = jsonObj.getString("isSuccess"); // Y 有結果, N 無結果
            if (strResultMsg.equals("Y")) {
                String resultList = jsonObj.getString("resultList");
                // resultList is itself a JSON array stored as a string, so it is parsed a second
                // time.
                JSONArray jsonObjArray = new JSONArray(resultList);
                for (int myIdx = 0; myIdx < jsonObjArray.length(); myIdx++) {
                    JSONObject outObj = jsonObjArray.getJSONObject(myIdx);
                    CWS70_PrescriptionsReserved myRow = new CWS70_PrescriptionsReserved();
                    // getString throws if a key is missing. The catch below then sets Err01, but
                    // rows already added stay in the returned list.
                    myRow.patOpdno = outObj.getString("patOpdno");
                    myRow.dptCnm = outObj.getString("dptCnm");
                    myRow.getDgno = outObj.getString("getDgno");
                    myWS70_list.add(myRow);
                }
            } else {
                // On any isSuccess other than "Y", the list stays empty and the server's message
                // is shown as the user error.
                strErrorID = "ErrUser";
                strErrMsg = jsonObj.getString("message");
            }
        } catch (SocketTimeoutException e) {
            Log.d("SocketTimeoutException",e.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n"+ e.toString();
        } catch (Exception e) {
            Log.d("Exception",e.toString());
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+ e.toString();
        }
        return myWS70_list;
    }
}
