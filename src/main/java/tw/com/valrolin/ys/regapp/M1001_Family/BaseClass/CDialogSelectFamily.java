/*
 * Builds the family picker as an AlertDialog. The stored members are read once, and that list is
 * shared by the row adapter and the click handler. The index of the tapped row is used to pick the
 * member handed to the host.
 */
package tw.com.valrolin.ys.regapp.M1001_Family.BaseClass;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import tw.org.calneria.phonereg.R;

/**
 * Family picker. It lists the stored family members and hands the tapped one to the host
 * activity, which implements Listener and dismisses the dialog.
 */
public class CDialogSelectFamily extends DialogFragment {

    /**
     * The host activity must implement this; onClick casts getActivity() to it, and the cast
     * throws otherwise.
     */
    public interface Listener {
        void onSelectFamilyClick(CFamily myFamily);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured by the click handler, so `which` indexes the same list the
        // adapter shows.
        final ArrayList<CFamily> allFamily = CFamily.get_Family_DBRecords_All();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.m1001_select_family));
        builder.setAdapter(new CDialogFamilySelectAdapter(allFamily, getActivity()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Listener) getActivity()).onSelectFamilyClick(allFamily.get(which));
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(getString(R.string.common_cancel), null);
        return builder.create();
    }
}
