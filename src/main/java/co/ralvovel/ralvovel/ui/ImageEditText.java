package co.ralvovel.ralvovel.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Caption field of the compose screens; the screens use it as a plain EditText.
 */
public class ImageEditText extends AppCompatEditText {

    public ImageEditText(Context context) {
        super(context);
    }

    public ImageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
