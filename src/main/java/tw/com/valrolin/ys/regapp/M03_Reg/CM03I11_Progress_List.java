/*
 * Lists outpatient progress rows, showing the doctor, the room, and either the called number or a
 * memo. The rows cover either one department and session or one family member, and they refresh.
 * In family mode, recognised by a non-empty family_sn, the list prepared by the previous screen is
 * bound at once and the session tabs are hidden; otherwise the session tab is picked from the
 * clock and the department is queried. Each refresh path (tab change, update button, timer) goes
 * through getOpdProgressPre, and each query runs on a worker thread whose result a UI-thread
 * Handler stores in al_OpdProgress before bindList rebinds it. bindList restarts a one-shot
 * five-minute Timer, and onStop cancels it.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CDeptInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.COpdProgress;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS09_OpdPreogress;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS10_PatOpdGroess;
import tw.com.valrolin.ys.regapp.M1001_Family.BaseClass.CFamily;
import tw.org.calneria.phonereg.R;

public class CM03I11_Progress_List extends CRegBase {

    /**
     * Chosen person from the extras; a non-empty family_sn switches the whole screen into family
     * mode.
     */
    private CFamily myFamily;
    private CDeptInfo deptInfo;
    private ArrayList<COpdProgress> al_OpdProgress;
    /**
     * Replaced on each restart because a cancelled Timer cannot schedule again.
     */
    private Timer timer;
    private TimerTask timerTask = null;
    /**
     * Created as a field while the activity is built on the UI thread, so the timer thread's
     * message is handled there and the refresh starts from that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("timer", CCommonAPI.date2str(new Date(), "yyyy/MM/dd HH:mm:ss"));
            getOpdProgressPre();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03i11_activity_opd_progress_list);
        // Runs first because initToolBar and initUI read myFamily and deptInfo; in family mode it
        // already binds the list and starts the timer.
        getBundleData();
        initToolBar();
        initUI();
    }

    /*
    接收Bundle資料
     */
    private void getBundleData() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        Bundle extras = getIntent().getExtras();
        nowHosp = (CHospital) extras.getSerializable("nowHosp");
        deptInfo = (CDeptInfo) extras.getSerializable("deptInfo");
        myFamily = (CFamily) extras.getSerializable("myFamily");
        // In family mode the previous screen's list is shown without a new query.
        if (!myFamily.family_sn.equals("")) {
            al_OpdProgress = (ArrayList<COpdProgress>) extras.getSerializable("al_OpdProgress");
            bindList();
        }
    }

    /**
     * Rebinds the rows, stamps the query time and restarts the refresh timer, unless the screen is
     * closing (a query may end after onStop); must run on the UI thread.
     */
    private void bindList() {
        ListView myList = (ListView) findViewById(R.id.lst_m03i11_opd_progress_list);
        myList.setAdapter(new MyOpdProgressAdapter(this));

        TextView tv_update = (TextView) findViewById(R.id.txt_m03i11_update_info);
        tv_update.setText(getString(R.string.m03_time_query) + " : " + CCommonAPI.date2str(new Date(), "yyyy/MM/dd HH:mm:ss"));
        if (!isFinishing()) startTime();
    }

    private void getOpdProgressPre() {
        // Single entry for every refresh: family mode queries by person, otherwise by department
        // and selected session.
        if (!myFamily.family_sn.equals("")) {
            getPatOPDProgress();
        } else {
            getOpdProgress();
        }
    }

    /*
    設定ToolBar
     */
    private void initToolBar() {
        Log.d("--Start--", new Object() {
        }.getClass().getName() + "." + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Family mode shows the plain title; department mode appends a dash and the department
        // name.
        if (!myFamily.family_sn.equals("")) {
            getSupportActionBar().setTitle(getString(R.string.m03i10_title_opd_progress));
        } else {
            getSupportActionBar().setTitle(getString(R.string.m03i10_title_opd_progress) + "-" + deptInfo.deptName);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initUI() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_m03i11_noons);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TabLayout tl = (TabLayout) findViewById(R.id.tab_m03i11_noons);
                int index = tl.getSelectedTabPosition();
                Log.d("test", String.valueOf(index));
                getOpdProgressPre();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Family mode hides the session tabs and starts no query here, since the list was already
        // bound from the extras.
        if (!myFamily.family_sn.equals("")) {
            findViewById(R.id.tab_m03i11_noons).setVisibility(View.GONE);
        } else {
            // Picks the session from the time read as an HHmm number: 0900 keeps tab 0, 1305
            // selects tab 1, 1800 selects tab 2, and exactly 1230 or 1700 stays on the earlier
            // tab. Because the listener is already attached, selecting tab 1 or 2 also starts a
            // query through it.
            String sNow = CCommonAPI.date2str(new Date(), "HHmm");
            if (Integer.valueOf(sNow) > 1700) {
                tabLayout.getTabAt(2).select();
            } else if (Integer.valueOf(sNow) > 1230) {
                tabLayout.getTabAt(1).select();
            }
            getOpdProgressPre();
        }

        // Manual refresh; a successful result also restarts the five-minute timer through
        // bindList.
        findViewById(R.id.btn_m03i11_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOpdProgressPre();
            }
        });

    }

    private void getOpdProgress() {
        // On a web-service error the handler returns before bindList, so nothing is rebound and
        // the timer is not restarted.
        final CWS09_OpdPreogress myWebServices = new CWS09_OpdPreogress();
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
                al_OpdProgress = (ArrayList<COpdProgress>) msg.obj;
                bindList();
            }
        };

        Thread myThread = new Thread() {
            @Override
            public void run() {
                TabLayout tl = (TabLayout) findViewById(R.id.tab_m03i11_noons);
                // Tab positions are zero-based, so the session sent is one more: tab 0 sends "1",
                // tab 2 sends "3".
                int index = tl.getSelectedTabPosition() + 1;

                // The result travels in the message, so the shown adapter keeps reading the old
                // list until the handler puts the new one in place and binds it.
                handler.sendMessage(handler.obtainMessage(0, myWebServices.getWS09OpdProgress(nowHosp.hospitalID, deptInfo.deptID, String.valueOf(index))));
            }
        };
        myThread.start();
    }

    /**
     * Reads the activity's al_OpdProgress directly, so each rebind sees the current list; getItem
     * and getItemId carry no data.
     */
    private class MyOpdProgressAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyOpdProgressAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The adapter is created only in bindList, after al_OpdProgress has been assigned.
            return al_OpdProgress.size();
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
            View myView = mInflater.inflate(R.layout.m03i11_row_opd_progress, null);
            COpdProgress opdProgress = al_OpdProgress.get(position);

            //醫生資訊
            TextView tv_DoctorName = (TextView) myView.findViewById(R.id.txt_m03i11_row_doctorName);
            tv_DoctorName.setText(opdProgress.doctorName + " " + getString(R.string.common_doctor));

            //診間資訊
            TextView tv_RoomLocation = (TextView) myView.findViewById(R.id.txt_m03i11_row_roomLocation);
            tv_RoomLocation.setText(opdProgress.roomLocation);

            //診號資訊
            if (opdProgress.memo.startsWith("目前看診序號")) {
                myView.findViewById(R.id.txt_m03i11_row_memo).setVisibility(View.INVISIBLE);
                TextView tv_CalledNumber = (TextView) myView.findViewById(R.id.txt_m03i11_row_calledNumber);
                tv_CalledNumber.setText(opdProgress.calledNumber);
            } else {
                myView.findViewById(R.id.txt_m03i11_row_calledNumber).setVisibility(View.GONE);
                myView.findViewById(R.id.txt_m03i11_row_calledNumber_title).setVisibility(View.GONE);
                TextView tv_Memo = (TextView) myView.findViewById(R.id.txt_m03i11_row_memo);
                tv_Memo.setText(opdProgress.memo);
            }

            return myView;
        }
    }

    private void stopTime() {
        // Does nothing when no timer has been started yet.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    private void startTime() {
        // Cancels any pending timer first, so at most one refresh is scheduled.
        stopTime();
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                mHandler.sendMessage(message);
            }
        };
        // One-shot delay of 1000 × 5 × 60 = 300000 ms, five minutes; the next run is scheduled
        // only when the resulting refresh reaches bindList.
        timer.schedule(timerTask, 1000 * 5 * 60);
    }

    @Override
    public void onStop() {
        // Stops automatic refresh while the screen is not visible; it starts again only on the
        // next bindList.
        stopTime();
        super.onStop();
    }

    private void getPatOPDProgress() {
        // Queries by hospital ID and the person's ID type, ID number and birthday, then rebinds as
        // getOpdProgress does.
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
                al_OpdProgress = (ArrayList<COpdProgress>) msg.obj;
                bindList();
            }
        };
        Thread myThread = new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(0, myWebServices.getWS10PatOpdProgress(nowHosp.hospitalID, myFamily.idType, myFamily.idNumber, myFamily.birthday)));
            }
        };
        myThread.start();
    }
}
