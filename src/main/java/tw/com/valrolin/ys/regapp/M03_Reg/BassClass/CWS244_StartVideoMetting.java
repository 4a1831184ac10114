/*
 * Starts a video consultation through the WS244 SOAP method for one patient visit, identified by
 * patient, ID, date, doctor, shift, department and IP. Each resultList entry in the JSON reply
 * becomes a new instance holding isSuccess and message. Errors are recorded on the calling
 * instance's strErrorID and strErrMsg, and the returned list is never null.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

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

/**
 * 視訊看診開始
 */
public class CWS244_StartVideoMetting extends CWebServicesBase implements Serializable {

    /**
     * No constructor sets these fields, so on the calling instance they stay null; only instances
     * built from reply entries hold values.
     */
    public String isSuccess;//是否成功
    public String message;

    public ArrayList<CWS244_StartVideoMetting> getCWS244(String hospitalID, String patNumber, String idNumber, String idType, String opdvsdat,
            String drno, String shf, String rgsdpt, String ip) {

        //service
        String endpoint = getWebServicesURL(hospitalID);

        strErrorID = "";
        strErrMsg = "";
        strNotices = "";
        SoapObject SoapReq = new SoapObject("http://tempuri.org/","WS244");
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.dotNet = true;
        SoapReq.addProperty("hospitalID",hospitalID);//HIS代碼
        SoapReq.addProperty("patNumber",patNumber);
        SoapReq.addProperty("idNumber",idNumber);
        SoapReq.addProperty("idType",idType);//L for local ，F for foreign，B for aborigine
        SoapReq.addProperty("opdvsdat",opdvsdat);//看診日期
        SoapReq.addProperty("drno",drno);//dr. no
        SoapReq.addProperty("shf",shf);
        SoapReq.addProperty("rgsdpt",rgsdpt);
        SoapReq.addProperty("authKey", CMD5.getAuthKey());
        // Here the auth key is added before ip, while WS241 adds it last.
        SoapReq.addProperty("ip",ip);//IP

        // On failure the list stays empty unless some entries were already added before an
        // exception.
        ArrayList<CWS244_StartVideoMetting> sampleArray = new ArrayList<>() ;
        //call WebServices
        try {
            JSONArray jsonArray;

            // Property 0 of the result must be the JSON text; an empty or non-JSON value throws
            // and becomes Err01.
            SoapObject InSoapReq = getWSResult( endpoint,"WS244",SoapReq);
            String jsonString1 = InSoapReq.getProperty(0).toString();
            JSONObject jsonObject1 = new JSONObject(jsonString1);
            // The outer isSuccess decides whether entries are read; each entry also carries its
            // own isSuccess, which is copied as is.
            if(jsonObject1.getString("isSuccess").equals("Y")) {
                // resultList
                jsonString1 = jsonObject1.getString("resultList");
                // Parse JSONArray
                jsonArray = new JSONArray(jsonString1);
                // process -jsonArray
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CWS244_StartVideoMetting ws244 = new CWS244_StartVideoMetting();
                    //是否成功
                    ws244.isSuccess = jsonObject.getString("isSuccess");
                    // Both keys are required in each entry; a missing one aborts the loop and
                    // keeps the earlier entries.
                    ws244.message = jsonObject.getString("message");
                    sampleArray.add(ws244);
                }
            }
            else{
                // Refusals are stored as "[H]" plus the server message, for example "[H]Not yet
                // open".
                strErrorID = "ErrUser";
                strErrMsg = "[H]" + jsonObject1.getString("message");
            }
        }
        catch (java.net.SocketTimeoutException ex)
        {
            Log.d("CWS244 Ex 1",ex.toString());
            // Err03 marks a timeout; other failures fall to Err01 below.
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n\n"+ex.toString();
        }
        catch (Exception e) {
            Log.d("CWS244 Ex 2",e.toString());
            e.printStackTrace();
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+e.toString();
        }
        return sampleArray;
    }
}
