/*
 * Serves as the abstract base for dialogs that tell the user whether their reply to a conversation
 * will be anonymous. A caller supplies the self flag and the conversation through the constructor
 * and a listener through setListener. In onStart, the subclass layout must already contain an info
 * text view and a viewProfile button. When isSelf is true, the button is shown and reports the
 * user through the listener before closing; otherwise the button is hidden.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import app.data.Conversation;

public abstract class ProfileConvoBaseDialog extends DialogFragment
{
	protected boolean isSelf; // toggle: if true, responder not anonymous
	protected Conversation convo; // conversation to which we're responding
	protected ProfileActionListener listener; // receives response events

	/**
	 * The framework recreates fragments through this constructor, leaving isSelf false, convo null
	 * and listener null.
	 */
	@Keep
	public ProfileConvoBaseDialog()
	{
	}

	/**
	 * Calls onReportUser on the listener, if one is set, and then closes the dialog.
	 */
	private void onSelfClicked(View v)
	{
		if(listener != null)
			listener.onReportUser();
		dismiss();
	}

	/**
	 * Chains to the no-argument constructor, then stores the flag and the conversation in fields.
	 */
	public ProfileConvoBaseDialog(boolean isSelf, Conversation convo)
	{
		this();

		this.isSelf = isSelf;
		this.convo = convo;
	}

	public void setListener(ProfileActionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Expected to be called after the dialog's View has been inflated.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// The subclass layout must supply views with the ids info and viewProfile; only a missing
		// button is checked, and it stops the setup before any text is set.
		TextView info = getDialog().findViewById(R.id.info);
		Button self = getDialog().findViewById(R.id.viewProfile);

		if(self == null) return; // early out

		// In self mode the button is shown and wired to the report callback; in anonymous mode it
		// is removed from the layout with GONE.
		if(isSelf)
		{
			info.setText("Your response will be non-anonymous (Self).");
			self.setVisibility(View.VISIBLE);
			self.setOnClickListener(v -> onSelfClicked(v));
		}
		else
		{
			info.setText("Your response will be anonymous.");
			self.setVisibility(View.GONE);
		}
	}

	/**
	 * Two actions are declared; onBlockUser takes a text argument, and onReportUser is the one
	 * this base class calls.
	 */
	public interface ProfileActionListener
	{
		public void onBlockUser(String text);
		public void onReportUser();
	}
}
