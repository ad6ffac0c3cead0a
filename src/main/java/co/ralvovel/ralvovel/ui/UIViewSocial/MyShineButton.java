package co.ralvovel.ralvovel.ui.UIViewSocial;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

/**
 * Like/save toggle of the social rows. A tap flips the checked state before the click listener
 * runs; toggle() flips it from code, e.g. when the count next to it is tapped. Checked it shows
 * the fill colour, unchecked grey.
 */
public class MyShineButton extends AppCompatCheckBox {
    private int fillColor = Color.parseColor("#E91E63");

    public MyShineButton(Context context) {
        super(context);
        setBtnFillColor(fillColor);
    }

    public MyShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBtnFillColor(fillColor);
    }

    public void setShapeResource(int resId) {
        setButtonDrawable(resId);
    }

    public void setBtnFillColor(int color) {
        fillColor = color;
        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}}, new int[]{color, Color.GRAY}));
    }

    public int getColor() {
        return fillColor;
    }

    /** A short pop of the button, played when a like is given from the text button. */
    public void animateShine() {
        animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(150));
    }
}
