/*
 * Fetches special-department settings for a location and department through the WS92 SOAP method,
 * calling HttpTransportSE directly with a SOAP 1.1 .NET envelope. The reply's property 0 is JSON;
 * on isSuccess "Y", only the first resultList entry fills a fresh instance, which is always
 * returned and never null. Errors are written to the calling instance, not to the returned object,
 * so callers must read strErrorID from the instance they called.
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

/**
 * 取得特別的科別
 */
public class CWS92_DeptSpecial extends CWebServicesBase {
    public String loc;
    public String dpt;
    public String kd;
    public String msg;

    /**
     * The returned instance keeps these empty strings when nothing is found or a failure happens
     * before its fields are set.
     */
    public CWS92_DeptSpecial() {
        loc = "";
        dpt = "";
        kd = "";
        msg = "";
    }

    /**
     * locID both selects the endpoint and is sent as a request property.
     */
    public CWS92_DeptSpecial get_WS92_Dept_Special(String locID, String dptID) {
        Log.d("--Start--",new Object(){}.getClass().getName()+
                "."+new Object(){}.getClass().getEnclosingMethod().getName());
        // This new object is the result; error codes are set on this, so the two must be read from
        // different objects.
        CWS92_DeptSpecial ws92 = new CWS92_DeptSpecial();
        JSONArray jsonArray;
        //service path
        String endpoint = getWebServicesURL(locID);
        // Only strErrorID and strErrMsg are reset here; strNotices keeps whatever an earlier call
        // left.
        strErrorID = "";
        strErrMsg = "";
        SoapObject SoapReq = new SoapObject("http://tempuri.org/","WS92");
        // SOAP 1.1 is used here, while WS48 builds a SOAP 1.2 envelope.
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.dotNet = true;
        //set param of service
        SoapReq.addProperty("locID", locID);
        SoapReq.addProperty("dptID", dptID);
        SoapReq.addProperty("authKey", CMD5.getAuthKey());
        logRequest(SoapReq);
        sse.setOutputSoapObject(SoapReq);
        HttpTransportSE ht = new HttpTransportSE(endpoint);

        try {
            ht.call("http://tempuri.org/WS92",sse);
            Log.d("WS92",sse.bodyIn.toString());
            SoapObject data = (SoapObject) sse.bodyIn;
            String jsonString1 = data.getProperty(0).toString();  //in 0 is json-data
            JSONObject jsonObject1 = new JSONObject(jsonString1);

            if(jsonObject1.getString("isSuccess").equals("Y")) {
                // resultList
                jsonString1 = jsonObject1.getString("resultList");
                // Parse JSONArray
                jsonArray = new JSONArray(jsonString1);
                // An empty resultList leaves all fields blank with strErrorID still "". Entries
                // after the first are ignored.
                if(jsonArray.length()>0) {
                    // process -jsonArray
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // The fields are set in order, so a missing kd key leaves loc and dpt filled,
                    // kd and msg empty, and Err01 set on the calling instance.
                    ws92.loc = jsonObject.getString("loc");
                    ws92.dpt = jsonObject.getString("dpt");
                    ws92.kd = jsonObject.getString("kd");
                    ws92.msg = jsonObject.getString("msg");
                }
            }
            else{
                // The message is stored as sent, with no "[H]" prefix.
                strErrorID = "ErrUser";
                strErrMsg = jsonObject1.getString("message");
            }
        }
        catch (java.net.SocketTimeoutException ex)
        {
            Log.d("Err03",ex.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n\n"+ex.toString();
        }
        catch (Exception e) {
            Log.d("Err01",e.toString());
            strErrorID = "Err01";
            // Here the text reads "System Error 01" followed by two newlines, which differs from
            // the other services' Err01 text.
            strErrMsg = "System Error 01"+"\n\n"+e.toString();
        }
        return ws92;
    }
}
