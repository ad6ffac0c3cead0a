/*
 * Lists shop items in a centred, wrapping flexbox grid. A toolbar segment switches between buying,
 * where All/Gifts/Ability buttons filter the list, and selling owned gifts. Gift and paid items
 * come from a server request and are kept across activity re-creation through saved state; ability
 * items are a fixed local list. The selected category button is the filter that refreshList reads
 * to rebuild visibleItems and install a new ShopItemAdapter. Finished transactions return through
 * onConfirmed, which refreshes the points label and rebinds the rows.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.ShopInventory;
import app.cache.UiUtils;
import app.data.ShopItem;
import app.model.AbilityType;
import app.network.ShopItemsRequest;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;

@SuppressWarnings({"RedundantIfStatement", "ConstantConditions"})
public class ShopActivity extends RalvoVelBaseActivity implements ShopConfirmDialog.ConfirmListener {

	// The three category buttons act as a single-choice group through their selected state, which
	// refreshList reads.
	private Button allButton;
	private Button giftsButton;
	private Button abilityButton;

	// Filled by ShopItemsRequest or restored from saved state. An empty gift or paid list makes
	// loadItems fetch again.
	ArrayList<ShopItem> giftItems;
	ArrayList<ShopItem> paidItems;
	ArrayList<ShopItem> abilityItems;
	// The same list instance is cleared and refilled by refreshList.
	ArrayList<ShopItem> visibleItems;
	private RecyclerView recyclerView;

	// A click on the button that is already selected returns early, so nothing is reloaded.
	// Otherwise selection moves to the clicked button before the list is rebuilt.
	private void onCategoryClick(View v) {
		if (v.isSelected())
			return;

		allButton.setSelected(false);
		giftsButton.setSelected(false);
		abilityButton.setSelected(false);
		v.setSelected(true);

		loadItems();
	}

	private ArrayList<ShopItem> createAbilityItems() {
		// Built locally in onCreate each time, not fetched from the server and not saved in
		// instance state.
		ArrayList<ShopItem> abilityItems = new ArrayList<>();
		abilityItems.add(new ShopItem("0200", 1000, 1, AbilityType.QuestionAbility));
		abilityItems.add(new ShopItem("0201", 2500, 1, AbilityType.QuestionAbility));
		abilityItems.add(new ShopItem("0300", 1000, 1, AbilityType.PulseAbility));
		abilityItems.add(new ShopItem("0301", 2500, 1, AbilityType.PulseAbility));
		abilityItems.add(new ShopItem("0100", 100, 1, AbilityType.MixerAbility));
		abilityItems.add(new ShopItem("0101", 250, 1, AbilityType.MixerAbility));
		return abilityItems;
	}

	// notifyDataSetChanged rebinds every row, so buy buttons are enabled or disabled again against
	// the new point balance.
	private void onTransactionComplete() {
		updatePoints();
		ListenerHub.resetRun();
		recyclerView.getAdapter().notifyDataSetChanged();
		UiUtils.showToast(getApplicationContext(), "Transaction Complete", Toast.LENGTH_SHORT);
	}

	private void onNavigationClick(View v) {
		finish();
	}

	public enum Category {
		All,
		Gifts,
		Ability
	}

	// Index 0 is the buy list with its category filter and index 1 is the sell list, which has no
	// filter; other indices are ignored.
	private void onSegmentChanged(int index) {
		switch (index) {
			case 0:
				loadItems();
				findViewById(R.id.shopFilter).setVisibility(View.VISIBLE);
				break;
			case 1:
				showGifts();
				findViewById(R.id.shopFilter).setVisibility(View.GONE);
				break;
		}
	}

	// Only the enum ordinal is passed, and onCreate maps it back with values(), so reordering
	// Category would change what existing intents open.
	public static Intent createIntent(Context context, Category category) {
		Intent intent = new Intent(context, ShopActivity.class);
		intent.putExtra("shopCategory", category.ordinal());

		return intent;
	}

	private void loadItems() {
		// Fetches when either cached list is empty. If the server returns gifts but no paid
		// products, paidItems stays empty, and each later loadItems call fetches again.
		if (giftItems.size() == 0 || paidItems.size() == 0) {
			progressDialog.show(getSupportFragmentManager(), toString());

			ShopItemsRequest request = new ShopItemsRequest();
			request.setListener(new ShopItemsRequest.ShopItemsListener() {

				@Override
				public void onError(String error) {
					progressDialog.finishProgress();
					UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
				}

				@Override
				public void onShopItemsLoaded(ArrayList<ShopItem> items) {
					// The lists are cleared before refilling so a second response does not add
					// duplicates. Items of any type other than StickerGift or PaidProduct are
					// dropped.
					giftItems.clear();
					paidItems.clear();

					for (ShopItem item : items) {
						if (item.type == AbilityType.StickerGift) {
							giftItems.add(item);
						} else
						if (item.type == AbilityType.PaidProduct) {
							paidItems.add(item);
						}
					}

					progressDialog.finishProgress();
					refreshList();
				}
			});
			request.send();
		}
		else {
			// Both lists are already filled, so the cached items are shown without a request.
			refreshList();
		}
	}

	// Must run before loadItems, because refreshList decides what to show from the selected
	// button. An unknown category leaves all three unselected.
	private void setupCategoryButtons(Category category) {
		allButton = findViewById(R.id.shopAll);
		giftsButton = findViewById(R.id.shopGifts);
		abilityButton = findViewById(R.id.shopAbility);
		allButton.setOnClickListener(this::onCategoryClick);
		giftsButton.setOnClickListener(this::onCategoryClick);
		abilityButton.setOnClickListener(this::onCategoryClick);

		updatePoints();
		if (category == Category.All) {
			allButton.setSelected(true);
		}
		else if (category == Category.Gifts) {
			giftsButton.setSelected(true);
		}
		else if (category == Category.Ability) {
			abilityButton.setSelected(true);
		}
	}

	// With no button selected the list ends up empty. All shows gifts first, then abilities, then
	// paid products. A fresh adapter is set each time.
	private void refreshList() {
		visibleItems.clear();
		if (allButton.isSelected()) {
			visibleItems.addAll(giftItems);
			visibleItems.addAll(abilityItems);
			visibleItems.addAll(paidItems);
		}
		else if (giftsButton.isSelected()) {
			visibleItems.addAll(giftItems);
		}
		else if (abilityButton.isSelected()) {
			visibleItems.addAll(abilityItems);
		}
		recyclerView.setAdapter(new ShopItemAdapter(this, visibleItems));
	}

	// Replaces the buy list with the items owned in ShopInventory; the toast tells the user when
	// that list is empty.
	private void showGifts() {
		// Show the owned gifts that can be sold back
		ArrayList<ShopItem> items = ShopInventory.getInstance().getItems();
		recyclerView.setAdapter(new ShopAdapter(this, items));
		if (items.size() == 0) {
			UiUtils.showToast(getApplicationContext(), "No Gifts to Sell", Toast.LENGTH_SHORT);
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar's navigation icon closes the activity.
		toolbar.setNavigationOnClickListener(this::onNavigationClick);

		SegmentedButtonGroup segBuySell = toolbar.findViewById(R.id.segBuySell);
		segBuySell.setOnPositionChangedListener(this::onSegmentChanged);

		toolbar.inflateMenu(R.menu.menu_info);
		// Menu clicks are routed to onOptionsItemSelected so that toolbar items and action-bar
		// items share one handler.
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}

	public void updatePoints() {
		TextView txtPoints = findViewById(R.id.shopPoints);
		// Reads the cached current contact's point balance, so it shows whatever value that cache
		// held at the time of the call.
		txtPoints.setText("Points: " + ContactCache.getInstance().getCurrentContact().point);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		// Restored lists skip the network fetch in loadItems if both are non-empty.
		if (savedInstanceState != null) {
			giftItems = savedInstanceState.getParcelableArrayList("giftItems");
			paidItems = savedInstanceState.getParcelableArrayList("paidItems");
		}
		else {
			giftItems = new ArrayList<>();
			paidItems = new ArrayList<>();
		}

		// The extra defaults to 0, which is All. A stored ordinal outside the enum's range would
		// throw.
		Category startupCategory = Category.values()[getIntent().getIntExtra("shopCategory", 0)];
		visibleItems = new ArrayList<>();
		abilityItems = createAbilityItems();

		recyclerView = findViewById(R.id.shopList);
		FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
		layoutManager.setFlexDirection(FlexDirection.ROW);
		layoutManager.setFlexWrap(FlexWrap.WRAP);
		layoutManager.setJustifyContent(JustifyContent.CENTER);
		recyclerView.setLayoutManager(layoutManager);
		// A base adapter over the still-empty visibleItems fills the slot until refreshList
		// installs a ShopItemAdapter.
		recyclerView.setAdapter(new BaseShopAdapter(this, visibleItems));

		// The toolbar and category selection must be in place before loadItems, whose result path
		// reads the selected button.
		setupToolbar();
		setupCategoryButtons(startupCategory);

		loadItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_info) {
			UiUtils.showInfoDialog(this, "About Shop", "Gifts: When you receive a Gift, the item will be added to your inventory. You can either re-gift the item to others, or sell it back to the shop.\n\n" +
					"Ability: Increase your account's ability to do certain actions on RalvoVel. Abilities are permanent unless you abuse your power. ~'With great power comes great responsibility'");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the fetched lists are saved; abilityItems and visibleItems are rebuilt in onCreate.
		outState.putParcelableArrayList("giftItems", giftItems);
		outState.putParcelableArrayList("paidItems", paidItems);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfirmed() {
		// Posting to the UI thread lets view updates run there whichever thread calls onConfirmed.
		runOnUiThread(this::onTransactionComplete);
	}
}
