/*
 * Shows a doctor's or department's bookable sessions at one hospital and opens registration for a
 * chosen one. onCreate reads the hospital and department from the intent, then a worker thread
 * fetches schedule periods whose bounds fill a spinner. Picking a period fetches that period's
 * session records on another thread and turns their distinct dates into a row of radio buttons.
 * Checking a date splits that day's records into four sections by time-slot code and rebuilds a
 * list whose rows hold one entry per section side by side. Worker threads write the arrays, and
 * each Handler reads them on the main thread after the thread posts its message.
 */
package tw.com.valrolin.ys.regapp.M03_Reg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.com.valrolin.ys.regapp.Common.CCommonAPI;
import tw.com.valrolin.ys.regapp.Common.CRegBase;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CDeptInfo;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS03_RegDatePeriod;
import tw.com.valrolin.ys.regapp.M03_Reg.BassClass.CWS04_Data4Reg;
import tw.org.calneria.phonereg.R;

public class CM03I02_Days4Reg extends CRegBase {

  /**
   * The spinner position passed to getDate4Reg indexes this array, so it must be filled before any
   * period is picked.
   */
  private CWS03_RegDatePeriod[] mySchedulePeriod; //求診日期帶
  private int selectDateIndex = 0;

  /**
   * Replaced on each period fetch; genDate4Reg filters it by the checked date.
   */
  private CWS04_Data4Reg[] myAllData4Reg; //指定日期帶中可以看診的資料
  private CWS04_Data4Reg[] myDate4Select;

  /**
   * Sent as the last argument of every session query and never changed here.
   */
  private String isVideo = "N";

  private Spinner sp_m03i02_dateperior; //起始日期
  private RadioGroup rg_Date4Reg; //日期RadioButton

  /**
   * Distinct session dates in sorted order; index i matches the i-th radio button, which is how
   * genDate4Reg maps the checked button back to a date.
   */
  private String[] ary_Date4Reg;
  /**
   * Spinner labels, one per entry of mySchedulePeriod and in the same order.
   */
  private String[] ary_str_DatePeriod;

  /**
   * Records of the checked date, split by time-slot code 0 to 3; genDate4Reg rebuilds them before
   * each new MyAdapter reads them.
   */
  ArrayList<CWS04_Data4Reg> al_days4reg_section_0;
  ArrayList<CWS04_Data4Reg> al_days4reg_section_1;
  ArrayList<CWS04_Data4Reg> al_days4reg_section_2;
  ArrayList<CWS04_Data4Reg> al_days4reg_section_3;
  /**
   * Supplies the department ID, doctor ID and the names used for the title.
   */
  CDeptInfo deptInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m03i02_activity_days4reg);
    // Must run first, because initToolBar reads deptInfo and the fetches read nowHosp.
    getBundleData();
    initToolBar();
    initUI();
    getDatePeriod();
  }

  private void initUI() {
    sp_m03i02_dateperior = (Spinner) findViewById(R.id.sp_m03i02_dateperior);
    // Each spinner pick refetches sessions for that period, which in turn rebuilds the date
    // buttons.
    sp_m03i02_dateperior.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getDate4Reg(position);
      }
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    rg_Date4Reg = findViewById(R.id.rg_m03i02_dates_4_reg);
    // Runs whenever the checked date changes, including when genRadioButtons checks the first
    // date, and rebuilds the sections and the list with a fresh adapter.
    rg_Date4Reg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        genDate4Reg();
        ListView lv = findViewById(R.id.lst_m03i02_data4reg);
        lv.setAdapter(new MyAdapter(CM03I02_Days4Reg.this));

        // The title header is added to the list only on the first check. Later checks set the
        // header already added, which the adapter the list wraps around MyAdapter gives at 0.
        if (lv.getHeaderViewsCount() > 0) {
          View headerView = lv.getAdapter().getView(0, null, lv);
          // The header's slot 0 title and divider follow the rows' rule: hidden when slot 0 has no
          // records for this date.
          if (al_days4reg_section_0.size() == 0) {
            headerView.findViewById(R.id.ll_m03i02_row_title_noon0).setVisibility(View.GONE);
            headerView.findViewById(R.id.ll_m03i02_row_noon0_line).setVisibility(View.GONE);
          } else {
            headerView.findViewById(R.id.ll_m03i02_row_title_noon0).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.ll_m03i02_row_noon0_line).setVisibility(View.VISIBLE);
          }
        } else {
          //header無加入，所以newView後要加入header
          View headerView = getLayoutInflater().inflate(R.layout.m03i02_row_title, null);
          if (al_days4reg_section_0.size() == 0) {
            headerView.findViewById(R.id.ll_m03i02_row_title_noon0).setVisibility(View.GONE);
            headerView.findViewById(R.id.ll_m03i02_row_noon0_line).setVisibility(View.GONE);
          }
          lv.addHeaderView(headerView);
        }
      }
    });

    Button btn_m03i02_next_day = findViewById(R.id.btn_m03i02_next_day);
    btn_m03i02_next_day.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With nothing checked, no view matches the id, indexOfChild gives -1 and +1 selects the
        // first date; at the last of five dates idx is 5, not below 5, so nothing changes.
        int radioButtonId = rg_Date4Reg.getCheckedRadioButtonId();
        View radioButton = rg_Date4Reg.findViewById(radioButtonId);
        int idx = rg_Date4Reg.indexOfChild(radioButton) + 1;
        if (idx < rg_Date4Reg.getChildCount()) {
          ((RadioButton) rg_Date4Reg.getChildAt(idx)).setChecked(true);
        }
      }
    });

    Button btn_m03i02_prior_day = findViewById(R.id.btn_m03i02_prior_day);
    btn_m03i02_prior_day.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int radioButtonId = rg_Date4Reg.getCheckedRadioButtonId();
        View radioButton = rg_Date4Reg.findViewById(radioButtonId);
        // Stepping back from the first date gives -1 and is ignored, as is -2 when nothing is
        // checked.
        int idx = rg_Date4Reg.indexOfChild(radioButton) - 1;
        if (idx >= 0) {
          ((RadioButton) rg_Date4Reg.getChildAt(idx)).setChecked(true);
        }
      }
    });
  }

  private void genDate4Reg() {
    // The checked button's child index is used as the index into ary_Date4Reg, falling back to 0
    // when none is checked.
    int radioButtonId = rg_Date4Reg.getCheckedRadioButtonId();
    View radioButton = rg_Date4Reg.findViewById(radioButtonId);
    int idx = rg_Date4Reg.indexOfChild(radioButton);
    idx = (idx == -1) ? 0 : idx;

    // New lists on each call, so records of the previous date never reach the new adapter.
    al_days4reg_section_0 = new ArrayList<CWS04_Data4Reg>();
    al_days4reg_section_1 = new ArrayList<CWS04_Data4Reg>();
    al_days4reg_section_2 = new ArrayList<CWS04_Data4Reg>();
    al_days4reg_section_3 = new ArrayList<CWS04_Data4Reg>();

    // Records with a time-slot code other than 0 to 3 fall into no section and are not shown.
    for (int i = 0; i < myAllData4Reg.length; i++) {
      if (myAllData4Reg[i].opdDate.equals(ary_Date4Reg[idx])) {
        if (myAllData4Reg[i].opdTimeID.equals("0")) {
          al_days4reg_section_0.add(myAllData4Reg[i]);
        } else if (myAllData4Reg[i].opdTimeID.equals("1")) {
          al_days4reg_section_1.add(myAllData4Reg[i]);
        } else if (myAllData4Reg[i].opdTimeID.equals("2")) {
          al_days4reg_section_2.add(myAllData4Reg[i]);
        } else if (myAllData4Reg[i].opdTimeID.equals("3")) {
          al_days4reg_section_3.add(myAllData4Reg[i]);
        }
      }
    }

  }


  private void getBundleData() {
    // Logs the anonymous class's name and the name of its enclosing method.
    Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());

    // The intent must carry both extras; deptInfo is later read by initToolBar without a null
    // check.
    Bundle bundle = this.getIntent().getExtras();
    nowHosp = (CHospital) bundle.getSerializable("nowHosp");
    deptInfo = (CDeptInfo) bundle.getSerializable("deptInfo");  //診別名稱,doctorID,doctorName...
  }

  private void initToolBar() {
    Log.d("--Start--", new Object(){}.getClass().getName() + "." + new Object(){}.getClass().getEnclosingMethod().getName());
    // The doctor's name is the title when set; an empty one falls back to the department name.
    if (!deptInfo.doctorName.equals("")) {
      getSupportActionBar().setTitle(deptInfo.doctorName);
    } else {
      getSupportActionBar().setTitle(deptInfo.deptName);
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void getDatePeriod(){
    // The service object is shared by the worker thread, which fills it, and the handler, which
    // reads its error fields.
    CWS03_RegDatePeriod myWebServices = new CWS03_RegDatePeriod();
    showProgressDialog(getString(R.string.loading));

    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        hideProgressDialog();
        // A non-empty strErrorID stops here after its message is shown; an empty period list is
        // reported as Err01.
        if (!myWebServices.strErrorID.equals("")){
          showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
          return;
        }

        if (mySchedulePeriod.length==0) {
          showWSErrorMessage("Err01","");
          return;
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(CM03I02_Days4Reg.this,
                android.R.layout.simple_spinner_item, ary_str_DatePeriod);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_m03i02_dateperior.setAdapter(spinnerAdapter);
        // Loads the first period's sessions right away.
        sp_m03i02_dateperior.setSelection(0);
        getDate4Reg(0);
      }
    };

    new Thread() {
      @Override
      public void run() {
        // Runs off the main thread; the periods and their labels are plain fields that the handler
        // reads afterwards.
        mySchedulePeriod = myWebServices.getSchedulePeriod(nowHosp.hospitalID);
        ary_str_DatePeriod = new String[mySchedulePeriod.length];
        for (int i=0; i<mySchedulePeriod.length; i++) {
          String beginDate = mySchedulePeriod[i].BeginDateString;
          String endDate = mySchedulePeriod[i].EndDateString;

          // Each yyyyMMdd bound becomes yyyy/MM/dd and the two are joined with a tilde; a bound
          // that fails to parse keeps its default, the current time, so that side shows today.
          SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
          Date d = new Date();
          Date d1 = new Date();
          try {
            d = sdf.parse(beginDate);
          } catch (ParseException e) {
            e.printStackTrace();
          }
          try {
            d1 = sdf.parse(endDate);
          } catch (ParseException e) {
            e.printStackTrace();
          }
          SimpleDateFormat sdf_out=new SimpleDateFormat("yyyy/MM/dd");
          ary_str_DatePeriod[i] = sdf_out.format(d) + " ~ " + sdf_out.format(d1);
        }

        // Posting only after both arrays are set lets the handler read them directly.
        handler.sendEmptyMessage(0);
      }
    }.start();
  }

  private void getDate4Reg(final int position){
    // position must be a valid index into mySchedulePeriod, which getDatePeriod has already
    // filled.
    CWS04_Data4Reg myWebServices = new CWS04_Data4Reg();
    showProgressDialog(getString(R.string.loading));

    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        hideProgressDialog();
        if (!myWebServices.strErrorID.equals("")){
          showWSErrorMessage(myWebServices.strErrorID, myWebServices.strErrMsg);
          return;
        }
        // Collects each record's date; the HashSet then leaves one entry per date but in no set
        // order, which genRadioButtons fixes by sorting.
        String[] date4Reg = new String[myAllData4Reg.length];
        for (int i=0; i<myAllData4Reg.length; i++){
          date4Reg[i] = myAllData4Reg[i].opdDate;
        }
        //因為有些日期上午,下午都有資料,所以會重複,所以使用Hashset過濾
        ary_Date4Reg = new HashSet<String>(Arrays.asList(date4Reg)).toArray(new String[0]);

        genRadioButtons();
      }
    };

    new Thread() {
      @Override
      public void run() {
        String beginDate = mySchedulePeriod[position].BeginDateString;
        String endDate = mySchedulePeriod[position].EndDateString;

        // Queries by hospital, department, period bounds, doctor and the isVideo flag; the result
        // replaces myAllData4Reg.
        myAllData4Reg = myWebServices.getRegDates(nowHosp.hospitalID,
                deptInfo.deptID,  //部門代號
                beginDate, endDate,
                deptInfo.doctorID,    // doctorId
                isVideo);

        handler.sendEmptyMessage(0);
      }
    }.start();
  }

  private void genRadioButtons() {
    // Sorting is plain string order on the date values.
    Arrays.sort(ary_Date4Reg); //照日期排序後才放入RadioButton
    float scale = getResources().getDisplayMetrics().density;
    RadioButton[] rb = new RadioButton[ary_Date4Reg.length];
    // Old buttons are removed so a new period never shows dates of the previous one.
    rg_Date4Reg.removeAllViews();  //清除舊資料
    rg_Date4Reg.setOrientation(RadioGroup.HORIZONTAL); //水平排列
    RadioGroup.LayoutParams rprms;
    // Sizes are in dp scaled by screen density: at density 2.0 each button is 160 by 116 pixels
    // with 8-pixel margins.
    rprms = new RadioGroup.LayoutParams((int) (80 * scale), (int) (58 * scale));
    rprms.setMargins((int) (4 * scale), (int) (4 * scale), (int) (4 * scale), (int) (4 * scale));
    for (int i = 0; i < ary_Date4Reg.length; i++) {
      rb[i] = new RadioButton(this);
      String dateStr = CCommonAPI.dateFormat(ary_Date4Reg[i], "MM/dd\n", 2);
      rb[i].setText(dateStr);
      // Each button gets a distinct id from its index, so the group can track which one is
      // checked.
      rb[i].setId(i+100);
      rb[i].setBackground(getDrawable(R.drawable.reg_radio_4_reg_date));
      rb[i].setButtonDrawable(null);
      rb[i].setTextSize(18);
      rb[i].setTextColor(getColor(R.color.reg_radio_4_reg_date_text_color));
      rb[i].setGravity(Gravity.CENTER);
      if (i == 0) rb[i].setChecked(true);
      rg_Date4Reg.addView(rb[i], rprms);
    }
    // Leaves the first date checked, and the group's listener reacts to that check by filling the
    // list; with no dates nothing is checked and the list is not rebuilt.
    if (rg_Date4Reg.getChildCount() > 0) {
      ((RadioButton) rg_Date4Reg.getChildAt(0)).setChecked(true);
    }
  }

  /**
   * Hands the hospital and the chosen session record to the registration screen under the keys it
   * reads.
   */
  private void goM03I03Reg(CWS04_Data4Reg data4reg) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("nowHosp", nowHosp);
    bundle.putSerializable("data4reg", data4reg);

    Intent intent = new Intent(this, CM03I03_Registration.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Caches a row's four column layouts so a recycled row skips the lookups.
   */
  public final class ViewHolder {
    LinearLayout ll_noon0;
    LinearLayout ll_noon1;
    LinearLayout ll_noon2;
    LinearLayout ll_noon3;
  }

  /**
   * Rows have no item objects of their own: getItem and getItemId return placeholders, and each
   * row reads the section lists by position.
   */
  private class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public MyAdapter(Context context){
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      // The row count is the largest section: with sizes 2, 5, 0 and 3 the list has 5 rows, and
      // rows 2 to 4 leave slot 0 empty.
      int count;
      count = al_days4reg_section_0.size();
      count = (al_days4reg_section_1.size() > count) ? al_days4reg_section_1.size() : count;
      count = (al_days4reg_section_2.size() > count) ? al_days4reg_section_2.size() : count;
      count = (al_days4reg_section_3.size() > count) ? al_days4reg_section_3.size() : count;
      Log.d("count", String.valueOf(count));
      return count;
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
      ViewHolder holder;

      // A new row is inflated and its holder stored as the tag; a recycled row reuses the tag's
      // holder.
      if (convertView == null) {
        convertView = this.mInflater.inflate(R.layout.m03i02_row_data4reg, null);
        holder = new ViewHolder();
        holder.ll_noon0 = (LinearLayout) convertView.findViewById(R.id.ll_m03i02_row_noon0);
        holder.ll_noon1 = (LinearLayout) convertView.findViewById(R.id.ll_m03i02_row_noon1);
        holder.ll_noon2 = (LinearLayout) convertView.findViewById(R.id.ll_m03i02_row_noon2);
        holder.ll_noon3 = (LinearLayout) convertView.findViewById(R.id.ll_m03i02_row_noon3);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // ** set values to linear layout
      if (al_days4reg_section_0.size() == 0) {
        holder.ll_noon0.setVisibility(View.GONE);
        LinearLayout ll = convertView.findViewById(R.id.ll_m03i02_row_noon0_line);
        ll.setVisibility(View.GONE);
      }

      if (position < al_days4reg_section_0.size()) {
        LinearLayout linearItem = (LinearLayout) this.mInflater.inflate(R.layout.m03i02_item_data4reg, null, false);
        holder.ll_noon0.addView(linearItem);
        TextView doctorNameTextView = holder.ll_noon0.findViewById(R.id.txt_m03i02_item_doctor_name);
        doctorNameTextView.setText(al_days4reg_section_0.get(position).doctorName);
      }
      // Each column is filled from its own section at the same position, so row i pairs the i-th
      // record of every slot.
      makeButton(position, al_days4reg_section_0, holder.ll_noon0);
      makeButton(position, al_days4reg_section_1, holder.ll_noon1);
      makeButton(position, al_days4reg_section_2, holder.ll_noon2);
      makeButton(position, al_days4reg_section_3, holder.ll_noon3);

      return convertView;
    }

    /**
     * The column is emptied first, as a recycled row still holds its earlier entry. An index at or
     * past the section's size leaves the column empty.
     */
    private void makeButton(int position, ArrayList<CWS04_Data4Reg> days_section, LinearLayout ll_noon) {
      ll_noon.removeAllViews();
      // Also drops the earlier click handler, so an empty column does nothing when tapped.
      ll_noon.setOnClickListener(null);
      if (position < days_section.size()) {
        LinearLayout linearItem = (LinearLayout) this.mInflater.inflate(R.layout.m03i02_item_data4reg, null, false);
        ll_noon.addView(linearItem);
        TextView doctorNameTextView = ll_noon.findViewById(R.id.txt_m03i02_item_doctor_name);
        doctorNameTextView.setText(days_section.get(position).doctorName);
        ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_is_full)).setVisibility(View.GONE);
        // The full label is shown only for records marked Y and stays hidden for any other value.
        if (days_section.get(position).isFull.equals("Y")) {
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_is_full)).setText(getString(R.string.m03i01_RegFull));
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_is_full)).setVisibility(View.VISIBLE);
        }

        ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_memo)).setVisibility(View.GONE);
        // The memo line appears only when the record has a non-empty memo.
        if (!days_section.get(position).memo.equals("")) {
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_memo)).setText(days_section.get(position).memo);
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_memo)).setVisibility(View.VISIBLE);
        }

        // Only records marked canReg Y open registration; others get black name text and a click
        // handler that does nothing.
        if (days_section.get(position).canReg.equals("Y")) {
          ll_noon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              goM03I03Reg(days_section.get(position));
            }
          });
        } else {
          TextView doctorNameTV = ll_noon.findViewById(R.id.txt_m03i02_item_doctor_name);
          doctorNameTV.setTextColor(getColor(android.R.color.black));
          ll_noon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // do nothing
            }
          });
        }

        ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_subdoctor)).setVisibility(View.GONE);
        Log.d("subDoctorName", "[" + days_section.get(position).subDoctorName + "]");
        // A substitute doctor's name that is blank after trimming leaves its line hidden;
        // otherwise the name is shown with the substitute suffix.
        if (!days_section.get(position).subDoctorName.trim().equals("")) {
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_subdoctor)).setText(days_section.get(position).subDoctorName + getString(R.string.m03i02_replace_doctor));
          ((TextView) ll_noon.findViewById(R.id.txt_m03i02_item_subdoctor)).setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
