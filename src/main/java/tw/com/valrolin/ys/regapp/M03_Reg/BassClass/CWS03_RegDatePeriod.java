/*
 * Asks the WS03 SOAP operation for the date periods open for booking at one hospital and returns
 * them as pairs of start and end strings. The method first resets the inherited strErrorID and
 * strErrMsg, then sends hospitalID and the CMD5 auth key as SOAP 1.2, then reads the first
 * response property as JSON. When isSuccess is Y, each resultList item becomes a
 * CWS03_RegDatePeriod carrying only its two date strings. Otherwise, or on any exception, the
 * method returns an empty array and the error fields say why.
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

// 掛號查詢. 取得預約掛號日期期間
public class CWS03_RegDatePeriod extends CWebServicesBase {

    /**
     * Copied unchanged from the item's startDate and endDate keys; no date parsing or format check
     * happens here.
     */
    public String BeginDateString;
    public String EndDateString;

    /**
     * Never returns null. The empty array stands both for failure and for a server list with no
     * periods, so strErrorID is how callers tell them apart.
     */
    public CWS03_RegDatePeriod[] getSchedulePeriod(String hospitalID) {
        Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        //新增醫院代號及所對應的 Web Service 的 URL, 不同的醫院會使用不同的 Web Sevice URL
        String WebServiceURL = getWebServicesURL(hospitalID);

        // 取得預約掛號日期期間
        String MethodName = "WS03";
        String SOAP_ACTION = "http://tempuri.org/"+MethodName;

        strErrorID = "";
        strErrMsg = "";

        // 以下是呼叫Web Service的主要程式碼
        SoapObject request = new SoapObject("http://tempuri.org/", MethodName);

        // Uses a SOAP 1.2 envelope, whereas the WS02 call in CDeptInfo uses 1.1.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;

        // 請注意如何對應.Net  Web Service的參數來給值
        request.addProperty("hospitalID", hospitalID);
        request.addProperty("authKey", CMD5.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);

        CWS03_RegDatePeriod[] result = new CWS03_RegDatePeriod[0];

        try {
            // 連接Web Service
            androidHttpTransport.call(SOAP_ACTION, envelope);

            Log.d(MethodName, envelope.bodyIn.toString());
            SoapObject soapResult = (SoapObject)envelope.bodyIn;

            // The service returns its JSON as text in the first property of the SOAP body. Text
            // that is not valid JSON throws and ends up as Err01.
            JSONObject mainObject = new JSONObject(soapResult.getProperty(0).toString()); // 最大object
            if ((mainObject.getString("isSuccess").equals("Y"))){
                String resultList = mainObject.getString("resultList");
                JSONArray jArrayList = new JSONArray(resultList);

                // Assigned to result only after the loop, so a missing startDate or endDate in any
                // item leaves the empty array, with Err01 set.
                CWS03_RegDatePeriod[] periods = new CWS03_RegDatePeriod[jArrayList.length()];  // 傳回值的陣列
                for (int i=0;i<jArrayList.length();i++){
                    JSONObject jsonItem = jArrayList.getJSONObject(i);

                    CWS03_RegDatePeriod sub_result = new CWS03_RegDatePeriod();
                    sub_result.BeginDateString = jsonItem.getString("startDate");
                    sub_result.EndDateString = jsonItem.getString("endDate");

                    periods[i] = sub_result;
                }
                result = periods;
            }else {
                strErrorID = "ErrUser";
                strErrMsg = mainObject.getString("message");
            }

        } catch (SocketTimeoutException e) {
            // A timeout maps to Err03. Every other exception maps to Err01, including a missing
            // key or a failed cast of the body. Both prefix the exception text with a System Error
            // line.
            Log.d("Error", e.getMessage());
            strErrorID = "Err03";
            strErrMsg = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            Log.d("Error", e.getMessage());
            strErrorID = "Err01";
            strErrMsg = "System Error\n" + e.toString();
        }

        return result;
    }

}
