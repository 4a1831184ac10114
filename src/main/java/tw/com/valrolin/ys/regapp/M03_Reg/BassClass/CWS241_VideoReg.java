/*
 * Registers a patient for a video consultation through the WS241_2 SOAP method and turns the reply
 * into a list of result records. The request carries eleven caller values plus an auth key, goes
 * through the inherited getWSResult, and the reply's first property is parsed as JSON. When the
 * outer isSuccess is "Y", each resultList entry becomes a new instance with four string fields.
 * Otherwise, or on an exception, the inherited strErrorID and strErrMsg of the calling instance
 * are set. Callers should check strErrorID after the call, because the returned list is also empty
 * on failure.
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
 * 視訊看診 - 線上掛號
 */
public class CWS241_VideoReg extends CWebServicesBase implements Serializable {

    public String isSuccess;//是否成功
    public String message;
    public String meetingUrl;
    public String meetingTitle;

    /**
     * These defaults describe the calling instance; parsed entries always overwrite all four
     * fields.
     */
    public CWS241_VideoReg() {
        isSuccess = "N";
        message = "";
        meetingUrl = "";
        meetingTitle = "";
    }


    public ArrayList<CWS241_VideoReg> getCWS241(String hospitalID, String patNumber, String idNumber,
                                                         String idType, String opdvsdat, String drno,
                                                         String shf, String rgsdpt, String ip, String phone, String site) {
        // The logged name comes from anonymous classes, so the class part carries an anonymous
        // suffix such as "$1" after the enclosing class name.
        Log.d("--Start--",new Object(){}.getClass().getName()+
                "."+new Object(){}.getClass().getEnclosingMethod().getName());
        //service
        String endpoint = getWebServicesURL(hospitalID);

        // The error fields are cleared first, so after the call an empty strErrorID means the
        // reply said "Y" and every entry parsed.
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";
        SoapObject SoapReq = new SoapObject("http://tempuri.org/","WS241_2");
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
        SoapReq.addProperty("ip",ip);//IP
        SoapReq.addProperty("phone",phone);
        SoapReq.addProperty("site",site);
        SoapReq.addProperty("authKey", CMD5.getAuthKey());


        // The list is returned on every path, so it never comes back null.
        ArrayList<CWS241_VideoReg> sampleArray = new ArrayList<>();
        //call WebServices
        try {
            JSONArray jsonArray;
            // Property 0 of the reply must be JSON text holding isSuccess, message and resultList;
            // if any of the three is missing, getString throws and the general catch below handles
            // it.
            SoapObject InSoapReq = getWSResult( endpoint,"WS241_2",SoapReq);
            String jsonString1 = InSoapReq.getProperty(0).toString();
            JSONObject jsonObject1 = new JSONObject(jsonString1);

            // Only the exact string "Y" counts as success; "y" or "N" goes to the error branch.
            if(jsonObject1.getString("isSuccess").equals("Y")) {
                // resultList
                jsonString1 = jsonObject1.getString("resultList");
                // Parse JSONArray
                jsonArray = new JSONArray(jsonString1);
                // process -jsonArray
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CWS241_VideoReg ws241 = new CWS241_VideoReg();
                    //是否成功
                    ws241.isSuccess = jsonObject.getString("isSuccess");
                    ws241.message = jsonObject.getString("message");
                    ws241.meetingUrl = jsonObject.getString("meetingUrl");
                    ws241.meetingTitle = jsonObject.getString("meetingTitle");

                    sampleArray.add(ws241);
                }
            }
            else{
                // "ErrUser" marks a refusal the server explained; a server message "Full" becomes
                // "[H]Full".
                strErrorID = "ErrUser";
                strErrMsg = "[H]"+jsonObject1.getString("message");

            }
        }
        catch (java.net.SocketTimeoutException ex)
        {
            // This timeout handler must come before the general catch, since Java rejects a
            // subclass catch that follows its superclass.
            Log.d("WS241",ex.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n\n"+ex.toString();
        }
        catch (Exception e) {
            Log.d("WS241",e.toString());
            e.printStackTrace();
            // Err01 covers every other failure, including malformed JSON and missing keys.
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+e.toString();
        }
        return sampleArray;
    }

}
