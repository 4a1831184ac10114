/*
 * Shows a web page inside the app. onCreate reads the hospital, title and url from the launching
 * Intent's extras, sets the action-bar title, configures the WebView and loads the url unless it
 * names a document file. getBundleData must run before initToolBar and the load, because both use
 * the fields it fills.
 */
package tw.com.valrolin.ys.regapp;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.org.calneria.phonereg.R;

public class CRegWebView extends CRegBase {

    private String title = "";
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_avtivity_webview);
        getBundleData();
        initToolBar();
        WebView webView = (WebView)findViewById(R.id.webview_common);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        //關閉表單可儲存的警告訊息
        webSettings.setSaveFormData(false);
        // The WebView cannot read the file system, while JavaScript stays on for the pages it
        // loads.
        webSettings.setAllowFileAccess(false);
        //設定載入的頁面自適應手機螢幕，可縮放
        webSettings.setLoadWithOverviewMode(true);

        if(!isDocument(url)){ // 網頁檔才直接載入, office 檔案不載入
            webView.loadUrl(url);
        }


    }

    /** True for links ending in .pdf, .doc or .docx, ignoring case: the browser shows those. */
    public static boolean isDocument(String url) {
        // Each check lowercases the whole url, so "FILE.PDF" also counts as a document.
        return url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".doc") || url.toLowerCase().endsWith(".docx");
    }

    private void getBundleData(){
        Bundle extras = getIntent().getExtras();
        // nowHosp is declared in CRegBase. The caller must put a CHospital under "nowHosp",
        // because the next line reads its hospitalName.
        nowHosp = (CHospital)extras.getSerializable("nowHosp");
        Log.d("nowHosp",nowHosp.hospitalName);
        title = extras.getString("title");
        url = extras.getString("url");
        Log.d("title",title);
        Log.d("url",url);
    }

    private void initToolBar(){
        //對應調整會變動的文字
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
