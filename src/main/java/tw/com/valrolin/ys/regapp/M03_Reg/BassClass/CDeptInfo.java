/*
 * Fetches one hospital's department list from the WS02 SOAP operation and turns each JSON item
 * into a CDeptInfo. The class is both the caller, whose inherited strErrorID and strErrMsg report
 * the outcome, and the item type held in the returned array. The request goes out as SOAP 1.1 with
 * .NET-style encoding. The first property of the response body is parsed as a JSON object, and its
 * isSuccess, resultList and message keys decide what the caller gets back.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import tw.com.valrolin.ys.regapp.Common.CMD5;
import tw.com.valrolin.ys.regapp.Common.CWebServicesBase;

// 掛號查詢. 以 Web Service 02 取得科別清單
public class CDeptInfo extends CWebServicesBase implements Serializable {
    public String  deptID = "";
    public String  deptName = "";
    public String  deptGroupID = "";
    public String  deptGroupName = "";
    /**
     * get_WS02_DeptInfoList4Reg never fills doctorID or doctorName, so the items it returns keep
     * them as empty strings.
     */
    public String  doctorID = "";
    public String  doctorName = "";

    /**
     * Never returns null: the result is an empty array both when the call fails and when the
     * server lists no departments. Callers tell the two apart only by strErrorID, which is reset
     * to an empty string at the start of each call.
     */
    public CDeptInfo[] get_WS02_DeptInfoList4Reg(String hospitalID){
        // Logs the enclosing class and method name; the anonymous Object instances exist only to
        // reach getEnclosingMethod.
        Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        //新增醫院代號及所對應的 Web Service 的 URL, 不同的醫院會使用不同的 Web Sevice URL
        String WebServiceURL = getWebServicesURL(hospitalID);

        String MethodName = "WS02";
        String SOAP_ACTION = "http://tempuri.org/"+MethodName;
        strErrorID = "";
        strErrMsg = "";

        // 以下是呼叫Web Service的主要程式碼
        SoapObject request = new SoapObject("http://tempuri.org/", MethodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With dotNet set, ksoap2 qualifies the parameters with the request namespace, which is
        // the form a .NET ASMX service expects.
        envelope.dotNet = true;

        // 請注意如何對應.Net  Web Service的參數來給值
        request.addProperty("hospitalID", hospitalID);
        // language and deptGrouptID are sent as empty strings. The names must match the service's
        // parameter names exactly, including the spelling deptGrouptID.
        request.addProperty("language", "");
        request.addProperty("deptGrouptID", "");
        request.addProperty("authKey", CMD5.getAuthKey());

        // For debug only
        for (int iJavaCount = 0; iJavaCount < request.getPropertyCount(); iJavaCount++)
        {
            PropertyInfo pi = new PropertyInfo();
            request.getPropertyInfo(iJavaCount, pi);
            Log.d("Soap", pi.getName() + " : " + request.getProperty(iJavaCount).toString());
        }

        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);

        CDeptInfo deptInfo[] = new CDeptInfo[0];

        try{
            // 連結Web Service
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Log.d(MethodName, envelope.bodyIn.toString());
            SoapObject result = (SoapObject)envelope.bodyIn;

            JSONObject mainObject = new JSONObject(result.getProperty(0).toString()); // 最大object
            // Only the exact string Y counts as success. Any other value, such as N, takes the
            // ErrUser branch and copies the server's message text.
            if ((mainObject.getString("isSuccess").equals("Y"))){
                String resultList = mainObject.getString("resultList");
                JSONArray jArrayList = new JSONArray(resultList);

                // The array is created before the loop fills it. If item k lacks one of the four
                // keys, getString throws and Err01 is set, and the returned array holds null in
                // slot k and every slot after it.
                deptInfo = new CDeptInfo[jArrayList.length()];  // 傳回值的陣列
                for (int i=0;i<jArrayList.length();i++){
                    JSONObject jsonItem = jArrayList.getJSONObject(i);
                    CDeptInfo sub_DeptInfo = new CDeptInfo();
                    sub_DeptInfo.deptID = jsonItem.getString("deptID");
                    sub_DeptInfo.deptName = jsonItem.getString("deptName");
                    sub_DeptInfo.deptGroupName = jsonItem.getString("deptGroupName");
                    sub_DeptInfo.deptGroupID = jsonItem.getString("deptGroupID");

                    deptInfo[i] = sub_DeptInfo;
                }
            }else {
                strErrorID = "ErrUser";
                strErrMsg = mainObject.getString("message");
            }

        } catch (SocketTimeoutException e) {
            Log.d("Err03", e.toString());
            strErrorID = "Err03";
            strErrMsg = "System Error\n\n" + e.toString();
        } catch (Exception e) {
            Log.d("Err01", e.toString());
            strErrorID = "Err01";
            strErrMsg = "System Error 01\n\n" + e.toString();
        }

        return deptInfo;
    }
}
