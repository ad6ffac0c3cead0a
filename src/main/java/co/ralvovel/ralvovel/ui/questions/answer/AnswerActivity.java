/*
 * Shows the answer screen: a question list over a randomly chosen background, opened and closed by
 * a circular reveal centred on a point passed in the launching intent. onCreate stores that point,
 * plays the reveal after the first layout, and registers the activity with ListenerHub until
 * onDestroy clears it. Back presses and close() both run the shrinking animation. That animation
 * sets exiting so reset() stops offering the decline snackbar, and it finishes the activity only
 * when it ends.
 */
package co.ralvovel.ralvovel.ui.questions.answer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;

import com.google.android.material.snackbar.Snackbar;

import app.answer.QuestionAdapter;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import java.util.Random;

public class AnswerActivity extends RalvoVelBaseActivity implements ListenerHub.ResourceHandle {

    private View rootView;
    private int revealX;
    private int revealY;
    /**
     * Set when the hide animation starts; reset() checks it so no snackbar is offered while the
     * screen is closing.
     */
    private boolean exiting;

    private int randomBackground() {
        // Picks one of five themes; e.g. nextInt() = -7 gives abs 7, and 7 % 5 = 2 selects
        // theme_offerhelp2. Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be
        // negative, and the default branch then returns theme 0.
        int i = Math.abs(new Random().nextInt()) % 5;
        switch (i) {
            case 1: return R.drawable.theme_offerhelp1;
            case 2: return R.drawable.theme_offerhelp2;
            case 3: return R.drawable.theme_offerhelp3;
            case 4: return R.drawable.theme_offerhelp4;
            case 0:
            default:
                return R.drawable.theme_offerhelp0;
        }
    }

    private void openConversation(View v) {
        // Navigates only when the store holds a pending conversation, passing its pending key to
        // the conversation screen; otherwise the snackbar's UNDO does nothing.
        if (ConversationStore.getInstance().pendingConversation != null) {
            startActivity(ConvoViewWorldActivity.createIntent(this, ConversationStore.getInstance().takePendingKey()));
        }
    }

    public static Intent createIntent(Context context, int revealX, int revealY) {
        Intent intent = new Intent(context, AnswerActivity.class);
        intent.putExtra("revealX", revealX);
        intent.putExtra("revealY", revealY);
        return intent;
    }

    @Override
    public void reset() {
        if (!isFinishing() && !exiting) {
            Snackbar.make(rootView, "Question Declined", Snackbar.LENGTH_LONG).setAction("UNDO", this::openConversation).show();
        }
    }


    @Override
    public void close() {
        onBackPressed();
    }

    protected void playRevealAnimation(int x, int y) {

        // The radius is 1.1 times the longer side, e.g. 990 px for a 600 x 900 view; the view must
        // already be laid out, or both sizes are 0.
        float finalRadius = (float) (Math.max(rootView.getWidth(), rootView.getHeight()) * 1.1);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootView, x, y, 0, finalRadius);
        circularReveal.setDuration(400);
        circularReveal.setInterpolator(new AccelerateInterpolator());

        rootView.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    protected void playHideAnimation() {
        exiting = true;
        float finalRadius = (float) (Math.max(rootView.getWidth(), rootView.getHeight()) * 1.1);
        // Shrinks toward the stored launch point, which stays 0,0 when the intent carried no
        // extras.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootView, revealX, revealY, finalRadius, 0);
        circularReveal.setDuration(400);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing only after the circle closes keeps the animation on screen, and
                // passing 0,0 to overridePendingTransition drops the default exit transition.
                rootView.setVisibility(View.INVISIBLE);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        circularReveal.start();
    }

    @Override
    public void onBackPressed() {
        playHideAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_answer);
        rootView = findViewById(R.id.root_view);

        Intent intent = getIntent();
        if (intent.hasExtra("revealX") && intent.hasExtra("revealY")) {
            rootView.setVisibility(View.INVISIBLE);
            revealX = intent.getIntExtra("revealX", 0);
            revealY = intent.getIntExtra("revealY", 0);
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal needs the view's measured size, which is known only after layout, so
                // it waits for the first global layout and then removes the listener so the
                // animation plays once.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playRevealAnimation(revealX, revealY);
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        rootView.setBackgroundResource(randomBackground());

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new AnswerActivityLayout(this));
        recyclerView.setAdapter(new QuestionAdapter(this));

        // Registers this activity as ListenerHub's resource handle, whose reset() and close() this
        // class implements; onDestroy sets it back to null.
        ListenerHub.setResourceHandle(this);
        if (getSupportActionBar()!= null) {
            getSupportActionBar().hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        if (UiUtils.isGestureNavigation(this)) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.backgroundTint));
        }
    }

    @Override
    protected void onDestroy() {
        ListenerHub.setResourceHandle(null);
        super.onDestroy();
    }
}
