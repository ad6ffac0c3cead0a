/*
 * Static text helpers for chat messages. They map sticker tokens and reaction codes to drawables
 * and labels, and split stored message bodies at the first '@' into a key part and an unescaped
 * caption. They also detect whether a body names an image or audio item, and score string
 * similarity with a case-insensitive Levenshtein distance. The only shared state is the sticker
 * map, built on the first lookup and reused afterwards. detectContentType, photoLabel and
 * audioLabel all rely on splitAtSign, and isReportedSexual compares text against a fixed notice
 * through similarity.
 */
package app.cache;

import android.util.Pair;

import co.ralvovel.ralvovel.R;

import app.model.ConversationType;
import app.model.FeedFilter;
import app.model.MessageKind;
import app.model.TopicCategory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

public class ChatText {
    private static HashMap<String, Integer> stickerByText;

    /**
     * Recognises only five of the tokens held in the sticker map. A null text throws, because a
     * switch on a String calls hashCode on it.
     */
    public static boolean isStickerText(String text) {
        switch (text) {
            case "(Thank You)":
            case "(Okay)":
            case "(Claps)":
            case "(Cheers)":
            case "(No Thanks)":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns 0 for any text that is not a key in the map. Text padded by padSpecialText, such as
     * "(Okay) " with its trailing space, also gives 0.
     */
    public static int stickerResource(String text) {
        final HashMap<String, Integer> mapping = getStickerMapping();
        return mapping.getOrDefault(text, 0);
    }

    /**
     * Fills the map on the first call, mapping each sticker token to its drawable id; later calls
     * return the same map instance.
     */
    private static HashMap<String, Integer> getStickerMapping() {
        if (stickerByText == null) {
            stickerByText = new HashMap<>();
            stickerByText.put("(Thank You)", R.drawable.ic_sticker_thumbsup);
            stickerByText.put("(Cheers)", R.drawable.ic_sticker_cheers);
            stickerByText.put("(Claps)", R.drawable.ic_sticker_claps);
            stickerByText.put("(Okay)", R.drawable.ic_sticker_ok);
            stickerByText.put("(No Thanks)", R.drawable.ic_sticker_thumbsdown);
            stickerByText.put("☆Deanonymize Requested☆", R.drawable.ic_sticker_deanon);
            stickerByText.put("(Hello)", R.drawable.ic_sticker_hello);
            stickerByText.put("(Miss You)", R.drawable.ic_sticker_missyou);
            stickerByText.put("(Love)", R.drawable.ic_sticker_love);
            stickerByText.put("(Good Morning)", R.drawable.ic_sticker_morning);
            stickerByText.put("(Good Night)", R.drawable.ic_sticker_night);
            stickerByText.put("(Sorry)", R.drawable.ic_sticker_sorry);
            stickerByText.put("(What)", R.drawable.ic_sticker_what);
            stickerByText.put("(Nice)", R.drawable.ic_sticker_nice);
            stickerByText.put("(Haha)", R.drawable.ic_sticker_haha);
            stickerByText.put("(Wow)", R.drawable.ic_sticker_wow);
            stickerByText.put("(Thanks)", R.drawable.ic_sticker_thanks);
            stickerByText.put("(Welcome)", R.drawable.ic_sticker_welcome);
            stickerByText.put("(Good Luck)", R.drawable.ic_sticker_goodluck);
            stickerByText.put("(Take Care)", R.drawable.ic_sticker_takecare);
            stickerByText.put("(You Got This)", R.drawable.ic_sticker_yougotthis);
        }
        return stickerByText;
    }

    /**
     * Builds two anchored patterns from the user's first id segment, a backslash-escaped type
     * marker from MediaCache2 and a '1' followed by exactly 12 digits, 13 digits in all. Only the
     * part before the first '@' is matched, so any caption is ignored. Image is tested before
     * Audio, and anything else is Text.
     */
    public static MessageKind detectContentType(String username, String text) {
        final String format1 = String.format("^%s\\%c1[0-9]{12}$", ContactCache.firstSegment(username), MediaCache2.getTypeMarker(MessageKind.Image));
        final String format2 = String.format("^%s\\%c1[0-9]{12}$", ContactCache.firstSegment(username), MediaCache2.getTypeMarker(MessageKind.Audio));
        final String first = splitAtSign(text)[0];
        if (first.matches(format1)) {
            return MessageKind.Image;
        }
        if (first.matches(format2)) {
            return MessageKind.Audio;
        }
        return MessageKind.Text;
    }

    /**
     * Any code outside the seven listed falls through the default label into the code-10 entry.
     * Each label is a symbol in parentheses followed by one space.
     */
    public static Pair<Integer, String> reactionForCode(int code) {
        switch (code) {
            default:
            case 10:
                return new Pair<>(R.drawable.ic_convo_react10, "(\uD83D\uDC4D) ");
            case 20:
                return new Pair<>(R.drawable.ic_convo_react20, "(\uD83D\uDE04) ");
            case 30:
                return new Pair<>(R.drawable.ic_convo_react30, "(\uD83D\uDE0D) ");
            case 32:
                return new Pair<>(R.drawable.ic_convo_react32, "(\uD83D\uDE32) ");
            case 40:
                return new Pair<>(R.drawable.ic_convo_react40, "(\uD83D\uDE22) ");
            case 50:
                return new Pair<>(R.drawable.ic_convo_react50, "(\uD83D\uDE24) ");
            case 60:
                return new Pair<>(R.drawable.ic_convo_react60, "(❤) ");
        }
    }

    /**
     * Maps picker positions 0..6 to the codes used by reactionForCode. Any other index gives 0,
     * which reactionForCode treats like code 10.
     */
    public static int reactionCodeForIndex(int index) {
        switch (index) {
            default:
                return 0;
            case 0:
                return 10;
            case 1:
                return 20;
            case 2:
                return 30;
            case 3:
                return 32;
            case 4:
                return 40;
            case 5:
                return 50;
            case 6:
                return 60;
        }
    }

    public static String[] splitAtSign(String s) {
        if (s == null) return new String[]{"", ""};
        final String[] split = s.split("@");
        if (split.length > 1)
            return new String[]{split[0], unescapeUnicode(s.substring(split[0].length() + 1))};
        return new String[]{split[0], ""};
    }

    /**
     * Adds the caption after the first '@' when there is one. For example "k@sunset" gives
     * "(Photo) sunset", while "k" gives "(Photo)".
     */
    public static String photoLabel(String s) {
        if (s == null) return "(Photo)";
        final String[] split = splitAtSign(s);
        if (split[1].length() > 0) return "(Photo) " + split[1];
        return "(Photo)";
    }

    /**
     * Follows the same rule as photoLabel, using the "(Audio)" prefix.
     */
    public static String audioLabel(String s) {
        if (s == null) return "(Audio)";
        final String[] split = splitAtSign(s);
        if (split[1].length() > 0) return "(Audio) " + split[1];
        return "(Audio)";
    }

    /**
     * Returns true when the text scores at least 0.90 against the fixed notice under similarity.
     * The comparison ignores case, so a few changed characters, such as a different reference
     * number, still match.
     */
    public static boolean isReportedSexual(String reportedMessage) {
        double percentSimilar = similarity(reportedMessage, "**Hello, this conversation was reported as inappropriate (Sexual) and it's currently under review (ref: 12345). There's nothing to worry if you believe this was wrongly reported, otherwise please be nice as multiple warnings will result in account demotions.**");
        return percentSimilar >= 0.90;
    }

    /**
     * When a colon has at least 13 characters after it, returns the 14 characters that start at
     * the colon itself; otherwise the input comes back unchanged. For example "id:12345678901234"
     * gives ":1234567890123", and null gives "".
     */
    public static String sliceAfterColon(String value) {
        if (value == null) return "";
        final int index = value.indexOf(':');
        if (index > -1 && (index + 14) <= value.length())
            value = value.substring(index, index + 14);
        return value;
    }

    /**
     * Appends one space to the five tokens that isStickerText accepts and to the star-framed
     * request token. Every other text passes through unchanged.
     */
    public static String padSpecialText(String text) {
        switch (text) {
            case "(Thank You)":
            case "(Okay)":
            case "(Claps)":
            case "(Cheers)":
            case "(No Thanks)":
            case "☆Deanonymize Requested☆":
                return text + " ";
            default:
                return text;
        }
    }

    /**
     * Starts from the thought icon, so any category without its own case gets that default. A null
     * category throws at the switch.
     */
    public static int categoryIcon(TopicCategory icon) {
        int emoji = R.drawable.ic_categorythoughtpressed;
        switch (icon) {
            case Food:
                emoji = R.drawable.ic_categoryfoodpressed;
                break;
            case Games:
                emoji = R.drawable.ic_categorygamepressed;
                break;
            case Lifestyle:
                emoji = R.drawable.ic_categorylifestylepressed;
                break;
            case MovieTV:
                emoji = R.drawable.ic_categorycinemapressed;
                break;
            case Romance:
                emoji = R.drawable.ic_categoryheartpressed;
                break;
        }
        return emoji;
    }

    public static String unescapeUnicode(String s) {
        if (!s.contains("\\u")) return s;
        final StringBuilder sb = new StringBuilder();
        int index = s.indexOf("\\u");
        while (index != -1) {
            if (index != 0) sb.append(s.substring(0, index));
            final String code = s.length() >= index + 6 ? s.substring(index + 2, index + 6) : "";
            if (!code.matches("[0-9a-fA-F]{4}")) {
                sb.append("\\u");
                s = s.substring(index + 2);
                index = s.indexOf("\\u");
                continue;
            }
            s = s.substring(index + 6);
            final int c = Integer.parseInt(code, 16);
            sb.append((char) c);
            index = s.indexOf("\\u");
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * Lowercases text that is entirely upper case or has no cased letters, and leaves mixed or
     * lower case text alone. For example "HELLO" becomes "hello", while "Hello" is returned
     * unchanged.
     */
    public static String normalizeCase(String s) {
        final String upper = s.toUpperCase(Locale.getDefault());
        if (upper.equals(s)) return s.toLowerCase();
        return s;
    }

    /**
     * Builds a new set on each call. Mixer, Tips, Ponder, Pulse and Friends each get their own
     * subset, and any other tab gets all nine types, including Nearby.
     */
    public static HashSet<ConversationType> messageTypesFor(FeedFilter tab) {
        HashSet<ConversationType> keys = new HashSet<>();
        switch (tab) {
            case Mixer:
                keys.add(ConversationType.DiscoverPrivateChatReceived);
                keys.add(ConversationType.DiscoverPrivateChatSent);
                break;
            case Tips:
                keys.add(ConversationType.TipsConvo);
                break;
            case Ponder:
                keys.add(ConversationType.PonderConvo);
                break;
            case Pulse:
                keys.add(ConversationType.PulseConvo);
                break;
            case Friends:
                keys.add(ConversationType.FriendAnonymousSent);
                keys.add(ConversationType.FriendAnonymousRecived);
                keys.add(ConversationType.Friend);
                break;
            default:
                keys.add(ConversationType.FriendAnonymousSent);
                keys.add(ConversationType.FriendAnonymousRecived);
                keys.add(ConversationType.Friend);
                keys.add(ConversationType.Nearby);
                keys.add(ConversationType.PulseConvo);
                keys.add(ConversationType.TipsConvo);
                keys.add(ConversationType.PonderConvo);
                keys.add(ConversationType.DiscoverPrivateChatReceived);
                keys.add(ConversationType.DiscoverPrivateChatSent);
                break;
        }
        return keys;
    }

    /**
     * Returns the current epoch milliseconds. Only if the clock reports a negative value does it
     * return a random number below one billion instead.
     */
    public static long nowMillis() {
        long n = System.currentTimeMillis();
        if (n < 0) n = new Random().nextInt(1_000_000_000);
        return n;
    }

    /**
     * Computes 1 minus the distance divided by the longer length, giving a value from 0 to 1. For
     * example "kitten" and "sitting" have a longer length of 7 and a distance of 3, so the result
     * is 4/7, about 0.571. Two empty strings return 1.0 instead of dividing by zero.
     */
    public static double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) {
            longer = s2;
            shorter = s1;
        }
        final int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */
        }
        return (longerLength - levenshteinDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Uses a single-row Levenshtein table: costs[j] holds the distance between the first i chars
     * of s1 and the first j chars of s2. lastValue carries the current row's cell to the left of
     * j. Both strings are lowercased first, so case differences cost nothing.
     */
    private static int levenshteinDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        if (s1.charAt(i - 1) != s2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // The previous row's j-1 entry was just read as the diagonal. Only now can
                        // it be overwritten with this row's value, which is why one array is
                        // enough.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // Each cell is stored one step late, so the last column of a row is written here. Row
            // 0 was filled directly with 0..n.
            if (i > 0)
                costs[s2.length()] = lastValue;
        }
        return costs[s2.length()];
    }
}
