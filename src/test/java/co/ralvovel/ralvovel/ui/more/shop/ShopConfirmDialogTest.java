/*
 * Shows ShopConfirmDialog in buy mode, hosted in a plain AppCompatActivity, after putting a
 * current contact into ContactCache. The plus button is then pressed three times to check that the
 * count stops where the item's price exhausts the contact's points.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.ContactCache;
import app.data.ShopItem;
import app.data.UserProfile;
import app.model.AbilityType;
import app.model.UserRelation;

import co.ralvovel.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopConfirmDialogTest {
    @Test
    public void buyCountStopsAtWhatThePointsAfford() {
        ContactCache.getInstance().addContact(new UserProfile("Me", "me", 2500, UserRelation.Stranger, 0, true));
        ContactCache.getInstance().setCurrentUserId("me");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putParcelable("item", new ShopItem("0010", 1000, 1, AbilityType.StickerGift));
        args.putBoolean("isBuy", true);
        ShopConfirmDialog dialog = new ShopConfirmDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "ShopConfirmDialog");
        // Idling the looper runs the fragment transaction, so getDialog() returns the shown
        // dialog.
        ShadowLooper.idleMainLooper();

        // A third unit would cost 3 * 1000 = 3000, more than 2500, so the count stops at 2 (2500 /
        // 1000, rounded down).
        for (int i = 0; i < 3; i++) dialog.getDialog().findViewById(R.id.plus).performClick();

        assertEquals("2", ((TextView) dialog.getDialog().findViewById(R.id.count)).getText().toString());
    }
}
