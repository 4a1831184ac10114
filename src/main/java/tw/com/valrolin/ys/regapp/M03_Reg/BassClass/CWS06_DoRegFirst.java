/*
 * Sends an appointment booking through the WS06 operation and returns the booked session as a
 * CRegInfo. It follows the same steps as CWS05_DoReg but has no video branch, and it also sends
 * the patient's telephone, cellphone and address. On success it fills the CRegInfo from the first
 * resultList item, builds the local regCode, and copies that item's memo into the inherited
 * strNotices. On failure only strErrorID and strErrMsg describe the error, and the CRegInfo keeps
 * its empty defaults for fields not yet read.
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

// 掛號查詢. 送出掛號資料
// WS06 - 第一次掛號使用
// WS05 - 第一次以上 使用

public class CWS06_DoRegFirst extends CWebServicesBase {

    // 登錄掛號  WS06
    public CRegInfo doWS06RegFirst(String hospitalID, String IDType, String IDNumber, String birthdate
            , String isShowName, String RegisterDate, String DeptCode,  String  OpdTimeID
            , String  DoctorCode, String  RoomID, String CaseDocCode, String mCellphone, String mTelephone, String mAddress)  {

        // Returned on every path, never null, so callers read the outcome from strErrorID rather
        // than from the return value.
        CRegInfo regInfo = new CRegInfo();
        String MethodName = "WS06";

        // 新增醫院代號及所對應的 Web Service 的 URL, 不同的醫院會使用不同的 Web Sevice URL
        String WebServiceURL = getWebServicesURL(hospitalID);
        String SOAP_ACTION = "http://tempuri.org/"+MethodName;

        strErrorID = "";
        strErrMsg = "";
        // strNotices is cleared first because it is set only on success, from the response memo. A
        // failed call therefore leaves it empty instead of showing an earlier booking's notice.
        strNotices = "";

        // 以下是呼叫Web Service的主要程式碼
        SoapObject request = new SoapObject("http://tempuri.org/", MethodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;

        // 請注意如何對應.Net  Web Service的參數來給值
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("language", "");
        // When IDType is 1, the upper-cased IDNumber is sent as patNumber with a blank idNumber;
        // any other IDType sends it as idNumber with a blank patNumber.
        if (IDType.equals("1")) {
            request.addProperty("patNumber", IDNumber.toUpperCase());  // 取得
            request.addProperty("idNumber", "");      // 取得
        } else {
            request.addProperty("patNumber", "");     // 取得
            request.addProperty("idNumber", IDNumber.toUpperCase());  // 取得
        }
        request.addProperty("idType", IDType);    // 取得
        request.addProperty("birthday", birthdate);
        request.addProperty("isShowName", isShowName);    // 取得
        request.addProperty("opdDate", RegisterDate);  // 取得
        request.addProperty("deptID",  DeptCode);    // 取得
        request.addProperty("opdTimeID", OpdTimeID);  // 取得
        request.addProperty("doctorID", DoctorCode);   // 取得
        request.addProperty("roomID", RoomID);    // 取得
        request.addProperty("subDoctorID", CaseDocCode);  // 取得

        // Contact details are sent on every WS06 call. mTelephone goes under the name telephone,
        // mCellphone under cellphone and mAddress under address.
        request.addProperty("telephone", mTelephone);
        request.addProperty("cellphone", mCellphone);
        request.addProperty("address", mAddress);

        // authKey is fetched from CMD5.getAuthKey() on each call, and ip is always sent empty.
        request.addProperty("authKey", CMD5.getAuthKey());
        request.addProperty("ip", "");
        logRequest(request);   // For debug only

        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);

        try {
            // 連接Web Service
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapObject result = (SoapObject)envelope.bodyIn;
            Log.d("WS06", envelope.bodyIn.toString());

            // The first property of the SOAP body holds the JSON text. A body that is not a
            // SoapObject fails the cast and ends in Err01.
            JSONObject mainObject = new JSONObject(result.getProperty(0).toString()); // 最大object
            if ((mainObject.getString("isSuccess").equals("Y"))){
                String resultList = mainObject.getString("resultList");
                JSONArray jArrayList = new JSONArray(resultList);

                // 只有一個項目
                JSONObject jsonItem = jArrayList.getJSONObject(0);
                // If isSuccess is Y but resultList is empty, the getJSONObject(0) just above
                // throws and the call reports Err01. Items after the first are ignored.
                regInfo.deptID = jsonItem.getString("deptID");
                regInfo.deptName = jsonItem.getString("deptName");
                regInfo.opdDate = jsonItem.getString("opdDate");
                regInfo.opdTimeID = jsonItem.getString("opdTimeID");
                regInfo.roomID = jsonItem.getString("roomID");
                regInfo.roomName = jsonItem.getString("roomName");
                regInfo.roomLocation = jsonItem.getString("roomLocation");
                regInfo.doctorID = jsonItem.getString("doctorID");
                regInfo.doctorName = jsonItem.getString("doctorName");
                regInfo.subDoctorID = jsonItem.getString("subDoctorID");
                regInfo.subDoctorName = jsonItem.getString("subDoctorName");
                regInfo.regNumber = jsonItem.getString("regNumber");
                regInfo.estiTime = jsonItem.getString("estiTime");
                regInfo.name = jsonItem.getString("name");
                regInfo.patNumber = jsonItem.getString("patNumber");
                regInfo.memo = jsonItem.getString("memo");

                // Set only after every field above has been read, and built from the inputs. For
                // example, hospitalID K, RegisterDate R, OpdTimeID 3 and DoctorCode Z give
                // K_R_3_Z.
                regInfo.regCode = hospitalID + "_" + RegisterDate + "_" + OpdTimeID + "_" + DoctorCode;
                // The same memo is exposed both on the CRegInfo and as strNotices, so a caller can
                // show the notice without keeping the returned object.
                strNotices = jsonItem.getString("memo");
            }else {
                strErrorID = "ErrUser";
                strErrMsg = mainObject.getString("message");
            }

        } catch (SocketTimeoutException e) {
            // Err03 is reserved for timeouts. Every other exception, JSON errors included, becomes
            // Err01.
            Log.d("WS06", "Exception 1");
            strErrorID = "Err03";
            strErrMsg = "System Error 1\n" + e.toString();
        } catch (Exception e) {
            Log.d("WS06", "Exception 2 " + e.getMessage());
            strErrorID = "Err01";
            strErrMsg = "System Error \n" + e.toString();
        }
        return regInfo;
    }
}
