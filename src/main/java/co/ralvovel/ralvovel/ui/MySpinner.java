/*
 * Spinner that reports a selection even when the same position is chosen again, by keeping its own
 * listener and calling it from setSelection.
 */
package co.ralvovel.ralvovel.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class MySpinner extends AppCompatSpinner {
    private OnItemSelectedListener itemSelectedListener;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // When the requested position is now selected, the listener runs with a null parent and
        // view. For example, setSelection(2) calls onItemSelected(null, null, 2, 0).
        if(position == getSelectedItemPosition()){
            itemSelectedListener.onItemSelected(null,null,position,0);
        }
    }
}
