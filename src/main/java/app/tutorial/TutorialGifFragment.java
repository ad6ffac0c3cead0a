/*
 * Shows one tutorial page: an animated GIF loaded with Glide, plus a fixed title and description
 * on a tutorial background.
 */
package app.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ralvovel.ralvovel.R;

import com.bumptech.glide.Glide;

public class TutorialGifFragment extends Fragment {

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_tutorial_gif, container, false);
   }

   @Override
   public void onViewCreated (View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // The drawable is looked up by name at runtime. getIdentifier returns 0 when no drawable of
      // that name exists.
      int resource = getResources().getIdentifier("tutorial_gif", "drawable", getContext().getPackageName());
      ImageView imageView = view.findViewById(R.id.image);
      // asGif makes Glide decode the resource as an animated GIF rather than a still image.
      Glide.with(this).asGif().load(resource).into(imageView);

      ((TextView)view.findViewById(R.id.title)).setText("GIF Support");
      ((TextView)view.findViewById(R.id.description)).setText("Get creative with some fun animations");

      view.setBackgroundResource(R.drawable.bg_tutorial_premium);
   }
}
