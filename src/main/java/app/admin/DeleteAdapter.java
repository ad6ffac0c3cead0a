/*
 * Reuses the reported-conversations list adapter, built with its third argument set to true, and
 * relabels each row's action button "Delete".
 */
package app.admin;

import androidx.recyclerview.widget.RecyclerView;

import app.admin.reports.ReportedConvosAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteAdapter extends ReportedConvosAdapter {

    public DeleteAdapter(androidx.fragment.app.FragmentActivity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The parent bind runs first, so the label set here replaces whatever text it gave the
        // button.
        super.onBindViewHolder(viewHolder, i);
        ((ReportedConvoViewHolder)viewHolder).actionButton.setText("Delete");
    }

}
