/*
 * Lays out the answer list with flexbox settings given as numeric constants, and turns off
 * scrolling on both axes so the list never scrolls and shows only what fits.
 */
package co.ralvovel.ralvovel.ui.questions.answer;

import android.content.Context;

import com.google.android.flexbox.FlexboxLayoutManager;

public class AnswerActivityLayout extends FlexboxLayoutManager {

    public AnswerActivityLayout(Context context) {
        super(context);
        setFlexDirection(2);
        setFlexWrap(1);
        setAlignItems(2);
        setJustifyContent(2);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
