// Stand-in for the app's backend server, for this build: the endpoints, by path.
package backend;

import backend.Backend.Comment;
import backend.Backend.Fail;
import backend.Backend.Post;
import backend.Backend.Question;
import backend.Backend.Reply;
import backend.Backend.Req;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;
import java.util.stream.Collectors;

/** Registers every endpoint of the backend stand-in. */
class Routes {
    static final int PAGE = 30; // the app's page size; Pulse pages by 50
    static final List<String> EMOTIONS = Arrays.asList("Joy", "Love", "Curious", "Sadness", "Annoyed", "Anger", "Excited", "Humble", "Bored", "Worried");
    // The shop's catalogue under the app's codes (ShopInventory): code, price in points (in cents for a paid product), AbilityType
    // ordinal (6 = paid). The gifts' prices are the stand-in's; the abilities' are those ShopActivity shows.
    static final Object[][] SHOP = {{"0001", 5, 1}, {"0010", 10, 1}, {"0020", 10, 1}, {"0030", 15, 1}, {"0040", 15, 1}, {"0050", 20, 1},
            {"0051", 20, 1}, {"0052", 20, 1}, {"0053", 20, 1}, {"0054", 20, 1}, {"0058", 25, 1}, {"0059", 25, 1}, {"0060", 30, 1},
            {"0061", 30, 1}, {"0062", 30, 1}, {"0070", 50, 1}, {"0100", 100, 2}, {"0101", 250, 2}, {"0200", 1000, 3}, {"0201", 2500, 3},
            {"0300", 1000, 4}, {"0301", 2500, 4}, {"1000", 199, 6}};

    static String first(String key) {
        return key.split("~")[0].split("\\?")[0].split(":")[0].split("!")[0].split("\\$")[0].split("\\+")[0].split("\u00a3")[0];
    }

    static void register(Backend b) {
        Map<String, String> tiktok = new HashMap<>();
        Map<String, JSONObject> links = new HashMap<>(); // gallery social links by user: type -> name
        Map<String, String> signUpTokens = new HashMap<>(); // the access token each account signed up with

        // ---- accounts
        b.route("account_register", r -> {
            String name = r.get("username");
            if (name.isEmpty()) throw new Fail(400, "Invalid");
            if (b.users.containsKey(name)) throw new Fail(400, "Already registered");
            User u = new User(name);
            u.password = r.opt("password", "");
            u.about = "";
            signUpTokens.put(name, r.opt("accessToken", ""));
            u.device = r.opt("device", "");
            u.token = UUID.randomUUID().toString();
            b.users.put(name, u);
            u.display = r.opt("name", name);
            return u.token;
        });
        b.route("account_login", r -> {
            User u = b.users.get(r.get("username"));
            boolean ok = u != null && (r.opt("isPassword", "1").equals("1") ? u.password.equals(r.opt("password", ""))
                    : !r.opt("accessToken", "").isEmpty() && r.opt("accessToken", "").equals(signUpTokens.get(u.name)));
            if (!ok) throw new Fail(400, "Invalid");
            u.token = UUID.randomUUID().toString();
            return u.token;
        });
        b.route("account_sync", r -> {
            User u = b.user(r.user);
            JSONObject m = new JSONObject();
            List<Object[]> newestFirst = new ArrayList<>(u.inbox);
            Collections.reverse(newestFirst); // the app reads each thread's pairs from the end, oldest last
            for (Object[] msg : newestFirst) {
                JSONArray thread = m.has((String) msg[0]) ? m.getJSONArray((String) msg[0]) : new JSONArray();
                thread.put(msg[1]).put(msg[2]);
                m.put((String) msg[0], thread);
            }
            u.inbox.clear();
            // Friend updates: friends with points, names and whether a profile picture is stored; pending requests in.
            JSONArray a = new JSONArray(), ap = new JSONArray(), ad = new JSONArray(), af = new JSONArray(), p = new JSONArray(), pd = new JSONArray();
            for (String name : u.friends) {
                User o = b.user(name);
                a.put(name);
                ap.put(o.points);
                ad.put(o.display);
                af.put(b.files.containsKey(name) ? "1" : "0");
            }
            for (String name : u.pendingIn) {
                p.put(name);
                pd.put(b.user(name).display);
            }
            JSONObject f = new JSONObject().put("a", a).put("ap", ap).put("ad", ad).put("af", af).put("p", p).put("pd", pd);
            JSONObject state = new JSONObject().put("p", u.points).put("a", 0).put("h", u.helped).put("r", repLevel(u)); // points (no achievements kept here), helped, reputation
            JSONObject out = new JSONObject().put("m", m).put("f", f).put("s", state).put("t", System.currentTimeMillis());
            JSONObject ac = new JSONObject();
            if (!u.giftsIn.isEmpty()) { // gifts received, and the counts of what the user holds
                ac.put("gf", new JSONObject().put("log", new JSONArray(u.giftsIn)).put("all", new JSONObject(u.items)));
                u.giftsIn.clear();
            }
            if (!u.reactsIn.isEmpty()) { // reactions to the user's messages
                ac.put("rt", new JSONArray(u.reactsIn));
                u.reactsIn.clear();
            }
            if (ac.length() > 0) out.put("ac", ac);
            return out;
        });
        b.route("account_updatepassword", r -> { b.user(r.user).password = r.get("password"); return ""; });
        b.route("account_updateprivacy", r -> {
            User u = b.user(r.user);
            u.searchable = r.opt("searchable", "y").equals("y");
            u.privacy = r.num("gallery", u.privacy);
            return "";
        });
        b.route("account_updatepush", r -> { b.user(r.user).pushId = r.get("pushID"); return ""; });
        b.route("account_updatequestion", r -> {
            User u = b.user(r.user);
            u.level = r.num("level", u.level);
            u.interests = r.opt("interests", u.interests);
            return "";
        });
        b.route("account_updatebio", r -> {
            User u = b.user(r.user);
            u.display = r.get("name");
            u.about = r.opt("aboutme", "");
            u.age = r.num("age", 0);
            u.gender = r.num("gender", 0);
            u.loc = r.num("location", 0);
            u.astro = r.num("astro", 0);
            u.trait = r.opt("trait", "");
            return "";
        });
        b.route("account_unregister", r -> {
            b.users.remove(r.user);
            for (User o : b.users.values()) { o.friends.remove(r.user); o.pendingIn.remove(r.user); o.pendingOut.remove(r.user); }
            return "";
        });
        // Purchases are verified with the store; the stand-in has no store, so none is verified.
        b.route("account_upgrade", r -> { throw new Fail(400, "Purchase not verified"); });
        b.route("account_backup", r -> { b.user(r.user).backup = r.get("data"); return ""; });
        b.route("account_restore", r -> {
            String data = b.user(r.user).backup;
            if (data.isEmpty()) throw new Fail(404, "No backup found");
            return data;
        });
        b.route("account_dbclean", r -> {
            b.user(r.user).inbox.clear();
            b.questions.removeIf(q -> q.user.equals(r.user));
            b.boards.getOrDefault("pulse", new HashMap<>()).values().removeIf(p -> p.user.equals(r.user));
            return "";
        });
        b.route("account_misc", r -> { b.user(r.user).device = r.opt("device", "") + " " + r.opt("version", ""); return ""; });
        b.route("account_move", r -> { User u = b.user(r.user); u.device = r.opt("device", ""); u.pushId = r.opt("pushID", ""); return ""; });

        // ---- users and friends
        b.route("user_friendrequest", r -> {
            User me = b.user(r.user), to = b.user(r.get("tousername"));
            if (to == me) throw new Fail(400, "Cannot add yourself");
            String type = null; // the push service tells the other side of the request, or of its accept
            if (me.pendingIn.remove(to.name)) {
                to.pendingOut.remove(me.name);
                me.friends.add(to.name);
                to.friends.add(me.name);
                type = "friendaccept";
            } else if (!me.friends.contains(to.name)) {
                me.pendingOut.add(to.name);
                to.pendingIn.add(me.name);
                type = "friendrequest";
            }
            if (type != null) // the message carries the sender's points after '=', as the app reads it
                push(b, to, "time", String.valueOf(System.currentTimeMillis()), "message", "p=" + me.points, "fromname", me.display,
                        "messagetype", type, "fromusername", me.name, "tousername", to.name);
            return "";
        });
        b.route("user_unfriend", r -> {
            User me = b.user(r.user), to = b.user(r.get("tousername"));
            me.friends.remove(to.name); to.friends.remove(me.name);
            me.pendingIn.remove(to.name); me.pendingOut.remove(to.name);
            to.pendingIn.remove(me.name); to.pendingOut.remove(me.name);
            return "";
        });
        b.route("user_getinfo", r -> {
            User u = b.user(first(r.get("tousername")));
            long pm = b.user(r.user).inbox.stream().filter(m -> first(((String) m[0]).split(":", 3)[2]).equals(u.name)).count();
            return new JSONObject().put("p", u.points).put("f", u.friends.size()).put("a", 0).put("n", u.display).put("am", u.about)
                    .put("g", u.gender).put("age", u.age).put("loc", u.loc).put("rep", repLevel(u)).put("help", u.helped).put("hrt", u.hearts).put("ast", u.astro)
                    .put("trt", u.trait).put("gal", u.privacy).put("pm", pm);
        });
        b.route("user_search", r -> {
            String name = r.opt("name", "").toLowerCase();
            JSONArray out = new JSONArray();
            for (User u : b.users.values())
                if (u.searchable && !u.name.equals(r.user) && (u.name.toLowerCase().contains(name) || u.display.toLowerCase().contains(name)))
                    out.put(new JSONObject().put("n", u.display).put("u", u.name).put("g", u.gender).put("a", u.age).put("l", u.loc).put("p", u.points));
            return out;
        });
        b.route("user_report", r -> { b.user(r.get("reportusername")).reports++; return report(b, r, "user", r.get("reportusername")); });
        b.route("question_getuserstat", r -> {
            // Levels as the stats dialog reads them: trust -5 or 1-5 from points, thanks -5 (rarely) or 1-5, trend -5, -2 or 1 from reports.
            User u = b.user(r.get("tousername"));
            int thanks = u.items.getOrDefault("thanks", 0);
            return new JSONObject().put("rep", repLevel(u)).put("thx", thanks == 0 ? -5 : Math.min(5, thanks)).put("tre", u.reports > 2 ? -5 : u.reports > 0 ? -2 : 1);
        });

        // ---- the push service: a device fetches the pushes for its token
        b.route("push_poll", r -> {
            List<Map<String, String>> due;
            synchronized (b) { due = b.pushes.remove(r.get("token")); }
            return due == null ? new JSONArray() : new JSONArray(due);
        });

        // ---- messages
        b.route("convo_sendmessage", r -> send(b, r, r.get("tousername"), r.get("message")));
        b.route("convo_thankyou", r -> {
            String thread = r.get("threadid");
            send(b, r, thread, r.get("message"));
            User to = b.user(first(thread));
            to.points++;
            to.items.merge("thanks", 1, Integer::sum);
            return "";
        });
        b.route("convo_sendgift", r -> {
            User me = b.user(r.user), to = b.user(first(r.get("tousername")));
            String gift = r.get("giftid");
            if (me.items.getOrDefault(gift, 0) < 1) throw new Fail(400, "Not enough items");
            me.items.merge(gift, -1, Integer::sum);
            to.items.merge(gift, 1, Integer::sum);
            to.giftsIn.add(new JSONObject().put("id", gift).put("t", System.currentTimeMillis()).put("threadid", me.name).toString());
            return "";
        });
        b.route("convo_report", r -> {
            if (!r.opt("isReport", "n").equals("n")) b.questions.stream().filter(q -> q.id.equals(r.get("threadid"))).forEach(q -> q.reports++); // a report on a question counts in its stats
            return report(b, r, "convo", first(r.get("threadid")));
        });
        b.route("convo_msgreact", r -> {
            String thread = r.get("threadid"), key = r.user + thread.substring(first(thread).length()); // the chat's key on the partner's side, as send() delivers
            User to = b.user(first(thread));
            String react = new JSONObject().put("threadid", key).put("msgHash", r.get("msgHash")).put("react", r.num("react", 0)).toString();
            to.reactsIn.add(react);
            // the push service's side: a msgreact push, read as the sync's reactions
            push(b, to, "time", String.valueOf(System.currentTimeMillis()), "message", JSONObject.quote(react), "messagetype", "msgreact", "fromusername", key);
            return r.get("react");
        });
        b.route("imagesendmessage", r -> {
            String name = r.get("imagename");
            b.files.put(name, Backend.filePart(r));
            return send(b, r, r.get("tousername"), name + "@" + r.opt("caption", ""));
        });
        b.route("audiosendmessage", r -> {
            String name = r.get("filename");
            b.files.put(name, Backend.filePart(r));
            return send(b, r, r.get("tousername"), name + "@" + r.opt("caption", ""));
        });
        for (String p : new String[]{"imagesendonly", "imageuploadonly"})
            b.route(p, r -> { b.files.put(r.get("imagename"), Backend.filePart(r)); return ""; });
        b.route("audiosendonly", r -> { b.files.put(r.get("filename"), Backend.filePart(r)); return ""; });
        // An image key holds '?' (its type marker), so the rest of the key arrives as the query.
        b.route("images", r -> file(b, r.query == null ? r.arg : r.arg + "?" + r.query));
        b.route("audioget", r -> file(b, r.query == null ? r.arg : r.arg + "?" + r.query));
        b.route("image_delete", r -> {
            String name = r.get("imagename");
            if (!first(name).equals(r.user)) throw new Fail(400, "Not allowed");
            b.files.remove(name);
            return "";
        });

        // ---- questions
        b.route("question_get", r -> {
            JSONArray out = new JSONArray();
            int count = r.num("count", 3);
            String qid = r.opt("qid", ""); // the whole id, or (the admin's dialog) its part before the first '_'
            for (Question q : b.questions) {
                if (out.length() >= count) break;
                if (!qid.isEmpty() ? q.id.equals(qid) || q.id.startsWith(qid + "_") : (!q.user.equals(r.user) && !q.seenBy.contains(r.user) && !b.user(q.user).questionBlocked.contains(r.user))) {
                    q.seenBy.add(r.user);
                    out.put(new JSONObject().put("id", q.id).put("time", q.time).put("text", q.text).put("num", q.answeredBy.size())
                            .put("points", q.points).put("thanked", 0).put("gifted", 0));
                }
            }
            if (out.length() == 0) throw new Fail(404, "None"); // the app's answer for no question left
            return out;
        });
        b.route("question_answer", r -> { answered(b, question(b, r.get("qid")), r.user); return ""; });
        b.route("question_edit", r -> { ownQuestion(b, r).text = r.get("text"); return ""; });
        b.route("question_delete", r -> { b.questions.remove(ownQuestion(b, r)); return ""; });
        b.route("question_getstat", r -> {
            Question q = question(b, r.get("qid"));
            return new JSONObject().put("directed", q.directed).put("responses", q.answeredBy.size()).put("reports", q.reports)
                    .put("available", b.users.size() - 1 - q.seenBy.size());
        });
        b.route("question_directto", r -> {
            Question q = question(b, r.get("qid"));
            String to = r.get("tousername");
            if (!b.user(r.user).friends.contains(to)) throw new Fail(400, "Not friends");
            q.directed++;
            b.deliver(to, "q:" + q.time + ":" + q.user + ":" + q.id, q.text);
            return "";
        });
        b.route("question_block", r -> { b.user(r.user).questionBlocked.add(first(r.get("tousername"))); return ""; }); // the app sends the chat key
        b.route("question_blockclear", r -> { b.user(r.user).questionBlocked.clear(); return ""; });
        b.route("admingetquestions", r -> {
            String who = r.opt("username", "");
            return Backend.json(b.questions.stream().filter(q -> who.isEmpty() || q.user.equals(who))
                    .map(q -> new JSONObject(Map.of("u", q.id, "t", q.text))).collect(Collectors.toList())); // u: the question's thread, as the admin's dialog reads it
        });
        b.route("admingetmessages", r -> Backend.json(b.user(r.get("username")).inbox.stream().map(m -> (String) m[2]).collect(Collectors.toList())));
        b.route("admingetreportedquestions", r -> {
            JSONArray out = new JSONArray();
            if (r.opt("muted", "0").equals("1")) return out; // the stand-in keeps no muted reporters
            for (Map<String, String> m : b.reports) {
                if (!m.get("type").equals("convo") || m.getOrDefault("isReport", "n").equals("n") || m.containsKey("handled")) continue;
                for (Question q : b.questions)
                    if (q.id.equals(m.get("threadid")))
                        out.put(new JSONObject().put("username", q.id).put("text", q.text).put("convoType", b.convoType(q.text))
                                .put("reportBy", m.get("fromusername")).put("reportReason", m.getOrDefault("option", "")));
            }
            return out;
        });
        b.route("adminreportedquestions", r -> {
            Question q = question(b, r.get("qid"));
            if (!r.get("option").equals("skip") && !r.get("option").equals("doNothing")) b.questions.remove(q);
            return moderate(b, r);
        });

        // ---- posts: pulse, ponder, tips, vip forum, gallery
        board(b, "pulse", "pulse_", "$");
        board(b, "ponder", "paradiseponder_", "\u00a3");
        board(b, "tips", "paradisetips_", "+");
        board(b, "vip", "vipforum", ":v");
        board(b, "gallery", "usergallery_", ":g");
        b.route("pulse_getposts", r -> {
            int scope = r.num("scope", 0), self = r.num("isSelf", -1), likes = r.num("likes", 0), from = r.num("from", 0);
            // The interest is a list of Emotions' ordinals or names (the filter's moods); none means all. Media 1: photos and voice only.
            Set<Integer> moods = new HashSet<>();
            for (String m : r.opt("interest", "").trim().split("\\s*,\\s*"))
                if (EMOTIONS.contains(m)) moods.add(EMOTIONS.indexOf(m)); else if (m.matches("\\d+")) moods.add(Integer.parseInt(m));
            boolean media = r.num("media", 0) == 1;
            JSONArray out = new JSONArray();
            Set<String> friends = b.user(r.user).friends; // the Friends room (1) holds one's own and friends' posts
            for (Post p : page(b, "pulse", r, p -> p.scope == scope && (scope != 1 || p.user.equals(r.user) || friends.contains(p.user)) && (self < 0 || p.self == self) && p.likes.size() >= likes && (moods.isEmpty() || moods.contains(p.cat))
                    && (from != 1 || p.user.equals(r.user)) && (from != 2 || p.comments.stream().anyMatch(c -> c.user.equals(r.user))) && (!media || p.type.equals("convoimage") || p.type.equals("convoaudio"))))
                out.put(post(p, r.user).put("cc", p.comments.size()).put("self", p.self).put("cat", p.cat));
            long last = b.board("pulse").values().stream().filter(p -> p.scope == scope).mapToLong(p -> p.time).max().orElse(0);
            return new Reply(out).header("response", new JSONObject().put("time", new JSONObject().put(String.valueOf(scope), last)).toString());
        });
        b.route("paradiseponder_getposts", r -> {
            String term = r.opt("searchTerm", "").toLowerCase(), opt = r.opt("shownOptions", "");
            JSONArray out = new JSONArray();
            // shownOptions: "1" most votes first, "2" most answers first, "3" mine
            Comparator<Post> order = opt.equals("1") ? Comparator.comparingInt((Post p) -> -p.votes.values().stream().mapToInt(i -> i).sum())
                    : opt.equals("2") ? Comparator.comparingInt((Post p) -> -p.comments.size()) : null;
            for (Post p : page(b, "ponder", r, p -> (!opt.equals("3") || p.user.equals(r.user)) && (term.isEmpty() || p.text.toLowerCase().contains(term) || p.tags.toLowerCase().contains(term)), order))
                out.put(post(p, r.user).put("vc", p.votes.size()).put("cc", p.comments.size()).put("vote", p.votes.values().stream().mapToInt(i -> i).sum())
                        .put("cat", p.cat).put("isAns", p.comments.stream().anyMatch(c -> c.user.equals(r.user)))); // answered by the user
            return out;
        });
        b.route("paradiseponder_vote", r -> { postOf(b, "ponder", r).votes.put(r.user, r.num("vote", 0)); return ""; });
        b.route("paradisetips_getposts", r -> {
            String tags = r.opt("tags", "").toLowerCase(), opt = r.opt("shownOptions", "");
            JSONArray out = new JSONArray();
            // shownOptions: "1" most liked first, "2" mine
            for (Post p : page(b, "tips", r, p -> (!opt.equals("2") || p.user.equals(r.user))
                    && (tags.isEmpty() || Arrays.stream(tags.split(",")).anyMatch(t -> p.tags.toLowerCase().contains(t.trim()))),
                    opt.equals("1") ? (x, y) -> y.likes.size() - x.likes.size() : null))
                out.put(post(p, r.user).put("liked", p.likes.contains(r.user) ? 1 : 0).put("cc", p.comments.size()));
            return out;
        });
        b.route("vipforumgetposts", r -> {
            String topic = r.opt("topicID", "");
            JSONArray out = new JSONArray();
            for (Post p : page(b, "vip", r, p -> p.topic.equals(topic)))
                out.put(post(p, r.user).put("title", p.title).put("cc", p.comments.size()));
            return out;
        });
        b.route("usergallery_getposts", r -> {
            String owner = r.get("tousername");
            JSONArray out = new JSONArray();
            for (Post p : b.board("gallery").values())
                if (p.user.equals(owner))
                    out.put(post(p, r.user).put("like", p.reports).put("react", new JSONObject(p.reacts)).put("pin", p.pid.equals(b.user(owner).pinnedGallery) ? 1 : 0)); // like: its reports, which special users see
            return new JSONObject().put("posts", out).put("links", links.getOrDefault(owner, new JSONObject())); // the items and the owner's social links
        });
        b.route("usergallery_pin", r -> {
            Post p = postOf(b, "gallery", r);
            if (!p.user.equals(r.user)) throw new Fail(400, "Not allowed");
            b.user(r.user).pinnedGallery = p.pid;
            return "";
        });
        b.route("usergallery_react", r -> {
            Post p = postOf(b, "gallery", r);
            String react = r.opt("react", ""), old = r.opt("dereact", "");
            if (!old.isEmpty() && !old.equals("0")) p.reacts.merge(old, -1, Integer::sum); // 0: no earlier reaction
            if (!react.isEmpty() && !react.equals("0")) p.reacts.merge(react, 1, Integer::sum);
            JSONObject out = new JSONObject();
            for (String k : new String[]{"10", "20", "30", "32", "40", "50", "60"}) out.put(k, Math.max(0, p.reacts.getOrDefault(k, 0)));
            return out;
        });
        b.route("usergallery_update", r -> {
            JSONObject mine = links.computeIfAbsent(b.user(r.user).name, k -> new JSONObject());
            if (r.opt("linkUsername", "").isEmpty()) mine.remove(r.get("linkSocial")); else mine.put(r.get("linkSocial"), r.get("linkUsername"));
            return "";
        });
        b.route("adminreportedgallery", r -> {
            if (r.get("option").equals("remove")) b.board("gallery").remove(r.get("pid"));
            return moderate(b, r);
        });
        b.route("paradise_sync", r -> new JSONObject().put("tokens", b.user(r.user).hearts));
        for (String[] t : new String[][]{{"paradiseponder_gettags", "ponder"}, {"paradisetips_gettags", "tips"}})
            b.route(t[0], r -> tags(b.board(t[1]).values().stream().map(p -> p.tags).collect(Collectors.toList()),
                    b.board(t[1]).values().stream().flatMap(p -> Arrays.stream(p.tags.split("[,;]"))).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList()))); // popular: the tags by use

        // ---- moderation and reports
        for (String p : new String[]{"adminflagreportedquestionshelper", "adminflagreportedusers"})
            b.route(p, r -> moderate(b, r));
        // The flag dialogs' options: 1 mutes the post 3 days, 2 its author's posts there 36 hours, 3 pins it, 4 (move to another room) keeps it listed.
        // On a comment (cid): 1 and 2 take the comment down, 3 pins it.
        for (String[] f : new String[][]{{"adminflagponder", "ponder"}, {"adminflagpulse", "pulse"}, {"adminflagtips", "tips"}})
            b.route(f[0], r -> {
                Post p = postOf(b, f[1], r);
                int option = r.num("option", r.num("options", 0));
                long now = System.currentTimeMillis();
                if (!r.opt("cid", "").isEmpty()) { Comment c = commentOf(p, r.get("cid")); if (option == 3) c.pin = 1; else if (option == 1 || option == 2) p.comments.remove(c); }
                else if (option == 1) p.locked = now + 3 * 86400000L;
                else if (option == 2) b.board(f[1]).values().stream().filter(o -> o.user.equals(p.user)).forEach(o -> o.locked = Math.max(o.locked, now + 36 * 3600000L));
                else if (option == 3) p.pin |= 1;
                return moderate(b, r);
            });
        b.route("adminvipforum", r -> { postOf(b, "vip", r).pin ^= 1; return moderate(b, r); }); // the lounge's Toggle pin
        b.route("adminflagreportedsocials", r -> { // Remove post, Remove and discipline: the post goes; Do nothing, Downgrade: it stays
            if (r.get("option").startsWith("remove")) for (Map<String, Post> board : b.boards.values()) board.remove(r.get("pid"));
            return moderate(b, r);
        });
        b.route("adminflagprofile", r -> { // the user's Mixer card: mode -1 not shown, 0 normal, 2 promoted
            if (r.opt("option", "").equals("mixer")) b.user(first(r.get("tousername"))).mixerRank = r.num("mode", 0);
            return moderate(b, r);
        });
        b.route("adminflagconvo", r -> { // an admin's reply to a flagged question reaches its asker as an answer does; Remove takes the question down
            if (!r.opt("message", "").isEmpty()) send(b, r, r.get("tousername"), r.get("message"));
            if (r.opt("remove", "0").equals("1")) b.questions.removeIf(q -> q.id.equals(r.get("tousername")));
            return moderate(b, r);
        });
        // Rows as the admin screen reads them: the reported user, who reported, why, and how often that user was reported.
        b.route("adminreportedusers", r -> Backend.json(b.reports.stream().filter(m -> m.get("type").equals("user") && !m.containsKey("handled")).map(m -> {
            Map<String, String> row = new HashMap<>(m);
            row.put("username", m.get("about"));
            row.put("by", m.getOrDefault("fromusername", ""));
            row.put("count", String.valueOf(b.reports.stream().filter(o -> o.get("type").equals("user") && o.get("about").equals(m.get("about"))).count()));
            return new JSONObject(row);
        }).collect(Collectors.toList())));
        b.route("adminsocialreports", r -> {
            JSONArray out = new JSONArray(); // reported posts still up
            for (Map<String, String> m : b.reports) {
                Post p = Arrays.asList("pulse", "tips", "ponder").contains(m.get("type")) ? b.board(m.get("type")).get(m.getOrDefault("pid", "")) : null;
                if (p == null || m.containsKey("handled")) continue;
                JSONObject row = new JSONObject(m), post = adminRow(m.get("type"), p);
                for (Iterator<String> k = post.keys(); k.hasNext(); ) { String key = k.next(); row.put(key, post.get(key)); }
                out.put(row);
            }
            return out;
        });
        b.route("adminsocial", r -> { // one user's posts
            JSONArray out = new JSONArray();
            for (String board : new String[]{"pulse", "tips", "ponder"})
                for (Post p : b.board(board).values()) if (p.user.equals(r.get("tousername"))) out.put(adminRow(board, p));
            return out;
        });
        b.route("admingetuserinfo", r -> {
            User u = b.user(r.get("tousername"));
            JSONObject o = new JSONObject().put("name", u.display).put("aboutme", u.about).put("points", u.points).put("hearts", u.hearts)
                    .put("age", u.age).put("gender", u.gender).put("location", u.loc).put("friendCount", u.friends.size()).put("device", u.device)
                    .put("registerDate", u.registered).put("lastActivityTime", u.lastActive).put("QReported", u.reports).put("status", u.premium ? "premium" : "free")
                    .put("QReports", b.reports.stream().filter(m -> m.get("type").equals("convo") && u.name.equals(m.get("fromusername")) && !m.getOrDefault("isReport", "n").equals("n")).count())
                    .put("WorldAsked", b.questionsBy(u.name));
            int[] dmw = new int[3]; // the admins' discipline, mute and warn on the user's reported questions
            for (String m : b.moderation) {
                JSONObject call = m.startsWith("adminreportedquestions ") ? new JSONObject(m.substring(m.indexOf(' ') + 1)) : new JSONObject();
                int i = Arrays.asList("discipline", "mute", "warn").indexOf(call.optString("option"));
                if (i >= 0 && first(call.optString("qid")).equals(u.name)) dmw[i]++;
            }
            o.put("warned", dmw[2]).put("disciplined", dmw[0] + "-" + dmw[1] + "-" + dmw[2]);
            JSONObject s = new JSONObject();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); s.put(key, String.valueOf(o.get(key))); }
            return s;
        });

        // ---- discover (mixers) and nearby
        b.route("discover_update", r -> {
            User u = b.user(r.user);
            boolean wasOn = u.mixerOn;
            u.mixerOn = r.get("mixer").equals("1");
            u.mixerAnon = r.opt("anon", "0").equals("1");
            u.mixerPro = r.num("proOnly", 0);
            u.mixerText = r.opt("message", "");
            u.lastActive = System.currentTimeMillis();
            for (User o : b.users.values()) // the push service tells the other users of a new Mixer card
                if (!wasOn && u.mixerOn && o != u) push(b, o, "topic", "discover", "pid", u.name, "message", u.mixerText, "messagetype", "convomessage", "time", String.valueOf(u.lastActive));
            return "";
        });
        b.route("discover_getusers", r -> {
            String entry = r.opt("region", "").toLowerCase(), sort = r.opt("entry", "0"); // the #tag searched, the sort option
            // "1" popular: most points; "2" new users: latest registered; "3" experts: most hearts; else last active first
            Comparator<User> order = sort.equals("1") ? Comparator.comparingInt((User u) -> -u.points) : sort.equals("2") ? Comparator.comparingLong((User u) -> -u.registered)
                    : sort.equals("3") ? Comparator.comparingInt((User u) -> -u.hearts) : Comparator.comparingLong((User u) -> -u.lastActive);
            List<User> found = b.users.values().stream().filter(u -> u.mixerOn && (u.mixerRank >= 0 || u.name.equals(r.user)) && (entry.isEmpty() || u.mixerText.toLowerCase().contains(entry)))
                    .sorted(Comparator.comparingInt((User u) -> -u.mixerRank).thenComparing(order)).skip(r.num("offset", 0)).limit(PAGE).collect(Collectors.toList());
            JSONArray out = new JSONArray();
            for (User u : found)
                out.put(new JSONObject().put("u", u.name).put("txt", u.mixerText).put("anon", u.mixerAnon ? 1 : 0).put("pro", u.mixerPro).put("mix", 1).put("time", u.lastActive)
                        // the card's label (-1 one's own, 3 expert, 2 popular, 1 new: joined within a week, 0 none), who asked in a Mixer chat, who thanked
                        .put("type", u.name.equals(r.user) ? -1 : u.hearts >= 20 ? 3 : u.points >= 1000 ? 2 : u.registered > System.currentTimeMillis() - 7 * 86400000L ? 1 : 0)
                        .put("asked", u.mixerAsked.size()).put("helped", u.items.getOrDefault("thanks", 0)));
            return out;
        });
        b.route("discover_gettrends", r -> tags(b.users.values().stream().filter(u -> u.mixerOn).map(u -> Arrays.stream(u.mixerText.split("\\s+"))
                .filter(w -> w.startsWith("#")).collect(Collectors.joining(","))).collect(Collectors.toList()), new ArrayList<>()));
        b.route("nearby_update", r -> {
            User u = b.user(r.user);
            u.nearbyName = r.get("name");
            u.nearbyText = r.opt("description", "");
            u.nearbyImage = r.num("image", 0);
            u.nearbyOn = r.get("enabled").equals("1");
            u.lat = Double.parseDouble(r.opt("lat", "0"));
            u.lon = Double.parseDouble(r.opt("lon", "0"));
            return "";
        });
        b.route("nearby_getusers", r -> {
            JSONArray out = new JSONArray();
            for (User u : b.users.values())
                if (u.nearbyOn && !u.name.equals(r.user))
                    out.put(new JSONObject().put("u", u.name).put("name", u.nearbyName).put("description", u.nearbyText).put("image", u.nearbyImage).put("lat", u.lat).put("lon", u.lon));
            return out;
        });
        b.route("nearby_getlocations", r -> {
            JSONArray names = new JSONArray(r.get("usernames"));
            JSONObject out = new JSONObject();
            for (int i = 0; i < names.length(); i++) {
                User u = b.users.get(first(names.getString(i)));
                if (u != null && u.nearbyOn) out.put(names.getString(i), u.nearbyName);
            }
            return out;
        });

        // ---- shop
        b.route("shop_getitems", r -> {
            User u = b.user(r.user);
            JSONArray out = new JSONArray();
            for (Object[] item : SHOP)
                out.put(new JSONObject().put("id", item[0]).put("price", item[1]).put("count", u.items.getOrDefault((String) item[0], 0)).put("type", item[2]));
            return out;
        });
        b.route("shop_buysell", r -> {
            User u = b.user(r.user);
            Object[] item = Arrays.stream(SHOP).filter(i -> i[0].equals(r.get("id"))).findFirst().orElseThrow(() -> new Fail(404, "Item not found"));
            int count = r.num("count", 1), price = (Integer) item[1] * count;
            if (count < 1) throw new Fail(400, "Invalid count");
            if ((Integer) item[2] == 6) { // bought through billing on the phone: the code is the points it gives
                if (r.opt("isSelling", "0").equals("1")) throw new Fail(400, "Not for sale");
                u.points += Integer.parseInt((String) item[0]) * count;
                return String.valueOf(u.points);
            }
            if (r.opt("isSelling", "0").equals("1")) {
                if (u.items.getOrDefault((String) item[0], 0) < count) throw new Fail(400, "Not enough items");
                u.items.merge((String) item[0], -count, Integer::sum);
                u.points += (int) ((Integer) item[1] * 0.75) * count; // sold at 75 %, as the shop shows
            } else {
                if (u.points < price) throw new Fail(400, "Not enough points");
                u.items.merge((String) item[0], count, Integer::sum);
                u.points -= price;
            }
            return String.valueOf(u.points);
        });

        // ---- TikTok sign-in service stand-in: a code buys a token, a token reads its profile
        b.route("tiktok_token", r -> {
            String code = r.get("code");
            // Any non-empty code is accepted here, and each call mints a new token whose open_id
            // comes from the code's hash, so the same code always gives the same open_id. Under
            // OAuth 2.0, which TikTok's sign-in follows, the service accepts only an authorization
            // code it issued itself.
            if (code.isEmpty()) throw new Fail(400, "Invalid code");
            String token = UUID.randomUUID().toString();
            tiktok.put(token, "tt" + Integer.toHexString(code.hashCode()));
            return new JSONObject().put("access_token", token).put("open_id", tiktok.get(token));
        });
        b.route("tiktok_userinfo", r -> {
            String openId = tiktok.get(r.get("access_token"));
            if (openId == null || !openId.equals(r.get("open_id"))) throw new Fail(400, "Invalid token");
            // The profile here is built from the open_id alone, with the open_id as both names and
            // an empty bio. TikTok's user-info endpoint returns the account's own display name and
            // bio.
            return new JSONObject().put("display_name", openId).put("username", openId).put("bio_description", "");
        });
    }

    /** A message to a user, or with an interest and no such user, a question for the answerers. */
    /** A post as the admin lists read it: username is the post id, socialType "1" pulse, "2" tips, "3" ponder. */
    static JSONObject adminRow(String board, Post p) throws Exception {
        return new JSONObject().put("username", p.pid).put("text", p.text).put("convoType", p.type)
                .put("socialType", String.valueOf(Arrays.asList("pulse", "tips", "ponder").indexOf(board) + 1));
    }

    static Object send(Backend b, Req r, String to, String text) {
        User me = b.user(r.user);
        User target = b.users.get(first(to));
        if (target == null) {
            if (r.params.containsKey("interest") || r.headers.containsKey("interest")) {
                Question q = new Question();
                // Keyed as the asker's world thread: asker:<sent key>_0_<interest>_0_<gender>_<age>_<isself>.
                q.id = r.user + ":" + to.substring(to.indexOf(':') + 1) + "_0_" + r.opt("interest", "0") + "_0_" + r.opt("gender", "0") + "_" + r.opt("age", "0") + "_" + r.opt("isself", "0");
                q.user = r.user;
                q.text = text;
                q.interests = r.opt("interest", "");
                q.time = System.currentTimeMillis();
                b.questions.add(q);
                return "";
            }
            throw new Fail(404, "User not found");
        }
        if (target.blocked.contains(me.name)) throw new Fail(400, "Locked");
        if (to.equals(target.name) && !target.friends.contains(me.name)) throw new Fail(400, "Not friends");
        if (to.contains("!") && !me.mixerAsked.contains(target.name)) target.mixerAsked.add(me.name); // a Mixer chat: the card's owner was asked
        b.deliver(target.name, "m:1:" + me.name + to.substring(first(to).length()), text);
        b.questions.stream().filter(q -> q.id.equals(to)).findFirst().ifPresent(q -> answered(b, q, me.name)); // an answer in the question's chat
        me.points++;
        return "";
    }

    /** The push service's side: a push, as key/value pairs, for the user's device if it has a token. */
    static void push(Backend b, User to, String... kv) {
        if (to.pushId.isEmpty()) return;
        Map<String, String> push = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) push.put(kv[i], kv[i + 1]);
        synchronized (b) { b.pushes.computeIfAbsent(to.pushId, k -> new ArrayList<>()).add(push); }
    }

    static Object report(Backend b, Req r, String type, String about) {
        Map<String, String> m = new HashMap<>(r.params);
        m.put("type", type);
        m.put("about", about);
        m.put("time", String.valueOf(System.currentTimeMillis()));
        b.reports.add(m);
        return "";
    }

    /** Records an admin's call; the reports on the post, question or user it acted on are handled and leave the admins' lists. */
    static Object moderate(Backend b, Req r) {
        b.moderation.add(r.path + " " + new JSONObject(r.params));
        String on = r.opt("pid", r.opt("qid", r.opt("tousername", "")));
        for (Map<String, String> m : b.reports) if (on.equals(m.get("pid")) || on.equals(m.get("threadid")) || on.equals(m.get("reportusername"))) m.put("handled", "1");
        return "";
    }

    /** A user's first answer to a question: one more response to it, and one more question the user helped with. */
    static void answered(Backend b, Question q, String user) {
        if (q.answeredBy.add(user)) b.user(user).helped++;
    }

    /** The trust level the app reads as Reputation: -5 below zero points, else 1-5 by points. */
    static int repLevel(User u) {
        return u.points < 0 ? -5 : u.points < 100 ? 1 : u.points < 500 ? 2 : u.points < 1000 ? 3 : u.points < 5000 ? 4 : 5;
    }

    static Object file(Backend b, String key) {
        byte[] data = b.files.get(key);
        if (data == null && key.lastIndexOf('.') > 0) data = b.files.get(key.substring(0, key.lastIndexOf('.')));
        if (data == null) throw new Fail(404, "File not found");
        return data;
    }

    static Question question(Backend b, String qid) {
        // The asker's own calls send the key as user:time (edit) or as the ":"-led sent key (delete).
        for (Question q : b.questions)
            if (q.id.equals(qid) || qid.endsWith(q.id) || q.id.startsWith(qid + "_") || q.id.equals(q.user + qid)) return q;
        throw new Fail(404, "Question not found");
    }

    static Question ownQuestion(Backend b, Req r) {
        Question q = question(b, r.get("qid"));
        if (!q.user.equals(r.user)) throw new Fail(400, "Not allowed");
        return q;
    }

    static JSONObject tags(List<String> tagLists, List<String> types) throws Exception {
        Map<String, Integer> tags = new TreeMap<>(), kinds = new TreeMap<>();
        for (String list : tagLists) for (String t : list.split("[,;]")) if (!t.trim().isEmpty()) tags.merge(t.trim(), 1, Integer::sum);
        for (String t : types) kinds.merge(t, 1, Integer::sum);
        return new JSONObject().put("tags", counts(tags)).put("types", counts(kinds));
    }

    static JSONArray counts(Map<String, Integer> m) throws Exception {
        JSONArray out = new JSONArray();
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(m.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> e : sorted) out.put(new JSONObject().put("n", e.getKey()).put("c", e.getValue()));
        return out;
    }

    static JSONObject post(Post p, String viewer) throws Exception {
        return new JSONObject().put("pid", p.pid).put("u", p.user).put("txt", p.text).put("type", p.type).put("time", p.time)
                .put("like", p.likes.size()).put("pin", p.pin);
    }

    static List<Post> page(Backend b, String board, Req r, java.util.function.Predicate<Post> keep) {
        return page(b, board, r, keep, null);
    }

    /** A page of the board's posts, newest first or in the given order. */
    static List<Post> page(Backend b, String board, Req r, java.util.function.Predicate<Post> keep, Comparator<Post> order) {
        List<Post> all = new ArrayList<>(b.board(board).values());
        Collections.reverse(all);
        if (order != null) all.sort(order);
        return all.stream().filter(p -> p.locked < System.currentTimeMillis() && !b.user(r.user).blocked.contains(p.user) && keep.test(p))
                .skip(r.num("offset", 0)).limit(board.equals("pulse") ? 50 : PAGE).collect(Collectors.toList());
    }

    static Post postOf(Backend b, String board, Req r) {
        Post p = b.board(board).get(r.get("pid"));
        if (p == null) throw new Fail(404, "Post not found");
        return p;
    }

    static Comment commentOf(Post p, String cid) {
        for (Comment c : p.comments) if (c.cid.equals(cid)) return c;
        throw new Fail(404, "Comment not found");
    }

    /** The endpoints every board shares: add/get/edit/delete posts and comments, likes, reports, blocks. */
    static void board(Backend b, String name, String prefix, String sep) {
        b.route(prefix + "addpost", r -> {
            Post p = new Post();
            p.pid = r.user + sep + b.nextId();
            p.user = r.user;
            p.text = r.get("text");
            p.type = r.opt("convoType", "t");
            p.title = r.opt("title", "");
            p.tags = r.opt("tags", "");
            p.topic = r.opt("topicID", "");
            p.cat = r.num("interest", 0);
            p.scope = r.num("scope", 0);
            p.self = r.num("isSelf", 0);
            p.time = System.currentTimeMillis();
            b.board(name).put(p.pid, p);
            b.user(r.user).points++;
            for (User o : b.users.values()) // the push service tells the other users of a new Tip or Ponder (no cid: a post)
                if ((name.equals("tips") || name.equals("ponder")) && !o.name.equals(r.user)) push(b, o, "topic", name, "pid", p.pid, "message", p.text, "messagetype", p.type, "time", String.valueOf(p.time));
            return p.pid;
        });
        b.route(prefix + "addcomment", r -> {
            Post p = postOf(b, name, r);
            if (p.locked > System.currentTimeMillis()) throw new Fail(400, "Post locked");
            Comment c = new Comment();
            c.cid = b.nextId();
            c.user = r.user;
            c.text = r.get("text");
            c.type = r.opt("convoType", "t");
            c.time = System.currentTimeMillis();
            p.comments.add(c);
            User owner = b.user(p.user);
            if (!name.equals("vip") && !name.equals("gallery") && !p.user.equals(r.user)) // the push service tells a Tip's, Ponder's or pulse post's author of the new comment
                push(b, owner, "topic", name, "pid", p.pid, "cid", c.cid, "message", c.text, "scope", String.valueOf(p.scope), "messagetype", c.type, "time", String.valueOf(c.time), "fromusername", r.user);
            return c.cid;
        });
        b.route(prefix + "getcomments", r -> {
            JSONArray out = new JSONArray();
            for (Comment c : postOf(b, name, r).comments.stream().skip(r.num("offset", 0)).collect(Collectors.toList()))
                out.put(new JSONObject().put("cid", c.cid).put("u", c.user).put("txt", c.text).put("time", c.time).put("type", c.type)
                        .put("like", c.likes.size()).put("pin", c.pin));
            return out;
        });
        b.route(prefix + "like", r -> {
            Post p = postOf(b, name, r);
            String cid = r.opt("cid", "");
            boolean unlike = r.opt("unlike", "0").equals("1");
            if (r.opt("isPinned", "0").equals("1") || r.opt("isLock", "0").equals("1")) {
                if (!p.user.equals(r.user)) throw new Fail(400, "Not allowed");
                if (r.opt("isLock", "0").equals("1")) p.pin = p.pin == 2 ? 0 : 2;
                else if (cid.isEmpty()) p.pin = p.pin == 1 ? 0 : 1;
                else { Comment c = commentOf(p, cid); c.pin = c.pin == 1 ? 0 : 1; b.user(c.user).hearts += c.pin == 1 ? 1 : -1; } // a pinned answer helped: a Paradise heart
                return "";
            }
            Set<String> likes = cid.isEmpty() ? p.likes : commentOf(p, cid).likes;
            if (unlike) likes.remove(r.user); else if (likes.add(r.user)) b.user(cid.isEmpty() ? p.user : commentOf(p, cid).user).points++;
            return "";
        });
        b.route(prefix + "delete", r -> {
            Post p = postOf(b, name, r);
            String cid = r.opt("cid", "");
            if (cid.isEmpty()) {
                if (!p.user.equals(r.user)) throw new Fail(400, "Not allowed");
                b.board(name).remove(p.pid);
            } else {
                Comment c = commentOf(p, cid);
                if (!c.user.equals(r.user) && !p.user.equals(r.user)) throw new Fail(400, "Not allowed");
                p.comments.remove(c);
            }
            return "";
        });
        b.route(prefix + "edit", r -> {
            Post p = postOf(b, name, r);
            if (!p.user.equals(r.user)) throw new Fail(400, "Not allowed");
            p.text = r.get("text");
            return "";
        });
        b.route(prefix + "report", r -> {
            String pid = r.opt("pid", "");
            if (b.board(name).containsKey(pid)) b.board(name).get(pid).reports++;
            return report(b, r, name, pid.isEmpty() ? "" : first(pid));
        });
        b.route(prefix + "block", r -> {
            String who = r.get("tousername").toLowerCase();
            Set<String> blocked = b.user(r.user).blocked;
            String option = r.opt("option", "block");
            if (option.equals("unblockall")) blocked.clear(); else if (option.equals("unblock")) blocked.remove(who); else blocked.add(who);
            return "";
        });
    }
}
