/*
 * Shows a conversation's social profile in a dialog with a single close button. onCreateDialog
 * builds the dialog from a fixed layout, and onStart then edits the layout's info text depending
 * on the conversation type. The conversation itself is passed to the base class.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.Conversation;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ProfileConvoBaseDialog;

public class SocialProfileDialog extends ProfileConvoBaseDialog
{
  /**
   * Both arguments go unchanged to the base constructor, which keeps the conversation read later
   * in onStart.
   */
  public SocialProfileDialog(boolean fromProfile, Conversation convo)
  {
    super(fromProfile, convo);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    // Get the layout inflater
    LayoutInflater inflater = this.getActivity().getLayoutInflater();
    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    builder.setView(inflater.inflate(R.layout.dialog_profile_convo_social,
                               null))
           .setPositiveButton(R.string.close, null);
    return builder.create();
  }

  @Override
  public void onStart() {
    // The base call comes first so the dialog is shown and its content views exist before
    // findViewById is called below.
    super.onStart();

    // With no conversation the info view keeps whatever text the layout gives it.
    if(convo != null)
    {
      TextView info = (TextView) getDialog().findViewById(R.id.info);

      // Only the two received anonymous or private types replace the info text; any other type
      // leaves it unchanged.
      switch(convo.type)
      {
        case FriendAnonymousRecived:
        case DiscoverPrivateChatReceived:
          info.setText("This user does not want to be identified");
          break;
        default:
          break;
      }
    }
  }
}
