/*
 * Loads the shop catalogue as a JSON array and builds one ShopItem per element from its id, price,
 * count and numeric type. The type number indexes AbilityType's constants, so the server's numbers
 * must follow the enum's declaration order. Any failure drops the whole list and reports the
 * generic error.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ShopItem;
import app.model.AbilityType;
/**
 * Loads the shop items with their prices and owned counts.
 */
public class ShopItemsRequest extends FormTask {
    public interface ShopItemsListener extends ErrorListener {
        void onShopItemsLoaded(ArrayList<ShopItem> items);
    }

    private ShopItemsListener listener;

    public ShopItemsRequest() {
        super("https://api.example/shop_getitems");
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<ShopItem> items = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                int type = o.getInt("type");
                // An index past the last constant falls back to Other, so with five constants a
                // type of 5 or 9 becomes Other. A negative type passes this check, throws on the
                // array access, and ends in the generic error.
                items.add(new ShopItem(o.getString("id"), o.getInt("price"), o.getInt("count"), type < AbilityType.values().length ? AbilityType.values()[type] : AbilityType.Other));
            }
            if (listener != null)
                listener.onShopItemsLoaded(items);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(ShopItemsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
