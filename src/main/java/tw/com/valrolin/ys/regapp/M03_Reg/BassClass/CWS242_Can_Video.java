/*
 * Asks the WS242 SOAP method whether a video consultation is offered for a date, department, shift
 * and doctor, and returns one instance per resultList entry. Only isvideodpt is read from each
 * entry. Failures are reported on the calling instance through strErrorID and strErrMsg, and the
 * list is left empty or holds the entries parsed before the error.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

/**
 * 是否能夠進行視訊看診;
 *
 */
public class CWS242_Can_Video extends CWebServicesBase implements Serializable
{
    public String isvideodpt;//是否可看診


    public CWS242_Can_Video()
    {
        // "N" is the default; only the calling instance keeps it, because parsed entries always
        // set the field from the reply.
        isvideodpt = "N";
    }

    public ArrayList<CWS242_Can_Video> getCWS242(String hospitalID, String opdvsdat, String rgsdpt, String shf,String drno) {

        strErrorID = "";
        strErrMsg = "";
        strNotices = "";
        String endpoint = getWebServicesURL(hospitalID);
        SoapObject SoapReq = new SoapObject("http://tempuri.org/","WS242");
        SoapReq.addProperty("hospitalID",hospitalID);// HIS代碼
        SoapReq.addProperty("opdvsdat",opdvsdat); //看診日期
        //如果rgsdpt.length()>5 => substring(0,5)
        if(rgsdpt.length()>5)
            SoapReq.addProperty("rgsdpt",rgsdpt.substring(0,5));// 掛號科別
        else
            SoapReq.addProperty("rgsdpt",rgsdpt);// 掛號科別
        // The department code above is cut to its first five characters, so "0100A1" is sent as
        // "0100A". A null rgsdpt throws NullPointerException there, before the try block, so it
        // reaches the caller instead of setting Err01.
        SoapReq.addProperty("shf",shf);//時段
        SoapReq.addProperty("drno",drno);
        SoapReq.addProperty("authKey", CMD5.getAuthKey());

        ArrayList<CWS242_Can_Video> sampleArray = new ArrayList<>();
        try
        {
            JSONArray jsonArray;

            // The request goes through the inherited getWSResult, so no envelope is built here.
            SoapObject InSoapReq = getWSResult( endpoint,"WS242",SoapReq);

            String jsonString1 = InSoapReq.getProperty(0).toString();
            JSONObject jsonObject1 = new JSONObject(jsonString1);

            // Only the exact string "Y" leads to parsing the entries; any other value produces
            // ErrUser.
            if(jsonObject1.getString("isSuccess").equals("Y")) {
                // resultList
                jsonString1 = jsonObject1.getString("resultList");

                // Parse JSONArray
                jsonArray = new JSONArray(jsonString1);
                // process -jsonArray
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CWS242_Can_Video ws = new CWS242_Can_Video();
                    //是否可看診
                    ws.isvideodpt = jsonObject.getString("isvideodpt");
                    sampleArray.add(ws);
                }
            }
            else{
                // The server message gets the "[H]" prefix, as in the other video-consultation
                // services.
                strErrorID = "ErrUser";
                strErrMsg = "[H]" + jsonObject1.getString("message");
            }
        }
        catch (java.net.SocketTimeoutException ex)
        {
            Log.d("CWS242",ex.toString());
            // Err03 separates timeouts from other failures; this catch must stay before the
            // general one.
            strErrorID = "Err03";
            strErrMsg = "System Error"+"\n\n"+ex.toString();
        }
        catch (Exception e) {
            Log.d("CWS242",e.toString());
            e.printStackTrace();
            strErrorID = "Err01";
            strErrMsg = "System Error"+"\n"+e.toString();
        }
        return sampleArray;
    }
}
