/*
 * Shows a dialog listing the user's friends, sorted by display name, for directing the current
 * question to one of them. loadRecipients builds two parallel arrays: id-and-name pairs, and the
 * labels the list shows. Picking a row sends a DirectToQuestionRequest for ConversationStore's
 * currentKey to that friend's id while a progress dialog is visible. Success closes the list,
 * shows a toast naming the friend and calls ListenerHub.roomDisconnect; an error only shows a
 * toast. With no friends, a single placeholder row is shown, and tapping it does nothing.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.core.AppContext;

import app.network.DirectToQuestionRequest;

import java.util.ArrayList;
import java.util.Collections;

public class DirectToListDialog extends DialogFragment
{
    // may want to get this into a raw resource string instead?
    private final String emptyMessage = "No items to show";
    /**
     * Labels the list shows, in the same order as displayNames after sorting, or one placeholder
     * entry when there are no friends.
     */
    private String[] items;
    /**
     * Pairs of friend id and display name; index i matches items[i], so a click position recovers
     * the id.
     */
    private ArrayList<Pair<String, String>> displayNames;

    /**
     * Kept for the framework, which recreates fragments through a public no-argument constructor.
     */
    @Keep
    public DirectToListDialog()
    {
    }

    /**
     * Rebuilds both arrays from ContactCache's friend ids; an existing list is cleared first, so
     * repeated dialog creation does not duplicate entries.
     */
    private void loadRecipients()
    {
        if(displayNames == null)
        {
            displayNames = new ArrayList<Pair<String, String>>();
        }
        else
        {
            displayNames.clear();
        }

        for(String friendID : ContactCache.getInstance().getFriends())
        {
            //Add into display list
	        String name = ContactCache.getInstance().getContacts().get(friendID).displayName;
            displayNames.add(new Pair(friendID, name));
        }

        // Sorts by display name, ignoring case: bob, Alice, carol become Alice, bob, carol. items
        // is filled only after the sort, so both arrays line up.
        Collections.sort(displayNames, (p1, p2) -> p1.second.compareToIgnoreCase(p2.second));

        if(displayNames.size() != 0)
        {
            items = new String[displayNames.size()];

            for(int i = 0; i < items.length; i++)
            {
                items[i] = displayNames.get(i).second;
            }
        }
        else
        {
            items = new String[]{emptyMessage};
        }
    }

    /**
     * Tapping the placeholder label does nothing; any other row looks up the friend id at the same
     * index in displayNames.
     */
    private void sendQuestion(DialogInterface dlg_i, int i)
    {
        final String name = items[i];
        //ToDo: toast nothing to share if items.Count == 0 or item is 'emptyMessage' string
        if(!name.equals(emptyMessage))
        {
	        Pair<String, String> user = displayNames.get(i);
	        String friendUserID = user.first;
	        DelayedProgressDialog waitingMsg = new DelayedProgressDialog();
            waitingMsg.show(getActivity().getSupportFragmentManager(), toString());
	        DirectToQuestionRequest dtbq = new DirectToQuestionRequest(
	        		ConversationStore.getInstance().currentKey, friendUserID);
	        dtbq.setListener(new DirectToQuestionRequest.DirectToQuestionListener() {
		    @Override
		    public void onSuccess()
		    {
			    // Both callbacks end the progress dialog, but only success closes this list, so
			    // after an error the user can pick again.
			    waitingMsg.finishProgress();
		    	//it was directed. post toast
			    dismiss();
		    	UiUtils.showToast(AppContext.context,
					    "Question directed to " + name,Toast.LENGTH_SHORT);
			    ListenerHub.roomDisconnect();
		    }

		    @Override
		    public void onError(String msg)
		    {
			    waitingMsg.finishProgress();
		    	UiUtils.showToast(AppContext.context,
					    msg,Toast.LENGTH_SHORT);
		    }
	    });
	    dtbq.send();
        }
    }

    private DialogInterface.OnClickListener createClickListener()
    {
        // Adapts the dialog click callback to sendQuestion, passing the tapped position as the
        // index.
        DialogInterface.OnClickListener result = (dialog, which) -> sendQuestion(dialog, which);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState)
    {
        // Recipients load before the adapter is built, because the ArrayAdapter takes the items
        // array as it stands at that moment.
        loadRecipients();
        //ToDo: add 'Cancel' button (which dismisses dialog)
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Direct Question to Friend")
               .setAdapter(new ArrayAdapter<String>(getActivity(),
                                           android.R.layout.simple_list_item_1,
                                           items), createClickListener());

        return builder.create();
    }
}
