/*
 * Runs a first-launch setup screen as a two-page swipe pager: the first page offers two hospital
 * buttons, and the second holds a finish button and an auto-save switch. Tapping a hospital button
 * stores that CHospital in mySelectHospital and moves the pager to the second page. The finish
 * button then writes the hospital ID and switch state to the USERDATA preferences, opens
 * CAppMainMenu with the hospital as an extra and closes this screen. The hospital list is loaded
 * in onCreate after the listeners are set, which works because the listeners read myHospitals only
 * when clicked.
 */
package tw.com.valrolin.ys.regapp.M00_FirstTimeRun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.org.calneria.phonereg.CAppMainMenu;
import tw.org.calneria.phonereg.R;

public class CM00I01_FirstTimeRun extends CRegBase implements View.OnClickListener {

    /**
     * Filled by CHospital.getHospitalFromJsonFile in onCreate; the two hospital buttons use
     * entries 0 and 1.
     */
    private CHospital[] myHospitals = null;
    /**
     * Null until a hospital button is tapped, and saveData refuses to save while it is still null.
     */
    private CHospital mySelectHospital;

    private ViewPager myPager;
    private List<View> mListViews; // Tab页面列表
    private MyPagerAdapter myAdapter;// 定义显示内容的适配器

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m00i01_activity_firsttimerun);

        initToolBar();
        initUI();

        //region 取出醫院清單
        myHospitals = CHospital.getHospitalFromJsonFile();

        //endregion
		
		
   }


    private void initUI() {
        //-----------------------------------------------------------------------------------
        LayoutInflater mInflater = getLayoutInflater();
        // Both pages are inflated once here and kept in mListViews, so the adapter reuses these
        // same View objects, with their listeners, every time a page is shown.
        View view1 = mInflater.inflate(R.layout.m00i02_select_hospital, null);
        View view2 = mInflater.inflate(R.layout.m00i01_page_finish, null);

        //准备要添加的view列表
        mListViews = new ArrayList<>();
        // A page's index in this list is its pager position: 0 is the hospital page and 1 is the
        // finish page that setCurrentItem(1) moves to.
        mListViews.add(view1);
        mListViews.add(view2);

        //定义显示内容的适配器
        myAdapter = new MyPagerAdapter();

        // 宣告使用者介面
        myPager = (ViewPager) findViewById(R.id.p_m00i01_guidepage);
        myPager.setAdapter(myAdapter);//设置内容适配器

        //---------------------------------------------------------------------------------------
        mySelectHospital = null;
        // Looked up on view1 itself because the page is only added to the pager later, by
        // instantiateItem.
        ImageButton btnHospA = (ImageButton) view1.findViewById(R.id.btn_m00i02_hospital_a);
        ImageButton btnHospB = (ImageButton) view1.findViewById(R.id.btn_m00i02_hospital_b);

        btnHospA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySelectHospital = myHospitals[0];
                myPager.setCurrentItem(1);
            }
        });

        btnHospB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySelectHospital = myHospitals[1];
                myPager.setCurrentItem(1);
            }
        });

        Button btnFinish = (Button) view2.findViewById(R.id.btn_m00i01_finish);
        btnFinish.setOnClickListener(this);
        //---------------------------------------------------------------------------------------
    }

    private void initToolBar() {
        getSupportActionBar().setTitle(getString(R.string.reg_setting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m00i01_finish:
                saveData();
                break;
        }
    }

    /**
     * Saves only after a hospital has been chosen; otherwise it shows an error dialog and stays on
     * the page.
     */
    private void saveData() {
        if( mySelectHospital==null )
        {
            showErrMessage( "Error", "Error");
            return;
        }
        else {
            SharedPreferences preferences = getSharedPreferences("USERDATA", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("hospitalID", mySelectHospital.hospitalID);
            // The switch is on the finish page, which is showing when its button is pressed, so
            // the activity-wide lookup finds it; its state is stored as the string Y or N.
            Switch swAutoSave = (Switch)findViewById(R.id.sw_m00i01_autosave);
            editor.putString("regAutoSave", (swAutoSave.isChecked()?"Y":"N"));
            // commit writes synchronously, so the values are stored before the main menu starts.
            editor.commit();

            // 掛號與取號的預設醫院要改
            Bundle bundle = new Bundle();
            // The chosen hospital goes to the next screen as a serialized extra under the key
            // nowHosp.
            bundle.putSerializable("nowHosp", mySelectHospital);

            Intent intent = new Intent(this, CAppMainMenu.class);
            intent.putExtras(bundle);
            startActivity(intent);

            // finish removes the setup screen, so going back from the main menu does not return
            // here.
            finish();
        }

    }

    // 左右滑动的adapter
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is its own key: instantiateItem returns the View itself, so an identity
            // comparison matches a page to its key.
            return arg0 == arg1;
        }

        /**
         * Removes the cached page view from the pager without discarding it, so instantiateItem
         * can add the same view back later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));// 删除监听视图，基于索引位置
        }


        /**
         * 创建指定位置的页面视图
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(mListViews.get(position), 0);//添加页卡
            // Returning the view makes it the page key that isViewFromObject compares against.
            return mListViews.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; initUI rebuilds the pages on each onCreate.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }
   
}
