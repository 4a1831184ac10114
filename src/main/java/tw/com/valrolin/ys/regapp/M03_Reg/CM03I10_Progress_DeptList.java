/*
 * Shows two ways into the outpatient progress screen for one hospital: a list of stored family
 * members, and an expandable list of departments grouped by department group, with tabs to switch
 * between them. On creation it reads the hospital from the intent extras, sets up the toolbar and
 * both lists, then loads departments on a worker thread. A UI-thread Handler then builds the
 * grouped adapter. Picking a family member first fetches that person's progress on another worker
 * thread; picking a department goes straight on. Both paths end in goM03I11_ProgressList, which
 * packs the hospital, department, person and any fetched list into the next activity's extras.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CDeptInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.COpdProgress;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS10_PatOpdGroess;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CDialogFamilySelectAdapter;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM03I10_Progress_DeptList extends CRegBase {

    /**
     * Raw department array, written by the worker thread in getData and read by its handler once
     * the message arrives.
     */
    private CDeptInfo[] myDeptInfoList;
    private List<Map<String, String>> myGrouplist; //群組資料
    private List<List<Map<String, String>>> myDeptList; //科別資料
    /**
     * myDeptList and myDeptListObj are parallel: index [g][c] in both refers to the same
     * department, so a child position from the adapter built on myDeptList finds its CDeptInfo
     * here.
     */
    private List<List<Map<String, CDeptInfo>>> myDeptListObj; //科別資料(CDeptInfoObj)
    private ExpandableListView myExpandableList;
    /**
     * Group currently expanded, or -1 before any group has been expanded; lets onGroupExpand keep
     * at most one group open.
     */
    private int lastExpandedPosition = -1;
    /**
     * Progress list for the picked family member, set by the worker in getPatOPDProgress and
     * forwarded only when the chosen person has a non-empty family_sn.
     */
    ArrayList<COpdProgress> al_PatOpdProgress;
    /**
     * Stored family records loaded in initUI; family list row positions index straight into it.
     */
    ArrayList<CFamily> allFamily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i10_activity_progress);
        // The hospital must be read first, since the loading thread started in getData reads
        // nowHosp.hospitalID.
        getBundleData();
        initToolBar();
        initUI();
        getData();
    }

    /*
    取得所有科別資料
     */
    private void getData() {
        // Shared by the worker thread and the handler: the worker's call fills its error fields,
        // and the handler checks them afterwards.
        final CDeptInfo myWebServices = new CDeptInfo();
        showProgressDialog(getString(R.string.loading));
        // Built on the UI thread during onCreate, so handleMessage runs on that thread and may
        // touch views; the worker only signals it with an empty message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                //檢查WebService是否有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }

                // Fresh lists on every load, so the groups are rebuilt rather than appended.
                myGrouplist = new ArrayList<>();
                myDeptList = new ArrayList<>();
                myDeptListObj = new ArrayList<>();
                //將myDeptInfoList依群組重組
                int i, j;
                // Groups appear in the order their first department appears, and each group's
                // children keep array order. Example: departments A(g1), B(g2), C(g1) give groups
                // g1 then g2, with g1 holding A and C and g2 holding B. An empty array leaves all
                // three lists empty.
                for (i = 0; i < myDeptInfoList.length; i++) {

                    boolean isNewGroup = true;
                    // A group ID already present means this department was placed when its group
                    // was first met.
                    for (j = 0; j < myGrouplist.size(); j++) {
                        if (myGrouplist.get(j).get("deptGroupID").equals(myDeptInfoList[i].deptGroupID))
                            isNewGroup = false;
                    }
                    if (isNewGroup) {
                        //將群組資料放入arrayList
                        Map<String, String> curGroupMap = new HashMap<>();
                        curGroupMap.put("deptGroupID", myDeptInfoList[i].deptGroupID);
                        curGroupMap.put("deptGroupName", myDeptInfoList[i].deptGroupName);
                        myGrouplist.add(curGroupMap);

                        //將科別加入各個群組下
                        List<Map<String, String>> curDeptList = new ArrayList<>();
                        List<Map<String, CDeptInfo>> curDeptListObj = new ArrayList<>();

                        // Reuses j after the membership scan has ended; this pass collects every
                        // department with the same group ID across the whole array, including ones
                        // before index i.
                        for (j = 0; j < myDeptInfoList.length; j++) {
                            if (myDeptInfoList[j].deptGroupID.equals(myDeptInfoList[i].deptGroupID)) {
                                Map<String, String> curChildMap = new HashMap<>();
                                curChildMap.put("deptGroupID", myDeptInfoList[j].deptGroupID);
                                curChildMap.put("deptGroupName", myDeptInfoList[j].deptGroupName);
                                curChildMap.put("deptID", myDeptInfoList[j].deptID);
                                curChildMap.put("deptName", myDeptInfoList[j].deptName);
                                curDeptList.add(curChildMap);
                                Map<String, CDeptInfo> curChildObjMap = new HashMap<>();
                                curChildObjMap.put("deptInfo", myDeptInfoList[j]);
                                curDeptListObj.add(curChildObjMap);
                            }
                        }
                        myDeptList.add(curDeptList);
                        myDeptListObj.add(curDeptListObj);
                    }
                }

                //科別清單畫面
                SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                        CM03I10_Progress_DeptList.this,
                        myGrouplist,
                        R.layout.m03i01_group,
                        new String[]{"deptGroupName"},
                        new int[]{R.id.txt_m03i01_group},
                        myDeptList,
                        R.layout.m03i01_child,
                        new String[]{"deptName"},
                        new int[]{R.id.txt_m03i01_child_dept_name}
                );
                ExpandableListView myList = (ExpandableListView) findViewById(R.id.lst_m03_i10_dept_list);
                myList.setAdapter(mAdapter);
            }
        };
        // The web-service call runs off the UI thread; its result is in myDeptInfoList before the
        // handler is signalled.
        Thread myThread = new Thread() {
            @Override
            public void run() {
                myDeptInfoList = myWebServices.get_WS02_DeptInfoList4Reg(nowHosp.hospitalID);
                handler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    private void initUI() {
        processExpandableList();

        // With no stored family members only departments are shown and the tabs are hidden;
        // otherwise the family list is shown first, matching tab 0.
        allFamily = CFamily.get_Family_DBRecords_All();
        final ListView myListView = (ListView) findViewById(R.id.lst_m03i10_family);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_m03i10_qry_type);
        if (allFamily.size() == 0) {
            myExpandableList.setVisibility(View.VISIBLE);
            myListView.setVisibility(View.GONE);

            tabLayout.setVisibility(View.GONE);
        } else {
            myExpandableList.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);
            CDialogFamilySelectAdapter dialogFamilySelectAdapter = new CDialogFamilySelectAdapter(allFamily, this);
            myListView.setAdapter(dialogFamilySelectAdapter);
        }

        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getPatOPDProgress(position);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the family list, any other tab the department list.
                if (tab.getPosition() == 0) {
                    myExpandableList.setVisibility(View.GONE);
                    myListView.setVisibility(View.VISIBLE);
                } else {
                    myExpandableList.setVisibility(View.VISIBLE);
                    myListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void getPatOPDProgress(final int position) {
        // Same split as getData: the worker fills al_PatOpdProgress and the error fields, then the
        // UI-thread handler checks for an error before navigating.
        final CWS10_PatOpdGroess myWebServices = new CWS10_PatOpdGroess();
        showProgressDialog(getString(R.string.loading));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                //檢查WebService是否有錯誤
                if (!myWebServices.strErrorID.equals("")) {
                    showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
                    return;
                }
                // A new CDeptInfo goes along because this path queries by person, not department;
                // position lets goM03I11_ProgressList attach the chosen family member.
                CDeptInfo deptInfo = new CDeptInfo();
                goM03I11_ProgressList(deptInfo, position);
            }
        };
        Thread myThread = new Thread() {
            @Override
            public void run() {
                // The person is taken from allFamily by row position; the query sends the hospital
                // ID with that person's ID type, ID number and birthday.
                CFamily myFamily = allFamily.get(position);
                al_PatOpdProgress = myWebServices.getWS10PatOpdProgress(nowHosp.hospitalID, myFamily.idType, myFamily.idNumber, myFamily.birthday);
                handler.sendEmptyMessage(0);
            }
        };
        myThread.start();
    }

    private void processExpandableList() {
        // Places the group indicator near the right edge: on a 1080 px wide screen at density 2.0
        // the bounds are 1080 − 140 = 940 and 1080 − 40 = 1040 pixels.
        myExpandableList = (ExpandableListView) findViewById(R.id.lst_m03_i10_dept_list);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int leftIndent = width - GetDipsFromPixel(70);
        int rightIndent = width - GetDipsFromPixel(20);
        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // use the absolute bounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            myExpandableList.setIndicatorBounds(leftIndent, rightIndent);
        else
            myExpandableList.setIndicatorBoundsRelative(leftIndent, rightIndent);
        // Collapses the previously expanded group whenever another opens, so at most one group
        // stays expanded.
        myExpandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    myExpandableList.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
        myExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Maps the clicked [group][child] position to its CDeptInfo through the parallel
                // object list built in getData.
                CDeptInfo deptInfo = myDeptListObj.get(groupPosition).get(childPosition).get("deptInfo");
                CFamily family = new CFamily();
                // -1 means no family member, so goM03I11_ProgressList sends a fresh CFamily
                // instead of a stored one.
                goM03I11_ProgressList(deptInfo, -1);
                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * 進入 CM03I11_Progress_List
     *
     * @param deptInfo
     */
    private void goM03I11_ProgressList(CDeptInfo deptInfo, int iFamilyPos) {
        // The next screen reads nowHosp, deptInfo and myFamily from these extras; a negative
        // iFamilyPos keeps the freshly created CFamily.
        Bundle myBundle = new Bundle();
        myBundle.putSerializable("nowHosp", nowHosp); //院區資料
        myBundle.putSerializable("deptInfo", deptInfo); //選擇的科別資料
        CFamily cFamily = new CFamily();
        if (iFamilyPos >= 0) {
            cFamily = allFamily.get(iFamilyPos);
        }
        myBundle.putSerializable("myFamily", cFamily); //選擇的病患

        // The same non-empty family_sn test is what the next screen uses to decide whether to read
        // al_OpdProgress.
        if (!cFamily.family_sn.equals("")) {
            myBundle.putSerializable("al_OpdProgress", al_PatOpdProgress);
        }

        Intent myIntent = new Intent(this, CM03I11_Progress_List.class);
        myIntent.putExtras(myBundle);
        startActivity(myIntent);
    }

    /*
    pixels變更為屏幕上的真正px(dp)
     */
    public int GetDipsFromPixel(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    private void initToolBar() {
        // Logs the class and method name by creating anonymous classes and asking for their
        // enclosing method.
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        getSupportActionBar().setTitle(getString(R.string.m03i10_title_opd_progress));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 取得bundle資料
     */
    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        Intent myIntent = this.getIntent();
        Bundle myBundle = myIntent.getExtras();
        nowHosp = (CHospital) myBundle.getSerializable("nowHosp");

    }

}
