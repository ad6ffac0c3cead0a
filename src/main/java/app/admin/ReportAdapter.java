/*
 * Lists (name, message) pairs for admin review, labelling photo and audio rows as the preview list
 * does, and opens an AdminFlagRemoveDialog when any row is tapped. The dialog receives the row's
 * unlabelled name and the displayed text, then calls back through RefreshListener. On that
 * callback the holder removes its row from the shared items list and redraws the whole list.
 */
package app.admin;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.AdminFlagRemoveDialog;

import app.cache.ChatText;

import app.model.MessageKind;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AppCompatActivity activity;
    private List<Pair<String, String>> items;


    public ReportAdapter(AppCompatActivity mActivity, List<Pair<String, String>> mItems) {
        activity = mActivity;
        items = mItems;
    }

    /**
     * Swaps in the given list by reference; onRefresh later removes entries from whichever list is
     * current, so the caller's list changes too.
     */
    public void setItems(List<Pair<String, String>> updatedItems) {
        items = updatedItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ReportHolder holder = (ReportHolder)viewHolder;
        Pair<String,String> p = items.get(i);
        ((ReportHolder)holder).usernameView.setText(p.first);
        MessageKind cType = ChatText.detectContentType(p.first, p.second);
        if (cType == MessageKind.Image) {
            ((ReportHolder)holder).usernameView.setText(p.first + " (Photo)");
            ((ReportHolder)holder).textView.setText(p.second);
        } else if (cType == MessageKind.Audio) {
            ((ReportHolder)holder).usernameView.setText(p.first + " (Audio)");
            ((ReportHolder)holder).textView.setText(p.second);
        } else {
            ((ReportHolder)holder).textView.setText(p.second);
        }
        ((ReportHolder)holder).textView.setTag(cType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.item_admin_questions, viewGroup, false);
        return new ReportHolder(v);
    }


    /**
     * This is a non-static inner class so the holder can reach the adapter's items, activity and
     * notifyDataSetChanged.
     */
    private class ReportHolder extends RecyclerView.ViewHolder implements AdminFlagRemoveDialog.RefreshListener {

        private TextView usernameView;
        private TextView textView;

        private void showReportDialog(View v) {
            AdminFlagRemoveDialog flagReportDialog = new AdminFlagRemoveDialog();
            Bundle args = new Bundle();
            // The dialog gets the row's thread, without the " (Photo)" or " (Audio)" shown at bind
            // time, and the displayed text.
            args.putString("tousername", items.get(getAdapterPosition()).first);
            args.putString("text", textView.getText().toString());
            flagReportDialog.setArguments(args);
            flagReportDialog.setRefreshListener(this);
            // The holder registers itself as listener before showing, so the dialog's refresh
            // reaches this row; the dialog is shown through the activity's support fragment
            // manager.
            flagReportDialog.show(activity.getSupportFragmentManager(), "Reporting Options");
        }

        @Override
        public void onRefresh() {
            // The position is read when the callback fires, so the entry removed is whichever item
            // this holder is bound to at that moment.
            items.remove(getAdapterPosition());
            // A full refresh rather than a single-item removal, so every visible row rebinds.
            notifyDataSetChanged();
        }


        private ReportHolder(View v) {
            super(v);
            usernameView = v.findViewById(R.id.username);
            textView = v.findViewById(R.id.text);
            v.setOnClickListener(view -> {
                showReportDialog(view);  // Regardless of type of text clicked, e.g., image path
            });
        }
    }
}
