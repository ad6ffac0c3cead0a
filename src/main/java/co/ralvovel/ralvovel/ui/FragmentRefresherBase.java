/*
 * Base fragment that ties a SwipeRefreshLayout to an account sync and keeps the pull-to-refresh
 * gesture from clashing with scrolling views. onTouch turns refresh off while the input field or
 * category grid is touched. For the message list, it enables refresh only when the list is
 * scrolled to its very top. onRefresh runs an AccountSync and, on the UI thread, stops the spinner
 * and either sends the result through ListenerHub or shows the error. Subclasses must assign
 * refreshLayout before any touch or refresh reaches it.
 */
package co.ralvovel.ralvovel.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ralvovel.ralvovel.R;

import app.cache.ListenerHub;
import app.cache.SyncProcessor;
import app.cache.UiUtils;

import app.network.AccountSync;

// This supports SwipeRefresh & messagelist touch

public abstract class FragmentRefresherBase extends Fragment implements View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Whether the list gesture may still enable refresh. Once false, it stays false until a finger
     * lift resets it.
     */
    protected boolean refreshEnabled;

    @Keep
    public FragmentRefresherBase() {}

    /**
     * Refresh is allowed only when position 0 is first visible and its top edge is not above the
     * list top. A first child at -12 px means slightly scrolled, so refresh is disabled. An empty
     * list counts as top 0 and allows refresh.
     */
    private void updateRefreshState(ListView vi, MotionEvent motionEvent) {
        int action = (motionEvent.getAction() & MotionEvent.ACTION_MASK);
        if (action == MotionEvent.ACTION_UP) {
            refreshEnabled = true;
        }
        if (refreshEnabled) {
            int topRowVerticalPosition = (vi.getChildCount() == 0) ?
                    0 : vi.getChildAt(0).getTop();

            refreshLayout.setEnabled(vi.getFirstVisiblePosition() == 0 && topRowVerticalPosition >= 0);
            refreshEnabled = refreshLayout.isEnabled();
        }
    }

    @Override
    public void onRefresh() {
        AccountSync accountSync = new AccountSync();
        accountSync.setListener(new AccountSync.AccountSyncListener() {
            private void showError(String result) {
                refreshLayout.setRefreshing(false);
                UiUtils.showToast(getActivity(), result, Toast.LENGTH_SHORT);
                // An "Unauthorized" result additionally shows the moved dialog after the toast.
                if(result.equals("Unauthorized"))
                    UiUtils.showMovedDialog((AppCompatActivity) getActivity());
            }

            private void showResult(SyncProcessor.SyncResult result) {
                refreshLayout.setRefreshing(false);
                ListenerHub.channelSend(result);
            }

            @Override
            public void onSynced(SyncProcessor.SyncResult result) {
                // The result may arrive after the fragment has lost its activity, so UI work is
                // skipped when the activity or layout is null.
                if (getActivity() != null && refreshLayout != null) {
                    getActivity().runOnUiThread(() -> showResult(result));
                }
            }

            @Override
            public void onError(String result) {
                if (getActivity() != null && refreshLayout != null) {
                    getActivity().runOnUiThread(() -> showError(result));
                }
            }
        });
        accountSync.send();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.inputText || view.getId() == R.id.gridCategories) {
            // While these views are touched, parents may not intercept the gesture and refresh is
            // off. Lifting the finger restores both.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            refreshEnabled = false;
            refreshLayout.setEnabled(false);

            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
                refreshEnabled = true;
                refreshLayout.setEnabled(true);
            }
        } else if (view.getId() == R.id.AllMessagesList) {
            updateRefreshState((ListView) view, motionEvent);
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
