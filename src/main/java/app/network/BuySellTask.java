/*
 * Buys or sells a quantity of one shop item through the server and applies the result locally.
 * send() first records paid products in the persisted queue in UserPrefs, then posts the request.
 * onResponse updates inventory or limits by item type and code, clears that queue entry for paid
 * purchases, and stores the point total the server returns. flushPending in BaseRequestTask feeds
 * queued entries back through replayPending, which rebuilds a task and sends it again.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.ShopInventory;
import app.model.AbilityType;
import app.model.LogTag;
import app.data.ShopItem;
import app.settings.UserPrefs;
import app.core.AppContext;

public class BuySellTask extends BaseRequestTask<String> {
    public interface BuySellListener extends BaseRequestTask.ErrorListener {
        void onSuccess();
    }

    /**
     * Set in send() and read in onResponse to find this item's queue entry, so send() must run
     * before any response is handled.
     */
    private String pendingKey;
    private ShopItem product;
    private int count;
    private boolean isSelling;
    private BuySellListener listener;

    public BuySellTask(ShopItem product, int count, boolean isSelling) {
        this.product = product;
        this.count = count;
        this.isSelling = isSelling;
    }

    /**
     * Rebuilds a task from one queued payload holding "id", "count" and "isSelling", where "1"
     * means selling. It sends the task with a null listener, so the outcome reaches no callback.
     * Any parse or send exception is logged and swallowed.
     */
    public static void replayPending(String rawJsonPayload) {
        try {
            JSONObject payload = new JSONObject(rawJsonPayload);
            boolean isSelling = payload.getString("isSelling").equals("1");
            ShopItem product = new ShopItem(payload.getString("id"), -1, payload.getInt("count"), AbilityType.PaidProduct);
            BuySellTask task = new BuySellTask(product, payload.getInt("count"), isSelling);

            task.setListener(null);
            task.send();
        }
        catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "JSON parsing failed");
        }
    }

    @Override
    public void send() {
        // One key per product code: code "1000" gives "shop_buysell1000", so repeated trades of
        // the same code share one entry.
        pendingKey = "shop_buysell" + product.code;

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/shop_buysell", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("id", product.code);
                params.put("count", String.valueOf(count));
                params.put("isSelling", isSelling ? "1" : "0");
                return params;
            }
        };

        // Only paid products with a positive amount are queued. The entry is written before the
        // request is queued, so it persists if no success reply ever arrives.
        if (product.type == AbilityType.PaidProduct && product.amount > 0) {
            try {
                JSONObject dict = UserPrefs.getInstance().getQueuedRESTDict();

                //Increase or create payload
                if (dict.has(pendingKey)) {
                    // When an entry already exists, counts add up: a stored 2 plus a new 3 becomes
                    // 5. The stored id and isSelling stay as first written.
                    JSONObject payload = dict.getJSONObject(pendingKey);
                    payload.put("count", payload.getInt("count") + count);
                }
                else {
                    JSONObject newPayload = new JSONObject();
                    newPayload.put("id", product.code);
                    newPayload.put("count", count);
                    newPayload.put("isSelling", isSelling ? "1" : "0");
                    dict.put(pendingKey, newPayload);
                }

                UserPrefs.getInstance().setQueuedRESTDict(dict);
            }
            catch (Exception ex) {
                ErrorLogger.log(LogTag.Other, "JSON parsing failed");
            }
        }

        // No retries, so there is a single 9-second attempt. Queued paid products are sent again
        // only through replayPending.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        // Selling only removes stock; every buying branch below depends on the item type and then
        // on its code.
        if (isSelling)
            ShopInventory.getInstance().consumeItem(product.code, count);
        else {
            if (product.type == AbilityType.StickerGift)
                ShopInventory.getInstance().addItem(product, count);
            else if (product.type == AbilityType.QuestionAbility) {
                if (product.code.equals("0200")) {
                    // Appending one entry raises the size of the sent-questions list that
                    // BaseRequestTask compares with 4. The value is Integer.MIN_VALUE plus the old
                    // size, so a size of 3 gives "-2147483645".
                    ArrayList<String> sents = UserPrefs.getInstance().getSentQuestions();
                    sents.add(String.valueOf(Integer.MIN_VALUE + sents.size()));
                    UserPrefs.getInstance().setSentQuestions(sents);
                }
                else if (product.code.equals("0201"))
                    ShopInventory.getInstance().ready = true;
            }
            else if (product.type == AbilityType.PulseAbility) {
                if (product.code.equals("0300"))
                    UserPrefs.getInstance().setPulseLimit(UserPrefs.getInstance().getPulseLimit() + 1);
                else if (product.code.equals("0301"))
                    ShopInventory.getInstance().setActive(true);
            }
            else if (product.type == AbilityType.PonderAbility) {
                if (product.code.equals("0400"))
                    UserPrefs.getInstance().setPonderLimit(UserPrefs.getInstance().getPonderLimit() + 1);
            }
            else if (product.type == AbilityType.PaidProduct) {
                if (product.code.equals("1000")) {
                }

                //Clear queued payload after successful receipt
                JSONObject dict = UserPrefs.getInstance().getQueuedRESTDict();
                // Reached only for successful paid purchases. It removes the entry send() queued,
                // so flushPending will not replay it.
                dict.remove(pendingKey);
                UserPrefs.getInstance().setQueuedRESTDict(dict);
            }
        }

        try {
            // The body is read as the new point total, so "150" sets point to 150. A non-numeric
            // body is only logged, and onSuccess still fires.
            int newPoints = Integer.parseInt(response);

            ContactCache.getInstance().getCurrentContact().point = newPoints;
            ContactCache.getInstance().updateContact(ContactCache.getInstance().getCurrentContact(), false);
        }
        catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "Failed to increase points");
        }

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(BuySellListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
