/*
 * Shared base for SOAP web-service clients. getWebServicesURL supplies the endpoint, and
 * getWSResult logs the request, sends it as a SOAP 1.2 .NET-style call and hands back the response
 * body. Static fields hold user, patient and error values shared by every instance, while the
 * instance fields carry per-call notices and errors.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CWebServicesBase {
	/**
	 * Static, so one value is shared by all service objects in the process.
	 */
	public static String  strsUserName;
	public static String  patNumber;
	public static String  strsErrorID;
	public static String  strsErrMsg;

    public String strNotices;
    public String strErrorID;
    public String strErrMsg;

	protected static String mLanguage = "Zh-TW";

	public static String getWebServicesURL(String strHospitalID) {
		// strHospitalID is ignored. Every hospital gets the same endpoint.
		// The setting hospital.ws.url replaces it.
		return System.getProperty("hospital.ws.url", "https://reg.hospital.example/APP/Main.asmx");
	}

	protected void logRequest(SoapObject myrequest) {
		for (int i=0; i < myrequest.getPropertyCount(); i++) {
			PropertyInfo pie = new PropertyInfo();
			myrequest.getPropertyInfo(i, pie);
			// Each property is logged as "name : value"; a null property value would throw here.
			Log.d("Soap", pie.name + " : " + myrequest.getProperty(i).toString());
		}

	}

	// 呼叫WS 的共用部分
	protected SoapObject getWSResult(String URL, String METHOD_NAME, SoapObject myRequest) throws Exception {
		Log.d("--Start--", new Object() {}.getClass().getName() + "." + new Object() {}.getClass().getEnclosingMethod().getName());

		// The SOAP action is the tempuri.org namespace plus the method name, so METHOD_NAME must
		// match the server operation exactly.
		String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
		SoapObject response=null;

		logRequest(myRequest);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		// dotNet switches ksoap2 to the encoding style ASP.NET services expect.
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(myRequest);

		HttpTransportSE transport = new HttpTransportSE(URL);
		try {
			transport.call(SOAP_ACTION, envelope);
			response = (SoapObject) envelope.bodyIn;
			Log.d(METHOD_NAME, envelope.bodyIn.toString());
			return response;
		} catch (Exception e) {
			// Any failure, including a network error or a non-SoapObject body, returns null
			// instead of throwing, so callers must check for null.
			return null;
		}
	}
}
