// Replacement for the SegmentedButton library (not served by any registry), written for this build: only the members the app calls.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** One segment of a SegmentedButtonGroup: a centred text. */
public class SegmentedButton extends TextView {
    public SegmentedButton(Context context) { this(context, null); }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}
