/*
 * Feeds a RecyclerView with six fixed topic categories and tracks one selected index. The index
 * starts at 0, so General is chosen until a row is tapped. Each bind draws the category icon, and
 * only the selected row gets a border background and the check icon. Tapping a row records its
 * position and refreshes every row, so the previous selection loses its marks. getSelectedItem
 * reads the current choice back.
 */
package app.answer2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.data.CategoryEntry;
import app.model.TopicCategory;

import java.util.ArrayList;

/**
 * The Ask tab's category row: one category is selected at a time (General at first), marked with
 * a border and a check.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView itemImage;
        private final ImageView checkIcon;

        private CategoryViewHolder(View v) {
            super(v);
            itemImage = v.findViewById(R.id.itemImage);
            checkIcon = v.findViewById(R.id.itemCheck);
        }
    }

    private final Activity activity;
    private final ArrayList<CategoryEntry> categories = new ArrayList<>();
    private int selected;

    public CategoryAdapter(Activity activity) {
        this.activity = activity;
        categories.add(new CategoryEntry(TopicCategory.General.toString(), TopicCategory.General));
        categories.add(new CategoryEntry(TopicCategory.Food.toString(), TopicCategory.Food));
        // This entry's label is written out rather than taken from the enum constant's name.
        categories.add(new CategoryEntry("Movie/TV", TopicCategory.MovieTV));
        categories.add(new CategoryEntry(TopicCategory.Romance.toString(), TopicCategory.Romance));
        categories.add(new CategoryEntry(TopicCategory.Games.toString(), TopicCategory.Games));
        categories.add(new CategoryEntry(TopicCategory.Lifestyle.toString(), TopicCategory.Lifestyle));
    }

    public CategoryEntry getSelectedItem() {
        return categories.get(selected);
    }

    /**
     * Returns the category count, six, so a grid given this as its span count lays every category
     * on one row.
     */
    public int getSpanCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(activity.getLayoutInflater().inflate(R.layout.item_question_answer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder catHolder = (CategoryViewHolder) holder;
        boolean isSelected = position == selected;
        catHolder.itemImage.setImageResource(ChatText.categoryIcon(categories.get(position).category));
        // Resource id 0 removes the background, which clears the border when a recycled view had
        // been the selected row.
        catHolder.itemImage.setBackgroundResource(isSelected ? R.drawable.bg_img_border : 0);
        catHolder.checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // The position captured at bind time stays valid because the category list never changes
        // after construction.
        catHolder.itemView.setOnClickListener(v -> select(position));
    }

    private void select(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
