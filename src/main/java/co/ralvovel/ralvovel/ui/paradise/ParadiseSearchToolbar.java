/*
 * Drives a search bar whose views live in a parent layout. initialize must be called first: it
 * binds the text field and two buttons and stores the listener, and the other methods all use
 * those fields. The search/cancel button doubles as a clear button, and updateSearchButton records
 * its mode in the tag (0 for search, 1 for clear). applySearch stores the filter pair in public
 * fields, sets the text, refreshes the button and reports the search to the listener.
 */
package co.ralvovel.ralvovel.ui.paradise;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import co.ralvovel.ralvovel.R;

public class ParadiseSearchToolbar extends Toolbar {
    private EditText searchText;
    private ImageButton filterButton;
    private ImageButton searchOrCancelButton;
    private SearchListener listener;

    /**
     * Hold the current filter. Both become null when the search is cleared.
     */
    public String filterTag, filterValue;

    public ParadiseSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Search Bar
    ///////////////////////////////////////////////////////////////////////////
    private void onSearchTextClicked(View v) {
        listener.onSearchClicked();
    }

    private void onSearchOrCancelClicked(View v) {
        // The tag is 1 only while the field has text. In that case the search is cleared: null
        // filter, empty text, internal set to false. The listener still gets onSearch. Any other
        // tag opens the search instead.
        if (v.getTag() != null && ((int)v.getTag()) == 1) {
            applySearch(null,null,"",false);
        }
        else {
            listener.onSearchClicked();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface Callbacks
    ///////////////////////////////////////////////////////////////////////////
    public interface SearchListener {
        void onSearch(String filterTag, String filterValue, boolean internal);
        void onSearchClicked();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    public void initialize(View parent, SearchListener listener) {
        this.listener = listener;

        searchText = parent.findViewById(R.id.searchTxt);
        filterButton = parent.findViewById(R.id.searchfilter);
        searchOrCancelButton = parent.findViewById(R.id.searchorcancel);

        searchText.setOnClickListener(this::onSearchTextClicked);
        searchOrCancelButton.setOnClickListener(this::onSearchOrCancelClicked);
        // Sets the button's icon and tag to match whatever text the field already holds.
        updateSearchButton();
    }

    /**
     * internal must be non-null, because it is unboxed into the listener's boolean parameter.
     */
    public void applySearch(String f, String v, String t, Boolean internal) {
        filterTag = f;
        filterValue = v;
        searchText.setText(t);

        updateSearchButton();
        listener.onSearch(filterTag, filterValue, internal);
    }

    public void updateSearchButton() {
        // Empty text shows the search icon with tag 0. Text such as "abc" shows the delete icon
        // with tag 1, so the next tap clears the search.
        if (searchText.getText().toString().length() == 0) {
            searchOrCancelButton.setImageResource(R.drawable.menu_search);
            searchOrCancelButton.setTag(0);
        }
        else {
            searchOrCancelButton.setImageResource(R.drawable.ic_discover_delete);
            searchOrCancelButton.setTag(1);
        }
    }

    /**
     * The filter button has no click handler until this is called.
     */
    public void setOnFilterClicked(View.OnClickListener listener) {
        filterButton.setOnClickListener(listener);
    }

}
