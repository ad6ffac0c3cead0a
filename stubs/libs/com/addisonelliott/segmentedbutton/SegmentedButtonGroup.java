// Replacement for SegmentedButton's SegmentedButtonGroup (com.addisonelliott.segmentedbutton), for this build.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of segments (its child views), one of them selected; a tap on a segment selects it. */
public class SegmentedButtonGroup extends LinearLayout {
    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position;
    private OnPositionChangedListener listener;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(v -> setPosition(indexOfChild(v), true));
        child.setSelected(indexOfChild(child) == position);
    }

    public int getPosition() {
        return position;
    }

    /**
     * The animate flag is ignored in this stub: selection changes at once, whereas the library
     * slides its selector across when it is true.
     */
    public void setPosition(int position, boolean animate) {
        // -1 selects no segment.
        if (position < -1 || position >= getChildCount())
            return;
        boolean changed = position != this.position;
        this.position = position;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == position);
        if (changed && listener != null)
            listener.onPositionChanged(position);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }
}
