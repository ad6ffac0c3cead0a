/*
 * Shows a wrapping grid of reaction choices for one gallery item and sends the chosen reaction to
 * the server. setupReactionList fills the activity's reactList RecyclerView with a
 * ReactionPickerAdapter built from the cached item and its meta. A tap maps the view's tag to a
 * reaction code, and an unchanged reaction is ignored. Otherwise the controller plays a particle
 * burst, shows a progress dialog and sends both the new and the previous code. On success it
 * reloads the adapter from the cache. The animating flag blocks a second send until the callback
 * clears it.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import app.cache.ChatText;
import app.cache.ListenerHub;
import app.cache.MediaCache;
import app.cache.UiUtils;

import app.data.ActionMeta;
import app.data.Poll;

import com.plattysoft.leonids.ParticleSystem;

import app.network.GalleryReact;

import app.profile.widget.ReactionPickerAdapter;

public class ReactionListController {

    public RalvoVelBaseActivity activity;
    public String ownerId;
    public String mediaId;

    /**
     * True from the start of a send until its callback runs; while true, further taps are ignored.
     */
    public boolean animating = false;
    private final DelayedProgressDialog progressDialog = new DelayedProgressDialog();

    public ReactionListController(RalvoVelBaseActivity activity, String ownerId, String mediaId) {
        this.activity = activity;
        this.ownerId = ownerId;
        this.mediaId = mediaId;
    }

    private void onReactionClick(View v) {

        // Each reaction view's tag holds its index in the picker, which ChatText converts to a
        // reaction code.
        int code = ChatText.reactionCodeForIndex((Integer) v.getTag());
        int prevCode = MediaCache.getInstance().getGalleryInfo(mediaId).react;

        if (code == prevCode) return; // No need to send the same reaction.

        sendReaction(v, code, prevCode);
    }

    private void sendReaction(View v, int code, int prevCode) {

        if (animating) return;

        // Uses up to 50 particles of the reaction's drawable, each living 3000 ms. Below, they are
        // emitted at 20 per second for 2500 ms from the tapped view, spread over angles 230 to 310
        // with acceleration at angle 90.
        ParticleSystem logger = new ParticleSystem(activity, 50, ChatText.reactionForCode(code).first,3000);
        logger.setSpeedRange(0.3f, 1.0f);
        logger.setSpeedModuleAndAngleRange(0.2f, 0.4f, 230, 310);
        logger.setRotationSpeedRange(0, 0);
        logger.setAcceleration(0.00013f, 90);
        logger.setFadeOut(750, new AccelerateInterpolator());
        logger.emit(v, 20, 2500);

        animating = true;

        // This controller's toString serves as the fragment tag for the progress dialog.
        progressDialog.show(activity.getSupportFragmentManager(), toString());

        // The previous code is sent alongside the new one so the request carries both the reaction
        // being replaced and its replacement.
        GalleryReact reactor = new GalleryReact(ownerId, mediaId, code, prevCode);
        reactor.setListener(new GalleryReact.GalleryReactCallback() {
            @Override
            public void onSuccess() {

                animating = false;

                progressDialog.finishProgress();

                // Reload the item and its meta into the reaction list adapter.
                ActionMeta am = MediaCache.getInstance().getGalleryInfo(mediaId);
                Poll item = MediaCache.getInstance().getItem(ownerId, mediaId);
                // The adapter is looked up again and cast to ReactionPickerAdapter, so
                // setupReactionList must have run on this activity first.
                ReactionPickerAdapter adapter = (ReactionPickerAdapter) ((RecyclerView) activity.findViewById(R.id.reactList)).getAdapter();
                adapter.setData(item, am);

                // Signals other screens through ListenerHub that reaction data changed.
                ListenerHub.setRefreshRun();
            }

            @Override
            public void onError(String msg) {

                animating = false;

                progressDialog.finishProgress();
                UiUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
            }
        });
        reactor.send();
    }

    private View.OnClickListener createClickListener() {

        return  view -> {
            onReactionClick(view);
        };
    }

    protected void setupReactionList() {

        // Setup the available reaction items.
        FlexboxLayoutManager reactionLayoutManager = new FlexboxLayoutManager(activity);
        {
            reactionLayoutManager.setFlexDirection(FlexDirection.ROW);
            reactionLayoutManager.setFlexWrap(FlexWrap.WRAP);
            reactionLayoutManager.setAlignItems(AlignItems.CENTER);
        }

        ActionMeta am = MediaCache.getInstance().getGalleryInfo(mediaId);
        Poll item = MediaCache.getInstance().getItem(ownerId, mediaId);
        ReactionPickerAdapter reactionItemsAdapter = new ReactionPickerAdapter(createClickListener(), item, am);
        // Requires the activity's current layout to contain reactList, and the item and meta must
        // already be in MediaCache.
        RecyclerView reactList = (RecyclerView) activity.findViewById(R.id.reactList);
        reactList.setLayoutManager(reactionLayoutManager);
        reactList.setAdapter(reactionItemsAdapter);
    }
}
