/*
 * Fetches clinic progress for one patient's own visits from the WS10 SOAP service and returns
 * COpdProgress rows. The request carries the patient identity, picking patNumber or idNumber from
 * idType, plus birthday and a fresh authKey. The parsing is the same as the department progress
 * query: the reply's isSuccess flag gates a resultList array whose keys are all mandatory. Errors
 * are reported through the inherited strErrorID and strErrMsg fields, not thrown.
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

//病人门诊进度查询
public class CWS10_PatOpdGroess extends CWebServicesBase {
    /**
     * birthday is sent exactly as given; its format is whatever the server expects.
     */
    public ArrayList<COpdProgress> getWS10PatOpdProgress(String hospitalID,String idType,String idNumber, String birthday) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());

        //---填入回應
        ArrayList<COpdProgress>  progressarray = new ArrayList<>();
        String url = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + "WS10";
        Log.d("WS10", SOAP_ACTION);

        //---清空錯誤/通知訊息
        strErrorID="";
        strErrMsg="";
        strNotices="";
        //---呼叫Web Servers
        SoapObject request = new SoapObject("http://tempuri.org/", "WS10");
        //---设定Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        //--填入呼叫参数
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");

        // idType "1" sends the number as patNumber, any other value sends it as idNumber, and both
        // are uppercased, so "b99" is sent as "B99". A null idType or idNumber throws before the
        // try.
        if (idType.equals("1")){
            request.addProperty("patNumber",idNumber.toUpperCase());
            request.addProperty("idNumber","");
        }
        else{
            request.addProperty("patNumber","");
            request.addProperty("idNumber",idNumber.toUpperCase());
        }
        request.addProperty("idType", idType);
        request.addProperty("birthday", birthday);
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
            Log.d("WS10", envelope.bodyIn.toString());
            // A body that is not a SoapObject, or a first property that is not JSON object text,
            // ends in the generic catch as Err01.
            JSONObject FirstObj = new JSONObject(response.getProperty(0).toString());
            //---WS10
            String isSuccess = FirstObj.getString("isSuccess");
            // Only the exact string "Y" is treated as success.
            if (isSuccess.equals("Y")) {
                String result = FirstObj.getString("resultList");
                //---展開resultList
                JSONArray jsonarray = new JSONArray(result);

                // Zero rows returns an empty list and leaves strErrorID empty, the same as a
                // patient with no visits in progress.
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

                    progressarray.add(opdProgress);
                }
            }
            else{
                // A refusal stores the server's message; a missing "message" key turns this into
                // Err01 via the generic catch.
                strErrorID="ErrUser";
                strErrMsg=FirstObj.getString("message");
            }

        }
        catch (SocketTimeoutException e1)
        {
            //---系统发生问题
            Log.d("Error1", e1.toString());
            // A timeout is reported as Err03 so callers can offer a retry separately from other
            // failures.
            strErrorID="Err03";
            strErrMsg="System Error"+"\n"+e1.toString();
        }
        catch (Exception e2)
        {

            Log.d("Error2", e2.toString());
            // Every other failure, including JSON errors and a non-SoapObject body, is reported as
            // Err01.
            strErrorID="Err01";
            strErrMsg="System Error"+"\n"+e2.toString();
        }
        // Callers need strErrorID to tell an empty result from a refused or failed call.
        return progressarray;
    }
}
