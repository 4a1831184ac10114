/*
 * Supplies the rows of an ID-type list widget from a list of CIdTypes. The widget asks getCount
 * for the row total, then calls getView for each position, which shows that entry's id_type_name.
 */
package tw.com.valrolin.ys.regapp.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valrolin.ys.regapp.BaseClass.CIdTypes;
import tw.org.calneria.phonereg.R;

public class CAdapterIdTypes extends BaseAdapter {

    Context context;
    /**
     * Must be non-null before the widget queries the adapter, because getCount reads its size
     * directly.
     */
    ArrayList<CIdTypes> al_id_types;
    LayoutInflater inflater;

    public CAdapterIdTypes(Context applicationContext, ArrayList<CIdTypes> ac ) {
        this.context = applicationContext;
        this.al_id_types = ac;
        inflater = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return al_id_types.size();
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
        // must be a valid list index.
        view = inflater.inflate(R.layout.common_spinner_id_types, null);
        TextView names = (TextView) view.findViewById(R.id.txt_sp_id_type_name);
        names.setText(al_id_types.get(i).id_type_name);
        return view;
    }
}
