/*
 * Keeps an in-memory map of shop items sorted by code and mirrors each quantity change into
 * storage through BaseDao, CountDao or the item's own save. The shared instance from getInstance
 * starts with no map, so loadItems must run first: every item method uses the map it creates.
 * Items are dropped from both the map and storage once their quantity is zero or below. Two static
 * switches map an item code to a drawable and to an ability type, and each falls back to a default
 * for codes it does not list.
 */
package app.cache;

import data.BaseDao;
import data.CountDao;
import app.data.ShopItem;
import app.model.AbilityType;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ShopInventory {

    /**
     * Keyed by item code. TreeMap keeps getItems in ascending code order. The map is null until
     * loadItems assigns it.
     */
    private TreeMap<String, ShopItem> items;
    public boolean ready;
    public boolean active;

    private static ShopInventory instance;

    /**
     * Unknown codes fall back to ic_shop_na. A null code throws NullPointerException, because a
     * switch on a String calls hashCode.
     */
    public static int drawableForCode(String type) {
        switch (type) {
            case "0001":
                return R.drawable.ic_shop_0001;
            case "0010":
                return R.drawable.ic_shop_0010;
            case "0020":
                return R.drawable.ic_shop_0020;
            case "0030":
                return R.drawable.ic_shop_0030;
            case "0040":
                return R.drawable.ic_shop_0040;
            case "0050":
                return R.drawable.ic_shop_0050;
            case "0051":
                return R.drawable.ic_shop_0051;
            case "0052":
                return R.drawable.ic_shop_0052;
            case "0053":
                return R.drawable.ic_shop_0053;
            case "0054":
                return R.drawable.ic_shop_0054;
            case "0058":
                return R.drawable.ic_shop_0058;
            case "0059":
                return R.drawable.ic_shop_0059;
            case "0060":
                return R.drawable.ic_shop_0060;
            case "0061":
                return R.drawable.ic_shop_0061;
            case "0062":
                return R.drawable.ic_shop_0062;
            case "0070":
                return R.drawable.ic_shop_0070;
            // Some pairs of codes share one drawable.
            case "0100":
            case "0101":
                return R.drawable.notification_discover;
            case "0200":
            case "0201":
                return R.drawable.notification_question;
            case "0300":
            case "0301":
                return R.drawable.notification_pulse;
            case "0400":
                return R.drawable.notification_ponder;
            case "1000":
                return R.drawable.ic_shop_1000;
            default:
                return R.drawable.ic_shop_na;
        }
    }

    /**
     * Unlisted codes default to StickerGift, the same result as the listed sticker codes. Only the
     * codes from 0100 upward change the outcome.
     */
    public static AbilityType abilityForCode(String type) {
        switch (type) {
            case "0001":
            case "0010":
            case "0020":
            case "0030":
            case "0040":
            case "0050":
            case "0051":
            case "0052":
            case "0053":
            case "0054":
            case "0058":
            case "0059":
            case "0060":
            case "0061":
            case "0062":
            case "0070":
                return AbilityType.StickerGift;
            case "0100":
            case "0101":
                return AbilityType.MixerAbility;
            case "0200":
            case "0201":
                return AbilityType.QuestionAbility;
            case "0300":
            case "0301":
                return AbilityType.PulseAbility;
            case "0400":
                return AbilityType.PonderAbility;
            case "1000":
                return AbilityType.PaidProduct;
            default:
                return AbilityType.StickerGift;
        }
    }

    /**
     * synchronized, so two first calls racing cannot create two instances. The new instance has a
     * null map until loadItems is called on it.
     */
    public static synchronized ShopInventory getInstance() {
        if (instance == null) {
            instance = new ShopInventory();
            instance.ready = false;
            instance.active = false;
        }
        return instance;
    }

    /** Stores a known item while its quantity is positive, otherwise removes it; a new item
     * is only stored and activated if its quantity is positive. */
    public void putItem(ShopItem item) {
        if (items.containsKey(item.code)) {
            // For example, a known item passed with quantity 0 is removed from the map and deleted
            // by id, not updated.
            if (item.quantity <= 0) {
                // remove from use
                items.remove(item.code);
                CountDao.deleteById(item.code);
            } else {
                items.put(item.code, item);
                BaseDao.update(item);
            }
        } else {
            // A new item with quantity zero or less is neither stored nor saved, so it leaves no
            // trace.
            if (item.quantity > 0) {
                items.put(item.code, item);
                item.save();
            }
        }
    }

    public void consumeItem(String code, int quantity) {
        if (items.containsKey(code)) {
            ShopItem item = items.get(code);
            // Subtracts in place on the stored object, then persists only the count. For example,
            // stored 3 and consume 5 gives -2, which removes the item. Codes not in the map are
            // ignored.
            item.quantity -= quantity;
            if (item.quantity <= 0) {
                items.remove(code);
                CountDao.deleteById(code);
            } else {
                CountDao.updateCount(code, item.quantity);
            }
        }
    }

    public int getItemCount(String code) {
        // Returns 0 for codes not in the map.
        if (items.containsKey(code)) {
            ShopItem item = items.get(code);
            return item.quantity;
        }
        return 0;
    }

    public ArrayList<ShopItem> getItems() {
        // The list is a new copy, so changing it leaves the map alone, but the ShopItem objects in
        // it are the same ones the map holds.
        return new ArrayList<>(items.values());
    }

    public void addItem(ShopItem item, int quantity) {
        // For a known code, the stored object is incremented and only its count is persisted; the
        // passed item is not stored. For example, stored 2 plus 3 gives 5.
        if (items.containsKey(item.code)) {
            ShopItem stored = items.get(item.code);
            stored.quantity += quantity;
            CountDao.updateCount(item.code, stored.quantity);
        } else {
            // For a new code, the argument overwrites the item's own quantity before putItem
            // decides. A quantity of zero or less therefore stores nothing.
            item.quantity = quantity;
            putItem(item);
        }
    }

    public void loadItems(List<ShopItem> list) {
        // Replaces the whole map, dropping entries added earlier. Items with quantity zero or less
        // are deleted from storage instead of being loaded.
        items = new TreeMap<>();
        for (ShopItem item: list) {
            if (item.quantity > 0) {
                items.put(item.code, item);
            } else {
                CountDao.deleteById(item.code);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Also writes the pulse default likes preference: 2 when active, 0 otherwise.
        UserPrefs.getInstance().cache.setPulseDefaultLikes(this.active ? 2 : 0);
    }

    public void setItemLevel(String code, int level) {
        if (items.containsKey(code)) {
            ShopItem item = items.get(code);
            // Changes amount, not quantity, and writes to storage only when the value actually
            // changes. Unknown codes are ignored.
            if (item.amount != level) {
                item.amount = level;
                BaseDao.update(item);
            }
        }
    }
}
