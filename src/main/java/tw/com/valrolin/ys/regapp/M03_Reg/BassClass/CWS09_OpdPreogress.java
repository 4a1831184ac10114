/*
 * Fetches the current clinic progress for a department and time slot from the WS09 SOAP service
 * and returns one COpdProgress per room or doctor row. No patient identity is sent, only hospital,
 * department, time slot and a fresh authKey. The reply follows the same isSuccess/resultList JSON
 * layout as the other services, with errors reported through the inherited strErrorID and
 * strErrMsg fields. Unlike the booking query, every row key is read with getString and so is
 * mandatory.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import android.util.Log;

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

//门诊进度信息查询
public class CWS09_OpdPreogress extends CWebServicesBase{
    /**
     * deptID and opdTimeID are passed through unchanged, and no null check happens before they are
     * added to the request.
     */
    public ArrayList<COpdProgress> getWS09OpdProgress(String hospitalID,String deptID, String opdTimeID) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());
        //---填入回應
        ArrayList<COpdProgress>  progressarray = new ArrayList<>();
        String url = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + "WS09";
        Log.d("WS09", SOAP_ACTION);

        //---清空錯誤/通知訊息
        strErrorID="";
        strErrMsg="";
        strNotices="";
        //---呼叫Web Servers
        SoapObject request = new SoapObject("http://tempuri.org/", "WS09");
        //---设定Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        //--填入呼叫参数
        request.addProperty("hospitalID", hospitalID);
        // Language is always empty here as in the other services.
        request.addProperty("language", "");
        //----门诊进度信息
        request.addProperty("deptID", deptID);
        request.addProperty("opdTimeID", opdTimeID);
        request.addProperty("authKey", CMD5.getAuthKey());

        logRequest(request);
        envelope.setOutputSoapObject(request);
        //---add the dotnet transport layer
        HttpTransportSE httpTransport = new HttpTransportSE(url);
        try {
            //---Invoke the web service
            httpTransport.call(SOAP_ACTION, envelope);
            //---get the response
            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.d("WS09", envelope.bodyIn.toString());
            // The body's first property must be JSON text; anything else ends in the generic catch
            // with Err01.
            JSONObject FirstObj = new JSONObject(response.getProperty(0).toString());
            //---WS09
            String isSuccess = FirstObj.getString("isSuccess");
            // Only "Y" exactly is success; anything else takes the refusal branch.
            if (isSuccess.equals("Y")) {
                String result = FirstObj.getString("resultList");
                //---展開resultList
                JSONArray jsonarray = new JSONArray(result);
                // An empty resultList returns an empty list with no error code set.
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject secondObj = jsonarray.getJSONObject(i);

                    COpdProgress opdProgress = new COpdProgress();
                    //---建立物件
                    opdProgress.deptID = secondObj.getString("deptID");
                    opdProgress.deptName = secondObj.getString("deptName");
                    opdProgress.opdTimeID = secondObj.getString("opdTimeID");
                    opdProgress.roomID = secondObj.getString("roomID");
                    opdProgress.roomName = secondObj.getString("roomName");
                    opdProgress.roomLocation = secondObj.getString("roomLocation");
                    opdProgress.doctorID = secondObj.getString("doctorID");
                    opdProgress.doctorName = secondObj.getString("doctorName");
                    opdProgress.subDoctorName = secondObj.getString("subDoctorName");
                    opdProgress.calledNumber = secondObj.getString("calledNumber");
                    opdProgress.waitCount = secondObj.getString("waitCount");
                    opdProgress.regCount = secondObj.getString("regCount");
                    opdProgress.memo = secondObj.getString("memo");

                    // Rows keep the server's order; nothing here sorts or removes duplicates.
                    progressarray.add(opdProgress);
                }
            }
            else{
                strErrorID="ErrUser";
                strErrMsg=FirstObj.getString("message");
            }
        }            catch (SocketTimeoutException e1)
        {
            //---系统发生问题
            Log.d("Error1", e1.toString());
            // A timeout gets Err03, separate from the generic Err01.
            strErrorID="Err03";
            strErrMsg="System Error"+"\n"+e1.toString();
        }
        catch (Exception e2)
        {
            //---系统发生问题
            Log.d("Error2", e2.toString());
            // This catch follows the timeout one because SocketTimeoutException is itself an
            // Exception.
            strErrorID="Err01";
            strErrMsg="System Error"+"\n"+e2.toString();
        }
        // The list may be empty or partial, so callers must check strErrorID to tell an empty
        // clinic from a failure.
        return progressarray;
    }
}
