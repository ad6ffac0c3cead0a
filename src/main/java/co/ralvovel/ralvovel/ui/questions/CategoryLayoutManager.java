package co.ralvovel.ralvovel.ui.questions;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.cache.MediaCache2;
import app.cache.UiUtils;

/**
 * Center questionnaire categories in question browser, when it fits on screen
 */
public class CategoryLayoutManager extends LinearLayoutManager {

    private int leadingOffset;

    private boolean fitsOnScreen;

    public CategoryLayoutManager(Activity activity, int numOfCategories) {
        super(activity, LinearLayoutManager.HORIZONTAL, false);

        // Figure out if it fits on screen, and how much to offset
        long screenWidth = UiUtils.getScreenWidth(activity);
        // The width is cast to long before multiplying, and each category takes 75dp. Example: 4
        // categories at 150px each gives 600px, so on a 1080px screen the offset is (1080 - 600) /
        // 2 = 240.
        long listWidth = (long) MediaCache2.dpToPx(activity.getResources(), 75) * numOfCategories;
        if (listWidth < screenWidth) {
            leadingOffset = (int) (screenWidth - listWidth) / 2;
            fitsOnScreen = true;
        }
        else {
            // When the list does not fit, getPaddingLeft() uses the RecyclerView's own padding.
            leadingOffset = super.getPaddingLeft();
        }
    }

    /**
     * Returns the offset computed in the constructor, or the inherited padding when it does not fit.
     */
    @Override
    public int getPaddingLeft() {
        if (!fitsOnScreen) {
            return super.getPaddingLeft();
        }
        return leadingOffset;
    }

    /** The leading offset, where the first category starts. */
    public int getSpanWidth() {
        return leadingOffset;
    }
}
