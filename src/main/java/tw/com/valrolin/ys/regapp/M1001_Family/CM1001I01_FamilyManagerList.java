/*
 * Shows the family members stored on the device in a list. Each row opens the add/edit screen, and
 * each row's delete button removes the record after the user confirms. The hospital passed in by
 * the launching Intent is forwarded to every screen it opens. allFamily is the one list that backs
 * both the adapter and the click handling. The code reloads it from CFamily on every resume and
 * after every delete, then calls bindView, so a list position always matches the adapter row of
 * the same index.
 */
package tw.com.valrolin.ys.regapp.M1001_Family;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM1001I01_FamilyManagerList  extends CRegBase {

    /**
     * Replaced as a whole rather than modified in place. Each replacement is followed by bindView
     * so the ListView shows the new contents.
     */
    ArrayList<CFamily> allFamily = new ArrayList<CFamily>();
    private ListView myListView;

    /**
     * The data is not loaded here, because onPostResume runs after onCreate and loads it there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1001i01_activity_family_manager);
        getBundleData();
        initToolBar();
        initUI();
    }

    @Override
    protected void onPostResume() {
        // Reloading on every resume means additions or edits made on CM1001I02_NewFamily appear
        // when the user returns.
        super.onPostResume();
        getFamily();
    }

    private void getFamily(){
        allFamily = CFamily.get_Family_DBRecords_All();
        bindView();
    }

    private void getBundleData() {
        // The launching Intent must carry extras with "nowHosp". Without extras, getExtras returns
        // null and this line throws.
        Log.d("--Start--",new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());
        // 取得現在的院所資料
        nowHosp = (CHospital) getIntent().getExtras().getSerializable("nowHosp");
    }

    /**
     * Enabling home-as-up shows the back arrow in the action bar.
     */
    private void initToolBar() {
        Log.d("--Start--",new Object(){}.getClass().getName()+"."+new Object(){}.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m1001i01_title_family_manager));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initUI() {
        findViewById(R.id.btn_m1001i01_new).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                       // Opens the editor with no "myFamily" extra.
                       goM1001I02FamilyNew();
                    }
                });
        // events to list view
        myListView = (ListView) findViewById(R.id.lst_m1001i01_family);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.d("t0","Clicked");
                // position indexes allFamily directly, which is valid because the adapter renders
                // allFamily in the same order.
                goM1001I02FamilyNew4Modify(position);
            }
        });
    }

    private void goM1001I02FamilyNew4Modify(int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
        // The selected record is passed under "myFamily" next to the hospital, so the same screen
        // opens with it.
        bundle.putSerializable("myFamily", allFamily.get(position));
        Intent intent = new Intent(CM1001I01_FamilyManagerList.this, CM1001I02_NewFamily.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void goM1001I02FamilyNew() {
            Bundle bundle = new Bundle();
        bundle.putSerializable("nowHosp", nowHosp);
            Intent intent = new Intent(CM1001I01_FamilyManagerList.this, CM1001I02_NewFamily.class);
            intent.putExtras(bundle);
            startActivity(intent);
    }

    /**
     * A new adapter is set each time. Because the adapter reads the activity's allFamily when
     * asked, it always reflects the latest list.
     */
    private void bindView() {
        CM1001I01FamilyManagerAdapter adapter = new CM1001I01FamilyManagerAdapter(this);
        myListView.setAdapter(adapter);
    }

    private class CM1001I01FamilyManagerAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        // 绑定数据
        public CM1001I01FamilyManagerAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context); // 初始化layout
        }

        @Override
        public int getCount() {
            // Reads the outer field on each call rather than keeping a copy.
            return allFamily.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //自定义视图
            View rowView = mInflater.inflate(R.layout.m1001i01_row_family, null);
            // myFamily is captured as final so the delete listener acts on this row's record even
            // after allFamily is replaced.
            final CFamily myFamily = allFamily.get(position);
            ((TextView) rowView.findViewById(R.id.txt_m1001i01_name)).setText(myFamily.name_display);
            LinearLayout ll_family_row = (LinearLayout) rowView.findViewById(R.id.ll_m1001i01_family_row);
            // 設定顏色
            if (position % 2 == 0) {
                ll_family_row.setBackgroundColor(getColor(R.color.app_common_row_bg_alt));
            } else {
                ll_family_row.setBackgroundColor(getColor(R.color.app_common_row_bg));
            }
            // 刪除
            rowView.findViewById(R.id.btn_m1001i01_del).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    delFamily(myFamily);
                }
            });
            return rowView;
        }
    }

    /**
     * Deletes only after OK is pressed. setCancelable(false) blocks back-press dismissal, so the
     * user must choose OK or Cancel.
     */
    private void delFamily(final CFamily myFamily){
        AlertDialog.Builder builder = new AlertDialog.Builder(CM1001I01_FamilyManagerList.this);
        builder.setTitle(getString(R.string.m1001_delete_family));
        builder.setMessage(getString(R.string.m1001_ask_delete_family));

        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Deletes by family_sn, then reloads from storage rather than removing the
                        // item from the in-memory list.
                        CFamily.delFamily(myFamily.family_sn);
                        allFamily = CFamily.get_Family_DBRecords_All();
                        bindView();
                        showMessageDlg(getString(R.string.m1001_delete_family_ok));
                    }
                });
        builder.setNegativeButton(getString(R.string.common_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel has no action here, and the dialog closes on its own.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setCancelable(false);
        // The dialog is kept in app_mAlertDialog, a field this class uses but does not declare.
        app_mAlertDialog = builder.create();
        app_mAlertDialog.show();
    }

}
