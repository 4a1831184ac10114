/*
 * Calls the SOAP method WS46 with a person's identity type, ID and birthday and returns one
 * instance per operation record, each holding Loc, Operdat and Xdesc as the server sent them. The
 * method builds its own SOAP 1.2 envelope with dotNet set and posts it through HttpTransportSE. It
 * parses the first property of the reply as a JSON object whose resultList holds a JSON array in
 * string form. Outcomes go into the inherited strErrorID and strErrMsg, and the list is returned
 * either way.
 */
package tw.com.valrolin.ys.regapp.M04_Operation.BassClass;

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

public class CWS46_Operations extends CWebServicesBase implements Serializable {
    public String Loc = ""; //手術院區
    public String Operdat = ""; //手術日期
    public String Xdesc = ""; //手術名稱

    /**
     * The result is empty on failure, so a caller can tell no records from an error only by
     * whether strErrorID is empty.
     */
    public ArrayList<CWS46_Operations> getWS46Operations(String strHospitalID, String strIdentityTypeID, String strIdentityID, String strBirthday) {

        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());

        ArrayList<CWS46_Operations> Operations = new ArrayList<CWS46_Operations>();
        String strURL = getWebServicesURL(strHospitalID);

        String strSOAP_ACTION = "http://tempuri.org/" + "WS46";
        Log.d("WS46", strSOAP_ACTION);


        String strWebMethodName = "WS46";
        strErrorID = "";
        strErrMsg = "";
        strNotices = "";

        //  建立request，帶入NameSpace和WebMethodName
        SoapObject request = new SoapObject("http://tempuri.org/", strWebMethodName);


        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        soapEnvelope.dotNet = true;


        // 加入參數資料, addProperty(參數名稱,參數值);
        request.addProperty("hospitalID", strHospitalID);
        request.addProperty("language", "");
        request.addProperty("idNumber", strIdentityID);
        request.addProperty("idType", strIdentityTypeID);
        request.addProperty("birthday", strBirthday);   // 生日 ..


        String strAuthKey = CMD5.getAuthKey();
        request.addProperty("authKey", strAuthKey);


        logRequest(request);

        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE ht = new HttpTransportSE(strURL);
        try {
            ht.call(strSOAP_ACTION, soapEnvelope);
            SoapObject soResult = (SoapObject) soapEnvelope.bodyIn;
            Log.d("WS46", soapEnvelope.bodyIn.toString());


            JSONObject json1 = new JSONObject(soResult.getProperty(0).toString());
            if (json1.getString("isSuccess").equals("Y")) {

                // resultList is a string holding a JSON array, parsed again below; an empty array
                // "[]" gives an empty list with no error set.
                String strResult = json1.getString("resultList");


                JSONArray jArrayList = new JSONArray(strResult);
                for (int i = 0; i < jArrayList.length(); i++) {
                    JSONObject jObject = jArrayList.getJSONObject(i);
                    CWS46_Operations data = new CWS46_Operations();
                    data.Loc = jObject.getString("Loc");
                    data.Operdat = jObject.getString("Operdat");
                    // getString throws when any of the three keys is missing from an item; that
                    // stops the loop, sets Err01, and leaves the earlier items in the returned
                    // list.
                    data.Xdesc = jObject.getString("Xdesc");
                    Operations.add(data);

                }

            } else {

                strErrorID = "ErrUser";
                strErrMsg = json1.getString("message");
            }

        } catch (SocketTimeoutException ex) {
            strErrorID = "Err03";
            strErrMsg = "System Error" + "\n" + ex.toString();
        } catch (Exception ex) {
            strErrorID = "Err01";
            strErrMsg = "System Error" + "\n" + ex.toString();
        }

        return Operations;
    }



}
