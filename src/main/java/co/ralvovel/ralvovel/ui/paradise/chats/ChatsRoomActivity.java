/*
 * Shows a chat-room screen whose rooms fill a wrapping, centered grid, starting from an empty
 * list. Its toolbar, not the action bar, carries the back arrow, a two-position buy/sell segmented
 * control and a menu whose create item opens the new-post screen. onCreate builds the grid first
 * and then calls setupToolbar, which routes toolbar menu clicks into onOptionsItemSelected.
 */
package co.ralvovel.ralvovel.ui.paradise.chats;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import chatlist.ChatListAdapter;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.tips.newpost.TipsNewPostActivity;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;

public class ChatsRoomActivity extends RalvoVelBaseActivity {


    private RecyclerView roomList;


    private void showBuyRooms(){

    }


    private void showSellRooms(){

    }


    /**
     * Uses the toolbar from the layout and hides the support action bar so only one bar is on
     * screen. Menu clicks go to onOptionsItemSelected, so toolbar items and the options menu share
     * one handler.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        SegmentedButtonGroup segBuySell = toolbar.findViewById(R.id.segBuySell);
        segBuySell.setOnPositionChangedListener(this::onSegmentChanged);

        toolbar.inflateMenu(R.menu.menu_paradise_chats);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void onNavigationClicked(View view) {
        finish();
    }

    /**
     * Position 0 selects buy rooms and 1 selects sell rooms; any other position is ignored.
     */
    private void onSegmentChanged(int position){
        switch(position){
            case 0:
                showBuyRooms();
                break;
            case 1:
                showSellRooms();
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paradise_chats);

        // Rows that wrap and center their items, so rooms flow as tiles instead of a single
        // column.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.CENTER);

        roomList = findViewById(R.id.roomList);
        roomList.setLayoutManager(layoutManager);

        // The adapter starts with an empty list, so nothing is shown until data is supplied.
        roomList.setAdapter(new ChatListAdapter(this, new ArrayList<>()));

        roomList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs after setContentView because it looks up views in the inflated layout.
        setupToolbar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_create) {
            // Opens the new-post screen with request code 51; this class does not override
            // onActivityResult.
            startActivityForResult(TipsNewPostActivity.newIntent(this), 51);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
