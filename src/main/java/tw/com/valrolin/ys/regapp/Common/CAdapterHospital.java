/*
 * Supplies the rows of a hospital-name list widget from a CHospital array. The widget asks
 * getCount for the row total, then calls getView for each position, which shows that entry's
 * hospitalName.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.com.valrolin.ys.regapp.BaseClass.CHospital;
import tw.org.calneria.phonereg.R;

public class CAdapterHospital extends BaseAdapter {

    Context context;
    /**
     * Must be non-null before the widget queries the adapter, because getCount reads its length
     * directly.
     */
    CHospital[] al_Hospitals;
    LayoutInflater inflater;

    public CAdapterHospital(Context applicationContext, CHospital[] al_Hospitals) {
        this.context = applicationContext;
        this.al_Hospitals = al_Hospitals;
        inflater = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return al_Hospitals.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed-in view is not reused; position i
        // must lie within the array.
        view = inflater.inflate(R.layout.common_spinner_hospital_name, null);
        TextView names = (TextView) view.findViewById(R.id.txt_sp_hospital_name);
        names.setText(al_Hospitals[i].hospitalName);
        return view;
    }
}
