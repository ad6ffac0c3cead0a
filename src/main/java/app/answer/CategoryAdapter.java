/*
 * Shows six topic categories as selectable images. Their checked state lives in a static list
 * shared by every instance and filled once from the user's saved question types. Tapping an image
 * or its check icon flips that category's flag, redraws the list and enables the continue button
 * only while at least one category is checked. countChecked and checkedIndexes read the same
 * static list, so an adapter must have been built before they are called.
 */
package app.answer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.data.CategoryEntry;
import app.model.TopicCategory;
import app.settings.UserPrefs;
import app.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caches the category image and check icon of one row so binding needs no repeated view
     * lookups.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemImage;
        private ImageView checkIcon;

        private CategoryViewHolder(View v) {
            super(v);
            itemImage = v.findViewById(R.id.itemImage);
            checkIcon = v.findViewById(R.id.itemCheck);
        }
    }

    private Activity activity;
    private ArrayList<CategoryEntry> categories;
    /**
     * Static, so selections outlive any one adapter; index i matches position i in categories, so
     * loadChecked and the constructor must keep the same order.
     */
    private static List<Boolean> checked;
    private Button continueButton;

    public CategoryAdapter(Activity activity, Button continueButton) {
        this.activity = activity;
        // Loads only while null, so a later adapter keeps earlier taps instead of rereading the
        // settings.
        if (checked == null) loadChecked();
        this.continueButton = continueButton;

        categories = new ArrayList<CategoryEntry>();
        categories.add(new CategoryEntry(TopicCategory.General.toString(), TopicCategory.General));
        categories.add(new CategoryEntry(TopicCategory.Food.toString(), TopicCategory.Food));
        // The MovieTV entry uses the label "Movie/TV", the same string loadChecked looks for in
        // the saved types.
        categories.add(new CategoryEntry("Movie/TV", TopicCategory.MovieTV));
        categories.add(new CategoryEntry(TopicCategory.Romance.toString(), TopicCategory.Romance));
        categories.add(new CategoryEntry(TopicCategory.Games.toString(), TopicCategory.Games));
        categories.add(new CategoryEntry(TopicCategory.Lifestyle.toString(), TopicCategory.Lifestyle));

    }

    /**
     * Each flag is true when the saved question types contain that category's label, added in the
     * same order as the constructor's entries.
     */
    private void loadChecked() {

        UserSettings settings = UserPrefs.getInstance().cache;
        checked = new ArrayList<Boolean>();
        checked.add(settings.getReceiveQuestionTypes().contains(TopicCategory.General.toString()));
        checked.add(settings.getReceiveQuestionTypes().contains(TopicCategory.Food.toString()));
        checked.add(settings.getReceiveQuestionTypes().contains("Movie/TV"));
        checked.add(settings.getReceiveQuestionTypes().contains(TopicCategory.Romance.toString()));
        checked.add(settings.getReceiveQuestionTypes().contains(TopicCategory.Games.toString()));
        checked.add(settings.getReceiveQuestionTypes().contains(TopicCategory.Lifestyle.toString()));
    }

    /**
     * Iterates the static list, so it needs loadChecked to have run through a constructor first.
     */
    public static int countChecked() {
        int count = 0;
        for (boolean b: checked) count += b?1:0;
        return count;
    }

    /**
     * Joins the checked positions with commas and no spaces: flags true, false, true give "0,2".
     */
    public static String checkedIndexes() {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<checked.size(); i++) {
            if (checked.get(i)) {
                if (sb.length()==0) sb.append(i);
                else {
                    sb.append(",");
                    sb.append(i);
                }
            }
        }
        return sb.toString();
    }

    @Override public RecyclerView.ViewHolder
    onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.item_question_answer, parent, false);
        return new CategoryViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final CategoryViewHolder catHolder = (CategoryViewHolder) holder;
        final CategoryEntry item = categories.get(position);

        // Listeners are set on every bind so each one carries this row's current position.
        catHolder.itemView.setOnClickListener(v -> onImageClick(position, v));
        catHolder.checkIcon.setOnClickListener(v -> onCheckClick(position, v));

        boolean isChecked = checked.get(position);

        catHolder.itemImage.setImageResource(ChatText.categoryIcon(item.category));

        // A background of 0 clears the border for an unchecked row.
        catHolder.itemImage.setBackgroundResource(isChecked? R.drawable.bg_img_border : 0);
        catHolder.checkIcon.setVisibility(isChecked? View.VISIBLE : View.GONE);
    }

    private void onImageClick(int position, View v) {
        toggleCategory(position);
    }

    private void onCheckClick(int position, View v) {
        toggleCategory(position);
    }

    private void toggleCategory(int position) {
        flipChecked(position);
        // Recounts after every flip, so unchecking the last category disables the button again.
        continueButton.setEnabled(countChecked() != 0);

    }

    private void flipChecked(int position) {
        checked.set(position, !checked.get(position));
        // Redraws every row, not just the one that changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
