/*
 * Sends a gift item into a conversation thread. Once the server accepts it, one unit is taken from
 * ShopInventory and a sticker-gift message from the current user is appended to the given
 * Conversation. Nothing changes locally before the response, so a failed request leaves inventory
 * and the conversation untouched.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ShopInventory;
import app.core.AppContext;
import app.data.ChatMessage;
import app.data.Conversation;
import app.model.MessageKind;
import app.model.Perspective;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class SendGiftTask extends BaseRequestTask<String> {
    public interface SendGiftListener extends ErrorListener { void onDone(); }
    private String threadId, toUsername, giftId;
    private SendGiftListener callback;
    private Conversation conversation;

    /**
     * Note the argument order: giftId comes before toUsername, unlike the field order.
     */
    public SendGiftTask(String threadId2, String giftId2, String toUsername2, Conversation conversation2) {
        super();
        this.threadId = threadId2;
        this.toUsername = toUsername2;
        this.giftId = giftId2;
        this.conversation = conversation2;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/convo_sendgift", this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("threadid", SendGiftTask.this.threadId);
                params.put("tousername", SendGiftTask.this.toUsername);
                params.put("giftid", SendGiftTask.this.giftId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return SendGiftTask.this.authHeaders();
            }
        };
        // 16 second timeout, one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0.0f));
        AppContext.getInstance().addRequest(request);
    }

    @Override
    public void onResponse(String response) {
        // Exactly one unit of the gift is consumed per successful send.
        ShopInventory.getInstance().consumeItem(this.giftId, 1);
        // The gift id doubles as the message content. The timestamp is the local clock at response
        // time.
        ChatMessage message = new ChatMessage(this.threadId, this.giftId, ChatText.nowMillis(), Perspective.Self, "", MessageKind.StickerGift);
        ConversationStore.getInstance().addMessage(message, this.conversation);
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    public void setCallback(SendGiftListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
