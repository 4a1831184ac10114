/*
 * Looks up a patient's details through the WS11 SOAP service and returns them in a new
 * CWS11_PatQry. getWS11PatQry sends hospital, identity and birthday with a fresh authKey. It takes
 * the first entry of the reply's resultList and copies six mandatory keys into the returned
 * object. The idType and idNumber parameters shadow the same-named fields and are never stored in
 * them. Error codes land on the object the method was called on, not on the one it returns.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

//病人信息查询
public class CWS11_PatQry  extends CWebServicesBase implements Serializable{
    public String patNumber;
    public String idNumber;
    public String idType;
    public String name;
    public String isFirst;
    public String memo;
    /**
     * Starting every field at "" means a failed lookup returns an object whose fields read as
     * empty rather than null.
     */
    public CWS11_PatQry(){
        patNumber="";
        idNumber="";
        idType="";
        name="";
        isFirst="";
        memo="";
    }

    //-------------------取得病人信息
    public CWS11_PatQry getWS11PatQry( String hospitalID, String idType,String idNumber, String birthday) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());

        //---填入回應
        CWS11_PatQry patqry = new CWS11_PatQry();
        String url = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + "WS11";
        Log.d("WS11", SOAP_ACTION);
        //---清空錯誤/通知訊息
        strErrorID="";
        strErrMsg="";
        strNotices="";
        //---呼叫Web Servers
        SoapObject request = new SoapObject("http://tempuri.org/", "WS11");
        //---设定Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        //--填入呼叫参数
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");
        // idType "1" routes the number to patNumber, anything else routes it to idNumber,
        // uppercased either way. A null idType or idNumber throws before the try.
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
            Log.d("WS11", envelope.bodyIn.toString());
            JSONObject FirstObj = new JSONObject(response.getProperty(0).toString());
            //---WS11
            String isSuccess = FirstObj.getString("isSuccess");
            if (isSuccess.equals("Y")) {
                String result = FirstObj.getString("resultList");
                //---展開resultList
                JSONArray jsonarray = new JSONArray(result);

                // Only the first entry is read, and any further entries are ignored. An empty
                // array throws, giving Err01 and an all-empty result.
                JSONObject secondObj = jsonarray.getJSONObject(0);
                //---建立物件
                patqry.patNumber=secondObj.getString("patNumber");
                patqry.idNumber= secondObj.getString("idNumber");
                patqry.idType=secondObj.getString("idType");
                patqry.name=secondObj.getString("name");
                patqry.isFirst=secondObj.getString("isFirst");
                patqry.memo=secondObj.getString("memo");
            }
            else{
                // A refusal keeps the server's message; without a "message" key the generic catch
                // turns it into Err01.
                strErrorID="ErrUser";
                strErrMsg=FirstObj.getString("message");
            }

        } catch (SocketTimeoutException e){
            //---timeout
            Log.d("WS11", e.toString());
            // A timeout gets Err03; the catch below gives Err01 for every other failure.
            strErrorID="Err03";
            strErrMsg="System Error"+"\n"+e.toString();
        }
        catch (Exception e){
            Log.d("WS11", e.toString());
            strErrorID="Err01";
            strErrMsg="System Error"+"\n"+e.toString();
        }

        // The returned object is never null; check strErrorID on the called object to know whether
        // its fields came from the server.
        return patqry;
    }
}
