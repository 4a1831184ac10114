/*
 * Lets the user choose what to book at the hospital passed in the nowHosp extra, either by
 * department or by doctor, under two tabs. onCreate reads the extra and sets up the tabs and the
 * expandable department list. getData then fetches departments on a background thread and, through
 * a UI-thread Handler, groups them by deptGroupID for the list. The doctor tab and the search
 * button run getDoctors the same way. A department tap first asks WS92 how to handle that
 * department; a plain department, or any doctor tap, opens CM03I02_Days4Reg with a CDeptInfo.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CDeptInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS48_Doctors;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS92_DeptSpecial;
import tw.org.calneria.phonereg.R;

public class CM03I01_DeptList extends CRegBase {
    // region Class Level宣告
    // 折疊選單方式
    private List<Map<String, String>> myGrouplist;
    /**
     * Children of each group, in the same order as myGrouplist; each inner map holds deptGroupID,
     * deptGroupName, deptID and deptName for the adapter's text columns.
     */
    private List<List<Map<String, String>>> myDeptList;
    /**
     * Parallel to myDeptList and holds each CDeptInfo under the key deptInfo, so a child click at
     * (group, child) can get the whole object.
     */
    private List<List<Map<String, CDeptInfo>>> myDeptListObj;
    /**
     * Position of the group now expanded, or -1 before any group has been expanded; used to
     * collapse the previous group.
     */
    private int lastExpandedPosition = -1;
    private ExpandableListView myExpandableList;

    // 醫師名單
    private ArrayList<CWS48_Doctors> myDoctors;

    /**
     * Written by the background thread in getData and read by the Handler once the completion
     * message arrives.
     */
    private CDeptInfo[] myDeptInfoList;
    // endregion


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i01_activity_deptlist);

        getBundleData();

        initToolBar();

        initUI();

        // Runs after getBundleData because the request uses nowHosp.hospitalID.
        getData();

	
    }

    private void getData() {
        // region 取科別資料
        CDeptInfo myWebServices = new CDeptInfo();
        // 宣告非同步物件
        showProgressDialog(getString(R.string.loading));

        // A Handler created here is bound to the UI thread's looper, so handleMessage can update
        // views after the worker thread finishes.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();

                // 有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    // A non-empty strErrorID means the request failed; the department list is left
                    // as it was.
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                //region 一般科別
                    myGrouplist = new ArrayList<Map<String, String>>();
                    myDeptList = new ArrayList<>();
                    myDeptListObj = new ArrayList<>();
                    // Builds one group per distinct deptGroupID in first-seen order, and for each
                    // new group a second pass over the whole list collects its departments.
                    // Example: entries with groups A, B, A give group A with entries 0 and 2, then
                    // group B with entry 1.
                    for (int iOuter = 0; iOuter < myDeptInfoList.length; iOuter++) {
                        // 群組名稱不重複
                        boolean isNew = true;
                        // Compares against the groups already added; a match means this group's
                        // children were collected when it was first seen.
                        for (int iInner = 0; iInner < myGrouplist.size(); iInner++) {
                            if (myGrouplist.get(iInner).get("deptGroupID").equals(myDeptInfoList[iOuter].deptGroupID)) {
                                isNew = false;
                            }
                        }

                        if (isNew) {
                            Map<String, String> temp = new HashMap<String, String>();
                            temp.put("deptGroupID",    myDeptInfoList[iOuter].deptGroupID);
                            temp.put("deptGroupName", myDeptInfoList[iOuter].deptGroupName);
                            myGrouplist.add(temp);


                            List<Map<String, String>> tempMap = new ArrayList<>();
                            List<Map<String, CDeptInfo>> tempObj = new ArrayList<>();

                            for (int i = 0; i < myDeptInfoList.length; i++) {
                                // 找出切科別, 一樣的才加入
                                if (myDeptInfoList[i].deptGroupID.equals(myDeptInfoList[iOuter].deptGroupID)) {
                                    Map<String, String> temp2 = new HashMap<String, String>();
                                    temp2.put("deptGroupID",    myDeptInfoList[i].deptGroupID);
                                    temp2.put("deptGroupName", myDeptInfoList[i].deptGroupName);

                                    temp2.put("deptID",          myDeptInfoList[i].deptID);
                                    temp2.put("deptName",      myDeptInfoList[i].deptName);
                                    tempMap.add(temp2);

                                    Map<String, CDeptInfo> temp3 = new HashMap<>();
                                    temp3.put("deptInfo",        myDeptInfoList[i]);
                                    tempObj.add(temp3);
                                }

                            }

                            myDeptList.add(tempMap);
                            myDeptListObj.add(tempObj);
                        }
                    }

                    // Group rows show deptGroupName and child rows show deptName; positions here
                    // match myDeptListObj, which the child-click handler depends on.
                    SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(CM03I01_DeptList.this, myGrouplist, R.layout.m03i01_group,
                            new String[] { "deptGroupName"  }, new int[] { R.id.txt_m03i01_group },
                            myDeptList, R.layout.m03i01_child,
                            new String[] { "deptName" }, new int[] { R.id.txt_m03i01_child_dept_name });

                    ExpandableListView piclist = (ExpandableListView) findViewById(R.id.lst_m03_i01_dept_list);
                    piclist.setAdapter(adapter);
                //endregion
            }
        };

        new Thread() {
            public void run() {
                // region 非同步執行
                // 執行WEBSERVICE比較長時間之執行緒
                myDeptInfoList = myWebServices.get_WS02_DeptInfoList4Reg(nowHosp.hospitalID);
                // The empty message only signals completion; the results and any error are read
                // from fields.
                handler.sendEmptyMessage(0);
                // endregion
            }
        }.start();
        // endregion
    }

    /**
     * Runs on every switch to the doctor tab and every search click, using the name field's text
     * as the filter.
     */
    private void getDoctors() {
        // region 取醫師資料
        final CWS48_Doctors myWebServices = new CWS48_Doctors();
        // 宣告非同步物件
        showProgressDialog(getString(R.string.loading));

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();

                // 有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // msg.obj carries the list that getWS48Doctors returned on the worker thread.
                myDoctors = (ArrayList<CWS48_Doctors>) msg.obj;
                ListView lstDoctors = (ListView) findViewById(R.id.lst_m03i01_doctors);
                lstDoctors.setAdapter(new MyDoctoesAdapter(CM03I01_DeptList.this));

            }
        };

        new Thread() {
            public void run() {
                // region 非同步執行

                // 執行WEBSERVICE比較長時間之執行緒
                String strDrname = ((EditText) findViewById(R.id.edt_m03i01_doctors_name)).getText().toString();
                // Each search replaces myDoctors, and the adapter reads that field directly, so the
                // handler replaces it on the UI thread and sets a new adapter after every search.
                handler.sendMessage(handler.obtainMessage(0, myWebServices.getWS48Doctors(nowHosp.hospitalID, strDrname)));

                // endregion
            }
        }.start();
        // endregion
    }

    private void initUI() {
        processExpandableList();

        TabLayout tab = (TabLayout) findViewById(R.id.tab_m03i01_qry_type);
        final ListView lstDoctors = (ListView) findViewById(R.id.lst_m03i01_doctors);
        final LinearLayout llDoctors = (LinearLayout) findViewById(R.id.ll_m03i01_doctors);

        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the department list; any other tab shows the doctor panel and
                // starts a new search.
                if(tab.getPosition()==0)
                {
                    myExpandableList.setVisibility(View.VISIBLE);
                    llDoctors.setVisibility(View.GONE);
                }
                else
                {
                    myExpandableList.setVisibility(View.GONE);
                    llDoctors.setVisibility(View.VISIBLE);
                    getDoctors();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        findViewById(R.id.btn_m03i01_search_doctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDoctors();
            }
        });

        // The row position indexes myDoctors, which the adapter shows in the same order.
        lstDoctors.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){

                // A doctor pick sends empty deptID and deptName and fills only the doctor fields;
                // the WS92 check is not run on this path.
                CDeptInfo deptInfo = new CDeptInfo();
                CWS48_Doctors doctors = myDoctors.get(position);
                deptInfo.deptID = "";
                deptInfo.deptName = "";
                deptInfo.doctorID = doctors.DRNO;
                deptInfo.doctorName = doctors.DRCNM;

                // 下一頁
                goM03I02_Days4Reg(deptInfo);
            }
        });
    }

    private class MyDoctoesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyDoctoesAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            // Reads myDoctors on every call, so the count follows whichever list the field holds
            // at that moment.
            return myDoctors.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list recycles a row and inflates a new row only when
            // none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.m03i01_row_doctors, null);
            }

            CWS48_Doctors aryDoctors = myDoctors.get(position);

            TextView txtRow = (TextView) convertView.findViewById(R.id.txt_m03i01_row_doctor_name);
            txtRow.setText(aryDoctors.DRCNM);

            txtRow = (TextView) convertView.findViewById(R.id.txt_m03i01_row_dept_name);
            txtRow.setText(aryDoctors.DPCNM);

            LinearLayout myLayout = (LinearLayout) convertView.findViewById(R.id.ll_m03i01_row_doctor);
            // Alternates row colours by position: even rows such as 0 and 2 get the alternate
            // colour, odd rows the normal one.
            if(position%2==0)
                myLayout.setBackgroundColor(getColor(R.color.app_common_row_bg_alt));
            else
                myLayout.setBackgroundColor(getColor(R.color.app_common_row_bg));

            return convertView;
        }
    }

    private void processExpandableList() {
        // 使之展開時只能展開一項
        myExpandableList = (ExpandableListView) findViewById(R.id.lst_m03_i01_dept_list);

        DisplayMetrics metrics = new DisplayMetrics();// 获取分辨率
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // 调整箭头位置
        int startbound = screenWidth - GetDipsFromPixel(70);
        // The arrow sits between 70 and 20 density units from the right edge; on a 1080-pixel-wide
        // screen at density 3, 70 converts to 210 and 20 to 60, giving bounds 870 to 1020.
        int endbound = screenWidth - GetDipsFromPixel(20);
        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // use setIndicatorBounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            myExpandableList.setIndicatorBounds(startbound, endbound);
        } else {
            myExpandableList.setIndicatorBoundsRelative(startbound, endbound);
        }

        // 展開事件
        myExpandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group open: expanding a different group collapses the one
                // recorded before it.
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    // 關掉其它已展開的部門
                    myExpandableList.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        // 點擊事件
        myExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

                CDeptInfo deptInfo;
                deptInfo = myDeptListObj.get(groupPosition).get(childPosition).get("deptInfo");

                childClick4WS92(deptInfo);

                // Returning false leaves the click marked as not consumed by this listener.
                return false;
            }
        }); //onChildClick

    }

    // Get it From WS92, and Finish Dept_Info Class Object
    private void childClick4WS92(final CDeptInfo deptInfo) {
        final CWS92_DeptSpecial myWebServices = new CWS92_DeptSpecial();
        // A one-element array lets the anonymous Thread store the result that the Handler later
        // reads.
        final CWS92_DeptSpecial[]  myWS92Result = new CWS92_DeptSpecial[1];
        // 宣告非同步物件
        showProgressDialog(getString(R.string.loading));

        // 建立Thread Handler物件, 處理背景工作
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();

                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // kd selects the action: URL passes msg to openChrome, MSG does nothing, MSGEND
                // shows msg in a dialog, and any other value goes on to the date screen.
                if(myWS92Result[0].kd.equals("URL"))
                {
                    openChrome(myWS92Result[0].msg);
                }
                else
                if(myWS92Result[0].kd.equals("MSG"))
                {
                    // 不處理
                }
                else
                if(myWS92Result[0].kd.equals("MSGEND"))
                {
                    showMessageDlg( myWS92Result[0].msg );
                }
                else
                {
                    goM03I02_Days4Reg(deptInfo);                                                             // 下一頁
                }
            }
        };

        // 建立thread物件, 執行時間較長之作業
        new Thread() {
            public void run() {
                // 執行WEBSERVICE比較長時間之執行緒
                myWS92Result[0] = myWebServices.get_WS92_Dept_Special(nowHosp.hospitalID, deptInfo.deptID);
                handler.sendEmptyMessage(0);

            }
        }.start();
    }

    private void goM03I02_Days4Reg( CDeptInfo deptInfo ) {
        Bundle bundle = new Bundle();
        // The next screen receives both the hospital and the chosen department or doctor as
        // serialized extras.
        bundle.putSerializable("nowHosp", nowHosp);
        bundle.putSerializable("deptInfo", deptInfo);

        Intent intent = new Intent(CM03I01_DeptList.this, CM03I02_Days4Reg.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 手机上根据分辨率转换
    public int GetDipsFromPixel(float pixels) {
        final float scale = getResources().getDisplayMetrics().density;
        // Multiplies by screen density and adds 0.5 so the int cast rounds to the nearest pixel;
        // for example, 20 at density 2.625 gives 52.5 + 0.5, which becomes 53.
        return (int) (pixels * scale + 0.5f);
    }

    // Register Tool Bar & Action Bar
    private void initToolBar() {
        // Logs the anonymous class name and the enclosing method's name under the --Start-- tag.
        Log.d("--Start--",
                new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        getSupportActionBar().setTitle(getString(R.string.m03i01_title_mobile_reg));
        // //增加返回鍵功能
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Entry From Main Page, to Keep destination Hospital
    private void getBundleData() {
        Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Sets the inherited nowHosp field, which the web-service calls use and goM03I02_Days4Reg
        // passes on.
        nowHosp = (CHospital)bundle.getSerializable("nowHosp");
    }

}
