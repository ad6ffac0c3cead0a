package co.ralvovel.ralvovel.ui.questions.answer;

import android.content.Context;

import com.google.android.flexbox.FlexboxLayoutManager;

/**
 * Flexbox layout manager whose settings are fixed once in the constructor. G and H always return
 * false.
 */
public class AnswerActivityLayout extends FlexboxLayoutManager {

    public AnswerActivityLayout(Context context) {
        super(context);
        a3(2);
        b3(1);
        Z2(2);
        c3(2);
    }

    @Override
    public boolean G() {
        return false;
    }

    @Override
    public boolean H() {
        return false;
    }
}
