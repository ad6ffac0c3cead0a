/*
 * Dialog for choosing a quantity and confirming the purchase or sale of one shop item; the item
 * and the buy flag arrive through the arguments "item" and "isBuy". When buying, the quantity
 * limit is the number of units the current points can pay for; when selling, it is the quantity
 * owned. The positive button's handler is swapped in onStart so the dialog stays open while a
 * BuySellTask runs. Success tells the listener and dismisses; an error shows its message in the
 * status text.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.ContactCache;
import app.data.ShopItem;
import app.network.BuySellTask;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

public class ShopConfirmDialog extends DialogFragment {

	private ShopItem item;
	/**
	 * Static, so it is shared by every instance; at most one transaction from these dialogs is in
	 * flight at a time. Both callbacks clear it.
	 */
	private static boolean isProcessing;
	private ConfirmListener listener;
	private boolean isBuy;
	/**
	 * For example, 2600 points and a price of 1000 allow 2 units when buying.
	 */
	private int maxCount;

	@SuppressWarnings("unused")
	@Keep
	public ShopConfirmDialog() {
	}

	private View.OnClickListener createCountClickListener() {
		return this::onCountChanged;
	}

	/**
	 * The count is parsed from the text view, so the layout must start it as an integer. Plus
	 * raises it up to maxCount, and any other id lowers it, never below 1.
	 */
	private void onCountChanged(View v) {
		TextView txtCount = getDialog().findViewById(R.id.count);
		int count = Integer.parseInt(txtCount.getText().toString());
		if (v.getId() == R.id.plus) {
			if (count < maxCount) {
				txtCount.setText(String.valueOf(count +1));
			}
		}
		else {
			if (count > 1) {
				txtCount.setText(String.valueOf(count -1));
			}
		}
	}

	private void onConfirmClick(View v) {
		submitTransaction();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Keeps this fragment instance across configuration changes, so its fields and listener
		// survive re-creation.
		setRetainInstance(true);

		isBuy = getArguments().getBoolean("isBuy");
		item = getArguments().getParcelable("item");
		if (isBuy) {
			// Integer division rounds down: 999 points for an item costing 1000 gives 0.
			maxCount = ContactCache.getInstance().getCurrentContact().point / item.amount;
		} else {
			maxCount = item.quantity;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_shop_confirm, null))
				.setTitle("Confirm Transaction")
				.setPositiveButton(isBuy ? R.string.buy:R.string.sell, null)
				.setNeutralButton(R.string.cancel, null);

		return builder.create();
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	public void submitTransaction() {
		final TextView txtUpdateStatus = getDialog().findViewById(R.id.updatestatus);
		txtUpdateStatus.setVisibility(View.INVISIBLE);
		int count = Integer.parseInt(((TextView)getDialog().findViewById(R.id.count)).getText().toString());
		// A count above maxCount shows the "unable" text instead of sending anything.
		if (count <= maxCount) {
			final DelayedProgressDialog pdialog = new DelayedProgressDialog();

			// While another transaction is in flight, the click is ignored without any message.
			if (!isProcessing) {
				isProcessing = true;
				pdialog.show(getActivity().getSupportFragmentManager(), toString());

				// The third argument is the inverse of isBuy, so it is true when selling.
				BuySellTask bst = new BuySellTask(item, count, !isBuy);
				bst.setListener(new BuySellTask.BuySellListener() {

					@Override
					public void onSuccess() {
						isProcessing = false;
						pdialog.finishProgress();

						if (listener != null) {
							listener.onConfirmed();
						}
						dismiss();
					}

					@Override
					public void onError(String error) {
						isProcessing = false;
						pdialog.finishProgress();
						// If the dialog is already gone, the error is not shown anywhere.
						if (getDialog() != null) {
							txtUpdateStatus.setVisibility(View.VISIBLE);
							txtUpdateStatus.setText(error);
						}
					}
				});
				bst.send();
			}
		} else {
			txtUpdateStatus.setVisibility(View.VISIBLE);
			txtUpdateStatus.setText(getActivity().getString(R.string.unable));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Both count buttons share onCountChanged, which tells them apart by view id.
		getDialog().findViewById(R.id.minus).setOnClickListener(createCountClickListener());
		getDialog().findViewById(R.id.plus).setOnClickListener(createCountClickListener());
		AlertDialog alert = (AlertDialog) getDialog();
		// Replacing the positive button's listener stops it from dismissing automatically;
		// dismissal happens only in onSuccess.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onConfirmClick);
	}

	public interface ConfirmListener {
		void onConfirmed();
	}
}
