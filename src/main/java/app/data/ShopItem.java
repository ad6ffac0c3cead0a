/*
 * A persistable, Parcelable shop entry with a code, an amount, a quantity and an AbilityType.
 * getDescription switches on the type and then compares the code string, returning "" for any
 * combination it does not list. writeToParcel writes code, amount, quantity and the enum ordinal,
 * and the Parcel constructor reads them back in the same order; CREATOR lets Android rebuild items
 * or arrays from a Parcel.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.AbilityType;

public class ShopItem extends storage.Persistable implements Parcelable {
    public String code;
    public int amount;
    public int quantity;
    public AbilityType type;

    public ShopItem() {
        code = "";
        amount = 0;
        quantity = 0;
        type = AbilityType.Other;
    }

    public ShopItem(String code, int amount, int quantity, AbilityType type) {
        this();
        this.code = code;
        this.amount = amount;
        this.quantity = quantity;
        this.type = type;
    }

    /**
     * type must be non-null for the switch. code must be non-null for the ability and paid cases,
     * since equals is called on it. Example: MixerAbility with "0101" returns the promotion text,
     * while MixerAbility with "0300" breaks out and returns "". StickerGift ignores the code.
     */
    public String getDescription() {

        switch (type) {
            case StickerGift:
                return "Gift: Send and resend this gift to others.";
            case MixerAbility:
                if (code.equals("0100"))
                    return "Ability: Remove one unanswered Mixer reply (increases %).";
                else if (code.equals("0101"))
                    return "Ability: Promote my Mixer Profile for the next few days.";
                // An unmatched code breaks out of the switch and reaches the final return "".
                break;
            case QuestionAbility:
                if (code.equals("0200"))
                    return "Ability: Permanently increase Question limit by 1.";
                else if (code.equals("0201"))
                    return "Ability: Permanently improve questions' reach (more answers).";
                break;
            case PulseAbility:
                if (code.equals("0300"))
                    return "Ability: Permanently increase World Pulse limit by 1.";
                else if (code.equals("0301"))
                    return "Ability: Start with 2 default Likes on all new Posts.";
                break;
            case PonderAbility:
                if (code.equals("0400"))
                    return "Ability: Enable you to create new Ponders in Paradise.";
                break;
            case PaidProduct:
                if (code.equals("1000"))
                    return "Paid: Increase your Points by 1000.";
                break;
            default:
                return "";
        }
        return "";
    }

    @Override
    public int describeContents() {
        // 0 reports no special contents, such as file descriptors, in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeInt(this.amount);
        dest.writeInt(this.quantity);
        // Only the ordinal is written, so reordering AbilityType constants changes which type an
        // existing parcel decodes to. type must be non-null here.
        dest.writeInt(this.type.ordinal());
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. It does not call this(), so
     * every field comes from the parcel.
     */
    public ShopItem(Parcel p) {
        this.code = p.readString();
        this.amount = p.readInt();
        this.quantity = p.readInt();
        // The ordinal indexes values(); an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        this.type = AbilityType.values()[p.readInt()];
    }

    /**
     * Android uses this static CREATOR field to rebuild ShopItem objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ShopItem createFromParcel(Parcel source) {
            return new ShopItem(source);
        }

        @Override
        public ShopItem[] newArray(int size) {
            return new ShopItem[size];
        }
    };
}
