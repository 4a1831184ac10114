/*
 * Asks the hospital's WS71 SOAP operation for a patient's records and builds one row of this class
 * per entry, each with an outpatient number, a department name and a date range. It follows the
 * same request, parse and error flow as the other web service classes that extend
 * CWebServicesBase. The returned list carries the data, while strErrorID and strErrMsg on the
 * calling instance carry the outcome. strErrorID is left empty only when the server answers "Y"
 * and every row parses.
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
 * Serves as both the service caller and the row type. Serializable lets rows be placed in a
 * Bundle.
 */
public class CWS71_PrescriptionList extends CWebServicesBase implements Serializable {

    ///////////////////////////////////////////////////
    // 取消看診預約相關參數
    ///////////////////////////////////////////////////
    public String patOpdno = "";
    public String dptCnm = "";
    public String datRange = "";

    /**
     * Blocks on the network call and returns an empty list, never null, on every failure path.
     */
    public ArrayList<CWS71_PrescriptionList> getWS71Prescriptions(String hospitalID,
                                                              String idType, String idNumber, String birthday){

        Log.d("--Start--",new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());

        ArrayList<CWS71_PrescriptionList> myWS71_list = new ArrayList<CWS71_PrescriptionList>();

        String strUrlWsdl = "";
        String strWebMethodName = "WS71";
        String strWebServicesUrl = "";

        strUrlWsdl = getWebServicesURL(hospitalID);
        strWebServicesUrl = "http://tempuri.org/" + strWebMethodName;
        Log.d(strWebMethodName,strWebServicesUrl);

        // Cleared so that a reused instance does not carry over an old error.
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";

        String strNameSpace = "http://tempuri.org/";
        SoapObject request = new SoapObject(strNameSpace, strWebMethodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;

        // The request fields sent are hospitalID, language, idNumber, idType and authKey.
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");
        request.addProperty("idNumber", idNumber);
        request.addProperty("idType", idType);
        request.addProperty("authKey", CMD5.getAuthKey());
        logRequest(request);
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(strUrlWsdl);
        try {
            ht.call(strWebServicesUrl, envelope);
            // A SOAP fault puts a non-SoapObject in bodyIn, so this cast throws and the error ends
            // up as Err01 below.
            SoapObject resSoap = (SoapObject) envelope.bodyIn;

            Log.d(strWebMethodName,envelope.bodyIn.toString());
            // <return>jsonString</return>
            String jsonString = resSoap.getProperty(0).toString();
            JSONObject jsonObj = new JSONObject(jsonString);
            String strResultMsg = jsonObj.getString("isSuccess"); // Y 有結果, N 無結果
            if (strResultMsg.equals("Y")) {
                String resultList = jsonObj.getString("resultList");
                // The array arrives as a string value and needs its own parse.
                JSONArray jsonObjArray = new JSONArray(resultList);
                for (int myIdx = 0; myIdx < jsonObjArray.length(); myIdx++) {
                    JSONObject outObj = jsonObjArray.getJSONObject(myIdx);
                    CWS71_PrescriptionList myRow = new CWS71_PrescriptionList();
                    // A missing key in any entry stops the loop. The rows read before it are still
                    // returned, together with Err01.
                    myRow.patOpdno = outObj.getString("patOpdno");
                    myRow.dptCnm = outObj.getString("dptCnm");
                    myRow.datRange = outObj.getString("datRange");
                    myWS71_list.add(myRow);
                }
            } else {
                // For "N", the server-supplied message becomes the error text shown to the user.
                strErrorID = "ErrUser";
                strErrMsg = jsonObj.getString("message");
            }
        } catch (SocketTimeoutException e) {
            // Err03 marks a timeout, so callers can tell it apart from the generic Err01.
            Log.d("SocketTimeoutException",e.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n"+ e.toString();
        } catch (Exception e) {
            Log.d("Exception",e.toString());
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+ e.toString();
        }
        return myWS71_list;
    }
}
