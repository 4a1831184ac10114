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

/**
 * 網頁- 醫師資訊
 */
public class CWS48_Doctors extends CWebServicesBase {
    public String DPID;
    public String DPCNM;
    public String DRNO;//醫師編號
    public String DRCNM;//中文姓名

    /**
     * Empty strings stay in place for any key an entry lacks, because each key is read only after
     * has() confirms it.
     */
    public CWS48_Doctors() {
        DPID = "";
        DPCNM = "";
        DRNO = "";
        DRCNM = "";
    }

    public ArrayList<CWS48_Doctors> getWS48Doctors(String hospitalID, String drCnm) {
        Log.d("--Start--",new Object(){}.getClass().getName()+
                "."+new Object(){}.getClass().getEnclosingMethod().getName());
        final String NAMESPACE = "http://tempuri.org/";
        final String methodName = "WS48";
        final String strSoapAction = NAMESPACE+methodName;

        ArrayList<CWS48_Doctors> sampleArray = new ArrayList<CWS48_Doctors>();
        //service path
        String endpoint = getWebServicesURL(hospitalID);
        Log.d("WS48",NAMESPACE + methodName);
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";
        SoapObject SoapReq = new SoapObject("http://tempuri.org/","WS48");
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.dotNet = true;
        //set param of service
        SoapReq.addProperty("hospitalID",hospitalID);
        SoapReq.addProperty("language","");
        SoapReq.addProperty("drCnm",drCnm);//空白=>查全部
        SoapReq.addProperty("authKey", CMD5.getAuthKey());
        logRequest(SoapReq);
        // The request must be set on the envelope before ht.call, which serializes it.
        sse.setOutputSoapObject(SoapReq);
        HttpTransportSE ht = new HttpTransportSE(endpoint);
        CWS48_Doctors doc = null;
        try {

            // A blocking network call; Android rejects this on the main thread.
            ht.call(strSoapAction,sse);

            SoapObject data = (SoapObject) sse.bodyIn;
            // bodyIn is logged in full, so a large doctor list goes to logcat as one string.
            Log.d("WS48",sse.bodyIn.toString());
            JSONArray jsonArray;
            String jsonString1 = data.getProperty(0).toString();  //in 0 is data
            JSONObject jsonObject1 = new JSONObject(jsonString1);

            if(jsonObject1.getString("isSuccess").equals("Y")) {
                // resultList
                jsonString1 = jsonObject1.getString("resultList");

                // Parse JSONArray
                jsonArray = new JSONArray(jsonString1);
                // process -jsonArray
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A new record is made on every pass, so list entries never share one object
                    // even though the variable is reused.
                    doc = new CWS48_Doctors();
                    // These has() checks let an entry without DPID still be added, with DPID left
                    // "", whereas the video services abort on a missing key.
                    if(jsonObject.has("DPID")) doc.DPID = jsonObject.getString("DPID");
                    if(jsonObject.has("DPCNM")) doc.DPCNM = jsonObject.getString("DPCNM");
                    if(jsonObject.has("DRNO")) doc.DRNO = jsonObject.getString("DRNO");
                    if(jsonObject.has("DRCNM")) doc.DRCNM = jsonObject.getString("DRCNM");
                    sampleArray.add(doc);
                }
            }
            else{
                strErrorID = "ErrUser";
                // Unlike the video services, the message is stored without the "[H]" prefix.
                strErrMsg = jsonObject1.getString("message");
            }
        }
        catch (java.net.SocketTimeoutException ex)
        {
            Log.d("SocketTimeoutException",ex.toString());
            // Err03 marks a timeout; other failures are stored as Err01 without a printed stack
            // trace.
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n"+ex.toString();
        }
        catch (Exception e) {
            Log.d("Exception",e.toString());
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+e.toString();
        }

        return sampleArray;
    }
}
