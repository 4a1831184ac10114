/*
 * Sends the WS73 SOAP request for one patient at one hospital and turns the reply into a list of
 * exam records, each with facility, date, department, time and item fields. The method first
 * clears the inherited error fields, sends the query with a fresh auth key, and reads a JSON
 * string from the first property of the response body. On success it builds one new instance of
 * this class per element of the result array. On a rejected reply or any exception it fills the
 * error ID and message instead, so callers must test strErrorID, because an empty list alone does
 * not tell success from failure.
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

/**
 * Serves both as the service caller and as the row type stored in the returned list.
 */
public class CWS73_OptClinicExam extends CWebServicesBase implements Serializable {
    public String SimpleMedicalInstitutionsName = "";
    public String ExamineDate = "";             //檢查日期
    public String DepartmentName = "";
    public String ExamineTime = "";             //檢查時間
    public String ExamineItemNo = "";
    public String ExamineItemName = "";         //檢查項目名稱

    public ArrayList<CWS73_OptClinicExam> getWS73OptClinicExam(String hospitalID, String idType, String idNumber, String birthday) {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        ArrayList<CWS73_OptClinicExam> allData = new ArrayList<>();

        String strURL = getWebServicesURL(hospitalID);
        String methodName = "WS73";

        String soapAction = "http://tempuri.org/" + methodName;
        Log.d(methodName, soapAction);

        //清空
        strErrorID = "";
        // strErrorID is cleared on the line above together with these two, so an error left by an
        // earlier call on the same object cannot be mistaken for a failure of this one.
        strErrMsg = "";
        strNotices = "";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // ksoap2's dotNet flag makes the request use the parameter encoding that .NET ASMX
        // services expect.
        envelope.dotNet = true;

        //WS73(hospitalID, language, idTypeNo, idType, birthday, authKey)

        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");
        // The ID number is sent under the server parameter named idTypeNo, as in the signature
        // noted above.
        request.addProperty("idTypeNo", idNumber);
        request.addProperty("idType", idType);
        request.addProperty("birthday", birthday);
        request.addProperty("authKey", CMD5.getAuthKey());
        logRequest(request);
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(strURL);
        try {
            androidHttpTransport.call(soapAction, envelope);
            // If the body is a SOAP fault rather than a SoapObject, this cast throws, and the
            // general catch reports it as Err01.
            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.d(methodName, envelope.bodyIn.toString());

            JSONObject jsObj = new JSONObject(response.getProperty(0).toString());
            if (jsObj.getString("isSuccess").equals("Y")) {
                // resultList is read as a string and then parsed a second time as a JSON array.
                String resultList = jsObj.getString("resultList");
                JSONArray myArray = new JSONArray(resultList);
                for (int i = 0; i < myArray.length(); i++) {
                    JSONObject myObject = myArray.getJSONObject(i);

                    CWS73_OptClinicExam oneData = new CWS73_OptClinicExam();
                    // getString throws if a key is absent, which jumps to the Err01 catch; rows
                    // added before that point stay in allData.
                    oneData.SimpleMedicalInstitutionsName = myObject.getString("SimpleMedicalInstitutionsName");
                    oneData.ExamineDate = myObject.getString("ExamineDate");
                    oneData.DepartmentName = myObject.getString("DepartmentName");
                    oneData.ExamineTime = myObject.getString("ExamineTime");
                    oneData.ExamineItemNo = myObject.getString("ExamineItemNo");
                    oneData.ExamineItemName = myObject.getString("ExamineItemName");

                    allData.add(oneData);
                }

            } else {
                // "ErrUser" marks a rejection reported by the server, with its own message, apart
                // from the Err03 and Err01 system errors.
                strErrorID = "ErrUser";
                strErrMsg = jsObj.getString("message");
            }//end if

        } catch (SocketTimeoutException ste) {
            // This catch must come before the general Exception catch, or Java rejects the later,
            // narrower catch as unreachable.
            Log.d("SocketTimeoutException", ste.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error" + "\n" + ste.toString();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
            strErrorID = "Err01";
            strErrMsg = "System Error" + "\n" + e.toString();
        }

        return allData;
    }

}
