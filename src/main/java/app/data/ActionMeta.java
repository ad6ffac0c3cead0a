/*
 * Holds one user's recorded actions on a single item, keyed by uid: like, report, vote,
 * subscription, a react code, and an int bit field with two flags per tab. The flag methods test,
 * flip or clear bits in that field, and merge folds a second record into this one. Persistable
 * makes it a stored model, and ActionMetaAdapter maps it to its table.
 */
package app.data;

import app.model.Tab;
import app.model.VoteState;
import storage.Persistable;

public class ActionMeta extends Persistable {

    public String uid;
    public Tab scope;
    public boolean liked;
    public boolean reported;
    public VoteState vote;
    public boolean subbed;
    /**
     * Bit layout: Pulse uses bits 0–1, Tips 2–3, Ponder 4–5, Question 6–7. For example, blocked =
     * 10 (binary 1010) means the Pulse and Tips primary flags are set and all secondary flags are
     * clear.
     */
    public int blocked;
    public int react;

    // Each tab owns two bits of blocked: the odd bit is its primary flag, the even bit below it the secondary one.
    public boolean hasPrimaryFlag(Tab tab) {
        switch (tab) {
            case Pulse: return (blocked & (int)Math.pow(2,1)) > 0;
            case Tips: return (blocked & (int)Math.pow(2,3)) > 0;
            case Ponder: return (blocked & (int)Math.pow(2,5)) > 0;
            case Question: return (blocked & (int)Math.pow(2,7)) > 0;
            default: return false;
        }
    }

    /**
     * Reads the even bit of the tab's pair. Any tab other than the four listed, such as ALL, gives
     * false.
     */
    public boolean hasSecondaryFlag(Tab tab) {
        switch (tab) {
            case Pulse: return (blocked & (int)Math.pow(2,0)) > 0;
            case Tips: return (blocked & (int)Math.pow(2,2)) > 0;
            case Ponder: return (blocked & (int)Math.pow(2,4)) > 0;
            case Question: return (blocked & (int)Math.pow(2,6)) > 0;
            default: return false;
        }
    }

    /**
     * The booleans are OR-ed, so a true value is never lost. The vote is taken from other unless
     * it is NONE. blocked is XOR-ed, so a bit set on both sides ends up clear (2 ^ 2 = 0). react
     * is always overwritten, even with 0. uid and scope keep this object's values.
     */
    public void merge(ActionMeta other) {
        subbed |= other.subbed;
        liked |= other.liked;
        reported |= other.reported;
        vote = other.vote == VoteState.NONE ? vote : other.vote;
        blocked ^= other.blocked;
        react = other.react;
    }

    /**
     * Flips the primary (odd) bit of the tab, so calling it twice restores the old value. ALL and
     * any other tab leave blocked unchanged.
     */
    public void toggleFlagA(Tab tab) {
        switch (tab) {
            case Pulse: blocked ^= (int)Math.pow(2,1); break;
            case Tips: blocked ^= (int)Math.pow(2,3); break;
            case Ponder: blocked ^= (int)Math.pow(2,5); break;
            case Question: blocked ^= (int)Math.pow(2,7); break;
        }
    }

    /**
     * Flips the secondary (even) bit of the tab. Tabs outside the four listed do nothing.
     */
    public void toggleFlagB(Tab tab) {
        switch (tab) {
            case Pulse: blocked ^= (int)Math.pow(2,0); break;
            case Tips: blocked ^= (int)Math.pow(2,2); break;
            case Ponder: blocked ^= (int)Math.pow(2,4); break;
            case Question: blocked ^= (int)Math.pow(2,6); break;
        }
    }

    /**
     * Only primary bits are cleared; secondary bits survive. ALL masks with ~(2+8+32+128) = ~170,
     * which clears all four primary bits at once.
     */
    public void clearFlag(Tab tab) {
        switch (tab) {
            case Pulse: blocked &= ~(int)Math.pow(2,1); break;
            case Tips: blocked &= ~(int)Math.pow(2,3); break;
            case Ponder: blocked &= ~(int)Math.pow(2,5); break;
            case Question: blocked &= ~(int)Math.pow(2,7); break;
            case ALL:
                blocked &= ~(int)(Math.pow(2,1) + Math.pow(2,3) + Math.pow(2,5) + Math.pow(2,7)); break;
        }
    }

    /**
     * These defaults match what ActionMetaAdapter.loadFromCursor assigns to an absent or NULL
     * boolean column.
     */
    public ActionMeta() {
        uid = "";
        scope = Tab.ALL;
        liked = false;
        reported = false;
        vote = VoteState.NONE;
        subbed = false;
        blocked = 0;
        react = 0;
    }

    public ActionMeta(String uid, Tab scope) {
        this();
        this.uid = uid;
        this.scope = scope;
    }

    /**
     * Does not chain to this(), so every field is set here, and react starts at 0.
     */
    public ActionMeta(String uid, Tab scope, boolean liked, boolean reported, VoteState vote, boolean subbed, int blocked) {
        this.uid = uid;
        this.scope = scope;
        this.liked = liked;
        this.reported = reported;
        this.vote = vote;
        this.subbed = subbed;
        this.blocked = blocked;
        this.react = 0;
    }
}
