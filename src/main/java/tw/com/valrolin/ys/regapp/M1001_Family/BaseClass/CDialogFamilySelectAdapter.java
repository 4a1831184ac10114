/*
 * Adapter for the family picker dialog: it keeps the list it is given and reads count, items and
 * row text straight from it, so positions match that list's indexes.
 */
package tw.com.valrolin.ys.regapp.M1001_Family.BaseClass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.calneria.phonereg.R;

/**
 * One row per stored family member, showing name_display. The position is the index in the list
 * it was given.
 */
public class CDialogFamilySelectAdapter extends BaseAdapter {

    private ArrayList<CFamily> al_family;
    private LayoutInflater inflater;

    public CDialogFamilySelectAdapter(ArrayList<CFamily> al_family, Context context) {
        this.al_family = al_family;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return al_family.size();
    }

    @Override
    public Object getItem(int i) {
        return al_family.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it only identifies a member while the list is not
        // reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        view = inflater.inflate(R.layout.m1001_dialog_row_family, null);
        ((TextView) view.findViewById(R.id.txt_m1001_dialog_family_name)).setText(al_family.get(i).name_display);
        return view;
    }
}
