/*
 * Shows the hospital's function list and opens whichever entry is tapped. onCreate runs three
 * steps in a fixed order: read the extras, set the toolbar title, then build the rows. The title
 * and the parsed array are kept in fields that later steps read. nowHosp is also set from the
 * extras and is passed on to any activity started from an entry. Each list position maps straight
 * to the same index in aryFunctions, so a tap hands the matching JSON entry to openFunction.
 */
package tw.com.valrolin.ys.regapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.org.calneria.phonereg.R;

/**
 * Function list. The extra "jsonFunctions" is a JSON array of entries, each with "display" and
 * either "activity" (a class name, started with nowHosp, title and the entry's own JSON as "json")
 * or "url" (a page, shown in CRegWebView, or in the browser for .pdf, .doc and .docx).
 */
public class CReg_FunctionList extends CRegBase {

    private String title = "";
    /**
     * Starts as an empty array, so if the extra fails to parse the list simply shows no rows.
     */
    private JSONArray aryFunctions = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_function_list);
        // This must run first: initToolBar reads title and initUI reads aryFunctions, and both are
        // filled here.
        getBundleData();
        initToolBar();
        initUI();
    }

    private void getBundleData() {
        Bundle bundle = getIntent().getExtras();
        nowHosp = (CHospital) bundle.getSerializable("nowHosp");
        title = bundle.getString("title");
        try {
            // Malformed JSON is only logged, and the empty array set at declaration is kept.
            aryFunctions = new JSONArray(bundle.getString("jsonFunctions"));
        } catch (JSONException e) {
            Log.d("jsonFunctions", e.toString());
        }
    }

    private void initToolBar() {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initUI() {
        ArrayList<String> aryDisplay = new ArrayList<>();
        for (int i = 0; i < aryFunctions.length(); i++) {
            // Rows are added in array order, one per entry; an entry without "display" gets an
            // empty row text, because optString returns "" for a missing key.
            aryDisplay.add(aryFunctions.optJSONObject(i).optString("display"));
        }
        ListView myListView = (ListView) findViewById(R.id.lst_reg_function_list);
        myListView.setAdapter(new ArrayAdapter<>(this, R.layout.reg_row_function, aryDisplay));
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes aryFunctions directly, because aryDisplay was built one row
                // per entry in the same order.
                openFunction(aryFunctions.optJSONObject(position));
            }
        });
    }

    private void openFunction(JSONObject function) {
        String display = function.optString("display");
        String url = function.optString("url");
        // optString gives "" for a missing "url", so only entries without a url fall through to
        // the activity branch; a url wins when an entry has both.
        if (!url.equals("")) {
            if (CRegWebView.isDocument(url)) {
                openChrome(url);
            } else {
                openWebView(display, url);
            }
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
        bundle.putString("title", display);
        // The whole entry goes along as a string, so the started activity can read its own fields
        // from it.
        bundle.putString("json", function.toString());
        Intent intent = new Intent();
        // The class name is resolved inside this app's package, so "activity" must be a full class
        // name.
        intent.setClassName(this, function.optString("activity"));
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
