/*
 * Cancels one booking through the WS08 SOAP service and returns the server's processing time and
 * memo. doCancelReg builds the request from the patient identity and the booking's date,
 * department, time slot, doctor and room. It sends the request to the hospital's URL and reads the
 * first entry of resultList. Results go into a newly created CWS08_RegCancel. Error codes are set
 * on the object the method was called on, so callers must check that object, not the returned one.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import android.util.Log;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

//挂號取消
public class CWS08_RegCancel extends CWebServicesBase {
    public String processTime;
    public String memo;
    /**
     * Empty strings mean an unfilled result reads as "" rather than null.
     */
    public CWS08_RegCancel(){
        processTime="";
        memo="";
    }
    //---挂號取消--回应
    public CWS08_RegCancel doCancelReg(String hospitalID, String idType,String idNumber, String birthday,
                                       String opdDate, String deptID,String opdTimeID, String doctorID, String roomID) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());
        // This separate instance holds only the result, and its own error fields stay untouched;
        // errors go to this.
        CWS08_RegCancel cancel = new  CWS08_RegCancel();
        String url = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + "WS08";
        //---清空錯誤/通知訊息
        strErrorID="";
        strErrMsg="";
        strNotices="";
        //---呼叫Web Servers
        SoapObject request = new SoapObject("http://tempuri.org/", "WS08");
        //---设定Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        //--填入呼叫参数
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language","");
        // Same identity rule as elsewhere: idType "1" means patNumber, any other value means
        // idNumber, uppercased either way. A null idType or idNumber throws before the try.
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
        //----取消挂號
        request.addProperty("opdDate",opdDate);
        request.addProperty("deptID",deptID);
        request.addProperty("opdTimeID",opdTimeID);
        request.addProperty("doctorID",doctorID);
        request.addProperty("roomID",roomID);

        request.addProperty("authKey", CMD5.getAuthKey());
        // The ip property is always sent empty.
        request.addProperty("ip", "");

        logRequest(request);
        envelope.setOutputSoapObject(request);
        //---add the dotnet transport layer
        HttpTransportSE httpTransport = new HttpTransportSE(url);
        try {
            //---Invoke the web service
            httpTransport.call(SOAP_ACTION, envelope);
            Log.d("WS08", envelope.bodyIn.toString());
            //---get the response
            SoapObject response = (SoapObject)envelope.bodyIn;

            JSONObject FirstObj = new JSONObject(response.getProperty(0).toString());
            //---WS08
            String isSuccess = FirstObj.getString("isSuccess");
            if (isSuccess.equals("Y")) {
                String result = FirstObj.getString("resultList");
                //---展開resultList
                JSONArray jsonarray = new JSONArray(result);

                // Only the first result entry is read. An empty array throws a JSONException,
                // giving Err01 with processTime and memo left as "".
                JSONObject secondObj = jsonarray.getJSONObject(0);
                //--挂號取消
                cancel.processTime = secondObj.getString("processTime");
                // If "memo" is missing, processTime is already set when the exception hits, so the
                // returned object can be half filled alongside Err01.
                cancel.memo = secondObj.getString("memo");
            }
            else{
                strErrorID="ErrUser";
                strErrMsg=FirstObj.getString("message");
            }
        }
        catch (SocketTimeoutException e){
            //---timeout
            Log.d("SocketTimeoutException", e.toString());
            strErrorID="Err03";
            // The timeout message carries a "1" suffix, unlike the other services, while the code
            // stays Err03.
            strErrMsg="System Error 1"+"\n"+e.toString();
        }
        catch (Exception e)
        {
            //---系统发生问题
            Log.d("Reg", "Exception"+e.getMessage());
            strErrorID="Err01";
            strErrMsg="System Error "+"\n"+e.toString();
        }
        return cancel;
    }
}
