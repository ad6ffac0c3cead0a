// Replacement for AppIntro's AppIntroFragment (com.github.appintro), which no registry here
// serves, for this build: one tour slide with a title, an image and a description.
package com.github.appintro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment createInstance(CharSequence title, CharSequence description,
            int imageDrawable, int backgroundColorRes, int titleColorRes, int descriptionColorRes,
            int titleTypefaceFontRes, int descriptionTypefaceFontRes, int backgroundDrawable) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putIntArray("res", new int[]{imageDrawable, backgroundColorRes, titleColorRes,
                descriptionColorRes, titleTypefaceFontRes, descriptionTypefaceFontRes, backgroundDrawable});
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] res = args.getIntArray("res");
        // This stub builds the slide in code with fixed text sizes and padding, where the library
        // inflates its own slide layout.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        if (res[6] != 0) root.setBackgroundResource(res[6]);
        else if (res[1] != 0) root.setBackgroundColor(ContextCompat.getColor(getContext(), res[1]));

        root.addView(text(args.getCharSequence("title"), 24, res[2], res[4]));
        if (res[0] != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(res[0]);
            root.addView(image);
        }
        root.addView(text(args.getCharSequence("description"), 16, res[3], res[5]));
        return root;
    }

    private TextView text(CharSequence value, int sizeSp, int colorRes, int fontRes) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (colorRes != 0) view.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        if (fontRes != 0) view.setTypeface(ResourcesCompat.getFont(getContext(), fontRes));
        return view;
    }
}
