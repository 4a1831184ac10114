/*
 * Looks up a patient's bookings at one hospital through a SOAP web service and turns the JSON
 * reply into a list of CRegInfo records. getWS07RegInfo clears the error fields inherited from
 * CWebServicesBase and builds a SOAP 1.2 request in .NET mode. It posts the request to the URL
 * chosen for the hospital, then parses the first property of the response body as JSON. The
 * isSuccess flag in that JSON decides between filling the list and recording the server's message.
 * Call and parse failures are caught and reported through strErrorID and strErrMsg, so the caller
 * must read those after every call.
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
import org.ksoap2.transport.HttpTransportSE;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

//挂號信息查詢
public class CWS07_RegQry extends CWebServicesBase implements Serializable {
    //---挂號/取號碼信息
    public String deptID;
    /**
     * The public fields below are neither read nor written by getWS07RegInfo, which puts each
     * result row into a new CRegInfo instead.
     */
    public String deptName;
    public String opdDate;
    public String opdTimeID;
    public String roomID;
    public String roomName;
    public String roomLocation;
    public String doctorID;
    public String doctorName;
    public String subDoctorID;
    public String subDoctorName;
    public String regNumber;
    public String estiTime;
    public String name;
    public String memo;
    public  String kd;
    public String calledNumber;
    public String regCode;
    //WS07 回應
    public ArrayList<CRegInfo> getWS07RegInfo( String hospitalID, String idType,String idNumber, String birthday, String isFirst){
        // Each new Object() {} makes an anonymous class, so the tag text comes out as the
        // enclosing class name plus a suffix and the method name, such as
        // "…CWS07_RegQry$1.getWS07RegInfo".
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());

        //---填入回應
        ArrayList<CRegInfo> rs07array = new ArrayList<>();

        // The endpoint depends on hospitalID, so the same request shape can reach different
        // hospital servers.
        String url = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + "WS07e1_videotel";
        Log.d("WS07e1_videotel", SOAP_ACTION);

        //---清空錯誤/通知訊息
        strErrorID="";
        strErrMsg="";
        strNotices="";
        //---呼叫Web Servers
        SoapObject request = new SoapObject("http://tempuri.org/", "WS07e1_videotel");

        //---设定Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // Puts ksoap2 in the .NET-compatible serialization mode that the tempuri.org service
        // namespace here is used with.
        envelope.dotNet = true;
		/*
		 * <hospitalID, string, 医院代号>
		 * <language, string, 语言>
		 * <patNumber, string, 病人号>
		 * <idNumber, string, 身份证号>
		 * <idType, string, 身份证类别 1：就诊卡 2：证件号码>
		 * <birthday, string, 生日>
		 * <authKey, string, 授权码>
		 */
        request.addProperty("hospitalID", hospitalID);
        // Language is always sent empty, and isFirst is passed through unchanged from the caller.
        request.addProperty("language","");
        //----挂號/取號碼
        request.addProperty("isFirst",isFirst);

        // Only idType "1" sends the number as patNumber; any other value, "2" included, sends it
        // as idNumber. The other field goes out blank. Both paths uppercase the number, so "a123"
        // goes out as "A123". This runs before the try, so a null idType or idNumber throws to the
        // caller instead of setting an error code.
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
        // A fresh authKey is taken from CMD5 for every request, not cached on the object.
        request.addProperty("authKey", CMD5.getAuthKey());
        logRequest(request);
        envelope.setOutputSoapObject(request);
        //---add the dotnet transport layer
        HttpTransportSE httpTransport = new HttpTransportSE(url);
        // Everything from the network call through JSON parsing sits in this try. A failure
        // partway through the loop therefore still returns the rows added before it.
        try {
            //---Invoke the web service
            httpTransport.call(SOAP_ACTION, envelope);
            //---get the response
            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.d("WS07e1_videotel", envelope.bodyIn.toString());
            // The reply is expected as a JSON object serialized into the first property of the
            // body. If bodyIn is not a SoapObject, or the text is not a JSON object, control ends
            // in the generic catch with Err01.
            JSONObject FirstObj = new JSONObject(response.getProperty(0).toString());

            //---WS07
            String isSuccess=FirstObj.getString("isSuccess");
            // Only the exact string "Y" counts as success; "N", "y" or any other value takes the
            // else branch.
            if (isSuccess.equals("Y")) {
                // resultList is read as text and parsed a second time as a JSON array. An empty
                // array gives an empty list with strErrorID still empty.
                String result  = FirstObj.getString("resultList");
                //---展開resultList
                JSONArray jsonarray = new JSONArray(result);
                for(int i=0; i<jsonarray.length(); i++){
                    JSONObject secondObj = jsonarray.getJSONObject(i);
                    //---资料转换
                    CRegInfo regInfo = new CRegInfo();
                    //---建立物件
                    if (secondObj.has("deptID")) {
                        regInfo.deptID = secondObj.getString("deptID");
                    }
                    if (secondObj.has("deptName")) {
                        regInfo.deptName = secondObj.getString("deptName");
                    }
                    if (secondObj.has("opdDate")) {
                        regInfo.opdDate = secondObj.getString("opdDate");
                    }
                    if (secondObj.has("opdTimeID")) {
                        regInfo.opdTimeID = secondObj.getString("opdTimeID");
                    }
                    if (secondObj.has("roomID")) {
                        regInfo.roomID = secondObj.getString("roomID");
                    }
                    if (secondObj.has("roomName")) {
                        regInfo.roomName = secondObj.getString("roomName");
                    }
                    if (secondObj.has("roomLocation")) {
                        regInfo.roomLocation = secondObj.getString("roomLocation");
                    }
                    if (secondObj.has("doctorID")) {
                        regInfo.doctorID = secondObj.getString("doctorID");
                    }
                    if (secondObj.has("doctorName")) {
                        regInfo.doctorName = secondObj.getString("doctorName");
                    }
                    if (secondObj.has("subDoctorID")) {
                        regInfo.subDoctorID = secondObj.getString("subDoctorID");
                    }
                    if (secondObj.has("subDoctorName")) {
                        regInfo.subDoctorName = secondObj.getString("subDoctorName");
                    }
                    if (secondObj.has("regNumber")) {
                        regInfo.regNumber = secondObj.getString("regNumber");
                    }
                    if (secondObj.has("estiTime")) {
                        regInfo.estiTime = secondObj.getString("estiTime");
                    }
                    if (secondObj.has("name")) {
                        regInfo.name = secondObj.getString("name");
                    }
                    if (secondObj.has("memo")) {
                        regInfo.memo = secondObj.getString("memo");
                    }
                    if (secondObj.has("kd")) {
                        regInfo.kd = secondObj.getString("kd");
                    }
                    if (secondObj.has("pointID")) {
                        regInfo.pointID = secondObj.getString("pointID");
                    }
                    if (secondObj.has("spointID")) {
                        regInfo.spointID = secondObj.getString("spointID");
                    }

                    if (secondObj.has("calledNumber")) {
                        regInfo.calledNumber = secondObj.getString("calledNumber");
                    }

                    if (secondObj.has("idNumber")) {
                        regInfo.idNumber = secondObj.getString("idNumber");
                    }
                    if (secondObj.has("spdept")) {
                        regInfo.spdept = secondObj.getString("spdept");
                    }
                    if (secondObj.has("spdeptPhone")) {
                        regInfo.spdeptPhone = secondObj.getString("spdeptPhone");
                    }
                    if (secondObj.has("WebdeptID")) {
                        regInfo.WebdeptID = secondObj.getString("WebdeptID");
                    }
                    if (secondObj.has("Webdeptnm")) {
                        regInfo.Webdeptnm = secondObj.getString("Webdeptnm");
                    }

                    if (secondObj.has("weekDay")) {
                        regInfo.weekDay = secondObj.getString("weekDay");
                    }
                    if (secondObj.has("own")) {
                        regInfo.own = secondObj.getString("own");
                    }
                    //-----video------
                    if (secondObj.has("videodpt")) {
                        regInfo.videodpt = secondObj.getString("videodpt");
                    }
                    if (secondObj.has("videouse")) {
                        regInfo.videouse = secondObj.getString("videouse");
                    }
                    if (secondObj.has("videourl")) {
                        regInfo.videourl = secondObj.getString("videourl");
                    }
                    if (secondObj.has("videoestiTime")) {
                        regInfo.videoestiTime = secondObj.getString("videoestiTime");
                    }

                    //-----tel------
                    if (secondObj.has("teldpt")) {
                        regInfo.teldpt = secondObj.getString("teldpt");
                    }
                    if (secondObj.has("teluse")) {
                        regInfo.teluse = secondObj.getString("teluse");
                    }
                    if (secondObj.has("telurl")) {
                        regInfo.telurl = secondObj.getString("telurl");
                    }
                    if (secondObj.has("telestiTime")) {
                        regInfo.telestiTime = secondObj.getString("telestiTime");
                    }
                    if (secondObj.has("hospitalID")) {
                        regInfo.hospitalID=secondObj.getString("hospitalID");
                    }
                    if (secondObj.has("hospitalName")) {
                        regInfo.hospitalName=secondObj.getString("hospitalName");
                    }

                    // The code joins the hospitalID argument, not the row's own hospitalID field,
                    // with the date, time slot and doctor. For example, hospitalID "01", opdTimeID
                    // "2" and doctorID "D05" give "01_" + opdDate + "_2_D05". A key absent from
                    // the row puts that field's default value into the string.
                    regInfo.regCode = hospitalID + "_" + regInfo.opdDate+ "_" + regInfo.opdTimeID + "_" + regInfo.doctorID;
                    //add to ArrayList
                    rs07array.add(regInfo);
                }
            }
            else{
                // A refusal from the server keeps its message for display. If the reply has no
                // "message" key, getString throws and the generic catch replaces this with Err01.
                strErrorID="ErrUser";
                strErrMsg=FirstObj.getString("message");
            }
        }
        catch (SocketTimeoutException e){
            //---timeout
            Log.d("SocketTimeoutException", e.toString());
            // Err03 marks a timeout, so callers can tell it apart from other failures (Err01) and
            // from server refusals (ErrUser).
            strErrorID="Err03";
            strErrMsg="System Error"+"\n"+e.toString();
        }
        catch (Exception e)
        {
            //---系统发生问题
            Log.d("Exception", e.toString());
            // This catch must follow the SocketTimeoutException one, since a timeout is also an
            // Exception and would otherwise land here as Err01.
            strErrorID="Err01";
            strErrMsg="System Error"+"\n"+e.toString();
        }
        // An empty list can mean no bookings, a refusal or a failure; only strErrorID tells these
        // apart.
        return rs07array;
    }
}
