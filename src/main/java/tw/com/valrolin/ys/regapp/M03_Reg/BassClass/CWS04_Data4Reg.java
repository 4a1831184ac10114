/*
 * Fetches the bookable clinic sessions for one hospital, department, doctor and date range. It
 * calls WS04, or the video-only WS04_2_videoonly operation when onlyVideo is Y. Each resultList
 * item becomes a CWS04_Data4Reg with sixteen string fields copied verbatim, so the class serves as
 * the caller, through the inherited error and notice fields, and also as the item type. Unlike the
 * WS02 and WS03 wrappers, failure returns null rather than an empty array, and the result array is
 * handed back only once every item has parsed.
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

// 掛號查詢. 以 Web Service 04 取得可掛號的門診資料

public class CWS04_Data4Reg extends CWebServicesBase implements Serializable {

    public String deptID = "";
    public String deptName = "";
    public String opdDate = "";     // yyyy/MM/dd
    public String weekDay = "";     // 星期
    public String opdTimeID = "";
    public String roomName = "";
    public String roomLocation = "";
    public String pointID = "";
    public String spointID = "";
    public String doctorID = "";
    public String doctorName = "";
    public String subDoctorID = "";
    public String subDoctorName = "";
    /**
     * isFull and canReg hold the server's raw strings; nothing here converts them to booleans.
     */
    public String isFull = "";      // 是否額滿
    public String canReg = "";      // 是否可以報到
    public String memo = "";

    /**
     * opdBeginDate, opdEndDate, deptID and doctorID are sent unchanged. The method returns null
     * for ErrUser, Err01 or Err03, and a zero-length array when the call succeeds with an empty
     * resultList.
     */
    public CWS04_Data4Reg[] getRegDates(String hospitalID, String deptID, String opdBeginDate, String opdEndDate, String doctorID, String onlyVideo) {
        Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());

        // Web Service
        String MethodName = "WS04";
        // Concatenating with an empty string makes the check read onlyVideo as text, so an empty
        // onlyVideo is treated as N. Any value other than exactly Y, for example N or y, selects
        // plain WS04.
        if (("" + onlyVideo).equals("")) onlyVideo = "N";
        if (onlyVideo.equals("Y")) {
            MethodName = "WS04_2_videoonly";
        } else {
            MethodName = "WS04";
        }

        //新增醫院代號及所對應的 Web Service 的 URL, 不同的醫院會使用不同的 Web Sevice URL
        String WebServiceURL = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/" + MethodName;
        Log.d(MethodName, SOAP_ACTION);

        strErrorID = "";
        strErrMsg = "";
        // strNotices is also reset, so a notice left on this object by an earlier call does not
        // carry into this one.
        strNotices = "";

        // 以下是呼叫Web Service的主要程式碼
        SoapObject request = new SoapObject("http://tempuri.org/", MethodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;

        // 請注意如何對應.Net  Web Service的參數來給值
        request.addProperty("hospitalID", hospitalID);
        // language is always sent empty. Parameters appear in the request in the order of these
        // addProperty calls.
        request.addProperty("language", "");
        request.addProperty("opdBeginDate", opdBeginDate);
        request.addProperty("opdEndDate", opdEndDate);
        request.addProperty("doctorID", doctorID);
        request.addProperty("deptID", deptID);
        request.addProperty("authKey", CMD5.getAuthKey());

        // For debug only
        logRequest(request);

        //  以上的程式碼可以暫拿建置輸入資料所需的格式

        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);

        // null remains the return value on every failure path, because regDates is assigned only
        // after the loop completes.
        CWS04_Data4Reg[] regDates = null;

        try {
            // 連接Web Service
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            Log.d(MethodName, envelope.bodyIn.toString());

            // The JSON arrives as text in the first property of the SOAP body. A body that is not
            // a SoapObject, or text that is not JSON, throws and is reported as Err01.
            JSONObject mainObject = new JSONObject(result.getProperty(0).toString()); //最大Object

            if ((mainObject.getString("isSuccess").equals("Y"))) {
                String resultList = mainObject.getString("resultList");
                
                JSONArray jArrayList = new JSONArray(resultList);
                CWS04_Data4Reg[] newRegDates = new CWS04_Data4Reg[jArrayList.length()];  // 傳回值的陣列
                
                for (int i = 0; i < jArrayList.length(); i++) {
                    JSONObject jsonItem = jArrayList.getJSONObject(i);

                    CWS04_Data4Reg sub_regDate = new CWS04_Data4Reg();                    
                    sub_regDate.deptID = jsonItem.getString("deptID");
                    sub_regDate.deptName = jsonItem.getString("deptName");
                    sub_regDate.opdDate = jsonItem.getString("opdDate");
                    sub_regDate.weekDay = jsonItem.getString("weekDay");
                    sub_regDate.opdTimeID = jsonItem.getString("opdTimeID");
                    sub_regDate.roomName = jsonItem.getString("roomName");
                    sub_regDate.roomLocation = jsonItem.getString("roomLocation");
                    sub_regDate.pointID = jsonItem.getString("pointID");
                    sub_regDate.spointID = jsonItem.getString("spointID");
                    sub_regDate.doctorID = jsonItem.getString("doctorID");
                    sub_regDate.doctorName = jsonItem.getString("doctorName");
                    sub_regDate.subDoctorID = jsonItem.getString("subDoctorID");
                    sub_regDate.subDoctorName = jsonItem.getString("subDoctorName");
                    sub_regDate.isFull = jsonItem.getString("isFull");
                    sub_regDate.canReg = jsonItem.getString("canReg");
                    sub_regDate.memo = jsonItem.getString("memo");
                    newRegDates[i] = sub_regDate;
                }
                // 全部解析成功後才傳回
                regDates = newRegDates;
            } else {
                strErrorID = "ErrUser";
                strErrMsg = mainObject.getString("message");
            }
        } catch (SocketTimeoutException e) {
            // A timeout gives Err03 and any other exception gives Err01. Neither path writes a log
            // line here.
            strErrorID = "Err03";
            strErrMsg = "System Error\n" + e.toString();
        } catch (Exception e) {
            strErrorID = "Err01";
            strErrMsg = "System Error\n" + e.toString();
        }
        return regDates;
    }
}
