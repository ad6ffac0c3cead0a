// The phone: a plain stand-in for an Android device, for this build. It starts the app on the
// Robolectric host as Android does (the Application from the manifest, then the launcher activity),
// reads user actions one a line, and after each prints what the screen shows. It is the device,
// not a part of the app. Actions (ids are the view id names of the layouts):
//   tap ID|TEXT, longpress ID|TEXT, doubletap ID|TEXT, type ID TEXT, enter ID (the keyboard's action key),
//   fling [ID] [up], pull [ID|TEXT] (pull to refresh), link TEXT, menu TEXT, spinner ID ENTRY,
//   back, wait [SECONDS], push key=value;key=value..., open N, reply N TEXT (a shown notification),
//   share text TEXT, share image PATH, pick PATH (the gallery app hands the file back), managespace, restart (the app's process ends and the phone starts it
//   again from its launcher; the app's data stays: stubs/run starts the next phone on the data this one kept),
//   allow (grants the permissions the app asked for last), screenshot FILE.png, screen, quit.  Lines starting with # are skipped.
//   Where several views have one id or text, "ID N" names the Nth on the screen (tap itemImage 3).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON) // the Application is made at start(), after a restart's data is back
public class Phone {
    static PrintStream out = System.out;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toastsShown;
    /** The last intent that went to another app (a mail app, a browser): the phone has none. */
    public Intent leftApp;
    /** This phone's push token (a restart keeps it; the app takes none under 24 characters); the push service hands it to the app once the network is up. */
    private final String pushToken = "phone-token-" + (System.getProperty("phone.data") != null
            ? Paths.get(System.getProperty("phone.data")).getFileName() : java.util.UUID.randomUUID());
    private boolean tokenGiven;

    public static void main(String[] args) throws Exception {
        // Robolectric loads this class again in its sandbox: the file name goes over as a property.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("phone.input", args[0]);
        Result r = new JUnitCore().run(Phone.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        keptData(false);
        start();
        out.println(screen());
        String input = System.getProperty("phone.input");
        try (InputStream in = input == null ? new FileInputStream(FileDescriptor.in) : new FileInputStream(input)) {
            for (String line; (line = readLine(in)) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("quit")) break;
                out.println("> " + line);
                try {
                    act(line);
                } catch (RuntimeException e) {
                    out.println("! " + e);
                }
                out.println(screen());
            }
        }
    }

    /** An action line, read byte by byte: what follows stays unread for the phone that a restart starts. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; line.write(b)) if (b < 0) return line.size() > 0 ? line.toString("UTF-8") : null;
        return line.toString("UTF-8");
    }

    /**
     * The app's data (databases, shared_prefs, files) that a restart keeps, in the folder the setting
     * phone.data names: saved there when the process ends, put back before the next one makes the app.
     */
    private static void keptData(boolean save) throws Exception {
        String kept = System.getProperty("phone.data");
        if (kept == null && save) throw new IllegalStateException("a restart needs stubs/run (the setting phone.data)");
        if (kept == null) return;
        if (save) {
            // as the process ends: the preferences the app applied reach their files
            ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
            Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
            copy(data, Paths.get(kept, data.getFileName().toString()));
            return;
        }
        try (Stream<Path> dirs = Files.list(Paths.get(kept))) {
            for (Path d : (Iterable<Path>) dirs::iterator) copy(d, RuntimeEnvironment.getTempDirectory().createIfNotExists(d.getFileName().toString()));
        }
    }

    /** Replaces a folder's copy with the folder. */
    private static void copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) try (Stream<Path> old = Files.walk(to)) {
            old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(f)) Files.createDirectories(to.resolve(from.relativize(f).toString()));
                else Files.copy(f, to.resolve(from.relativize(f).toString()));
            }
        }
    }

    /**
     * Starts the app: the manifest's Application is made by Robolectric; its content providers, which
     * Android makes at start and Robolectric only on first use, are made here; then the launcher.
     */
    public Phone start() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void launch(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            c = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (c == null) {
                out.println("(started intent that no activity of the app takes: " + intent + ")");
                return;
            }
            intent.setComponent(c);
        }
        try {
            Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent);
            if (!stack.isEmpty()) stack.peek().pause();
            stack.push(ctl);
            ctl.setup();
        } catch (ClassNotFoundException e) {
            out.println("(started intent for a class the build lacks: " + c.getClassName() + ")");
        }
    }

    /** Lets the main Looper run what is due, starts activities the app asked for, pops finished ones. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            if (top() != null) refresh(top().getWindow().getDecorView());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getType() == null && next.getData() != null && "content".equals(next.getData().getScheme())) {
                    // as Android does: a content address takes its type from the provider
                    next.setDataAndType(next.getData(), RuntimeEnvironment.getApplication().getContentResolver().getType(next.getData()));
                }
                if (next.getComponent() != null && !next.getComponent().getPackageName()
                        .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    out.println("(started intent: " + next + ")");
                    leftApp = next;
                } else if (next.getComponent() == null && next.getPackage() == null
                        && next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()) == null) {
                    out.println("(started intent: " + next + (next.getData() != null ? " " + next.getData() : "") + ")");
                    leftApp = next;
                } else {
                    launch(next);
                }
                continue;
            }
            Activity top = top();
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                ShadowActivity s = shadowOf(done.get());
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity parent = top();
                    try {
                        shadowOf(parent).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        // the phone itself opened the screen (a share, "Manage space"): no result
                    }
                    stack.peek().resume();
                }
                continue;
            }
            break;
        }
    }

    /** The screen's refresh: scrolling views move on as they do when the screen is drawn. */
    private static void refresh(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) refresh(g.getChildAt(i));
        }
    }

    /** Lets time pass on the main Looper while the network's threads answer; pushes arrive. */
    public void waitNetwork(double seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
            if (i % 5 == 4) receivePushes();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    /** The push service: gives the app its token, then delivers what the backend holds for it. */
    private void receivePushes() {
        String backend = System.getProperty("backend.url");
        if (backend == null) return;
        try {
            Class<?> cls = Class.forName(RuntimeEnvironment.getApplication().getPackageName() + ".services.RalvoVelMessagingService");
            if (!tokenGiven) {
                tokenGiven = true;
                Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
                cls.getMethod("onNewToken", String.class).invoke(service, pushToken);
                return;
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend + "/push_poll?token=" + pushToken).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            org.json.JSONArray pushes = new org.json.JSONArray(body.isEmpty() ? "[]" : body);
            for (int i = 0; i < pushes.length(); i++) {
                org.json.JSONObject p = pushes.getJSONObject(i);
                Bundle b = new Bundle();
                for (java.util.Iterator<String> k = p.keys(); k.hasNext(); ) {
                    String key = k.next();
                    b.putString(key, p.getString(key));
                }
                out.println("(push received: " + p + ")");
                push(b);
                settle();
            }
        } catch (Exception e) {
            out.println("(push service: " + e + ")");
        }
    }

    public void act(String line) throws Exception {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": tap(find(arg)); break;
            case "longpress": longpress(find(arg)); break;
            case "doubletap": { // two taps a tenth of a second apart
                View v = find(arg);
                tap(v);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                tap(v);
                break;
            }
            case "enter": { // the keyboard's action key: a multi-line field takes a new line
                EditorInfo ei = new EditorInfo();
                InputConnection ic = find(arg).onCreateInputConnection(ei);
                if (ic == null) throw new IllegalArgumentException("'" + arg + "' takes no typing");
                if ((ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) ic.commitText("\n", 1);
                else ic.performEditorAction(ei.imeOptions & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "pull": { // pull to refresh: the layout shows its spinner and tells its listener
                View v = arg.isEmpty() ? scrolling(root(), SwipeRefreshLayout.class, 0) : find(arg);
                while (v != null && !(v instanceof SwipeRefreshLayout)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (v == null) throw new IllegalArgumentException("nothing to pull on the screen");
                if (!v.isEnabled()) throw new IllegalArgumentException("the screen takes no pull now");
                ((SwipeRefreshLayout) v).setRefreshing(true);
                SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(v, "mListener");
                if (l != null) l.onRefresh();
                break;
            }
            case "type": {
                String[] a = arg.split(" ", 2);
                ((TextView) find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "menu": pickMenu(arg); break;
            case "fling": { // to the end (or with "up", the start) of a list or scroll view, half a screen at a time
                String[] a = arg.split(" ");
                int way = a[a.length - 1].equals("up") ? -1 : 1;
                View v = a[0].isEmpty() || a[0].equals("up") ? scrolling(root(), View.class, way) : find(a[0]);
                if (v == null) throw new IllegalArgumentException("nothing to scroll on the screen");
                for (int i = 0; i < 500 && v.canScrollVertically(way); i++) v.scrollBy(0, way * Math.max(1, v.getHeight() / 2));
                break;
            }
            case "link":
                if (!link(root(), arg)) throw new IllegalArgumentException("no link '" + arg + "' on the screen");
                break;
            case "spinner": {
                String[] a = arg.split(" ", 2);
                AdapterView<?> v = (AdapterView<?>) find(a[0]);
                for (int i = 0; i < v.getCount(); i++) {
                    if (String.valueOf(v.getItemAtPosition(i)).equals(a[1])) {
                        v.setSelection(i);
                        break;
                    }
                }
                break;
            }
            case "back":
                if (shownPopupWindow() != null) shownPopupWindow().dismiss();
                else if (shownDialog() != null) shownDialog().cancel();
                else top().onBackPressed();
                break;
            case "wait": waitNetwork(arg.isEmpty() ? 3 : Double.parseDouble(arg)); break;
            case "push": push(arg); break;
            case "open": { // a tap on a shown notification starts its screens over the app's
                StatusBarNotification sbn = notification(arg);
                Intent[] screens = shadowOf(sbn.getNotification().contentIntent).getSavedIntents();
                for (int i = 0; i < screens.length; i++) {
                    // as Android does, a first screen that is the root of the app's task brings that task to the front
                    if (i > 0 || stack.isEmpty() || !stack.peekLast().get().getComponentName().equals(screens[0].getComponent())) launch(new Intent(screens[i]));
                }
                if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(sbn.getTag(), sbn.getId());
                break;
            }
            case "reply": { // types into a shown notification's reply action and sends it
                String[] a = arg.split(" ", 2);
                Notification.Action reply = null;
                Notification.Action[] actions = notification(a[0]).getNotification().actions;
                for (int i = 0; actions != null && i < actions.length; i++) if (reply == null && actions[i].getRemoteInputs() != null) reply = actions[i];
                if (reply == null) throw new IllegalArgumentException("notification " + a[0] + " takes no reply");
                Bundle typed = new Bundle();
                for (RemoteInput r : reply.getRemoteInputs()) typed.putCharSequence(r.getResultKey(), a.length > 1 ? a[1] : "");
                Intent sent = new Intent(shadowOf(reply.actionIntent).getSavedIntent());
                RemoteInput.addResultsToIntent(reply.getRemoteInputs(), sent, typed);
                Robolectric.buildService(Class.forName(sent.getComponent().getClassName()).asSubclass(android.app.Service.class), sent).create().startCommand(0, 1);
                break;
            }
            case "share": {
                String[] a = arg.split(" ", 2);
                Intent i = new Intent(Intent.ACTION_SEND);
                if (a[0].equals("image")) {
                    i.setType("image/png");
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(a[1])));
                } else {
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, a[1]);
                }
                launch(i);
                break;
            }
            case "pick": // the gallery app answers the app's request (the intent that left the app) with this file
                if (leftApp == null) throw new IllegalArgumentException("the app asked no other app for a file");
                shadowOf(top()).receiveResult(leftApp, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new java.io.File(arg))));
                leftApp = null;
                break;
            case "restart": // the process ends with the exit code that tells stubs/run to start the app again
                keptData(true);
                out.println("(the app's process ends; the phone starts the app again)");
                System.exit(3);
                break;
            case "managespace": {
                Application app = RuntimeEnvironment.getApplication();
                String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName;
                launch(new Intent().setClassName(app, name));
                break;
            }
            case "allow": { // the user answers Allow to the system's question for what the app asked last
                ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
                if (r == null) throw new IllegalArgumentException("the app asked for no permission");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
                // the system's permission screen answers the request the activity started, which completes it
                shadowOf(top()).receiveResult(top().getPackageManager().buildRequestPermissionsIntent(r.requestedPermissions), Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[r.requestedPermissions.length]));
                break;
            }
            case "screenshot": screenshot(arg); break;
            case "screen": break;
            default: out.println("! unknown action: " + w[0]);
        }
        settle();
        waitNetwork(1); // a person takes a moment before the next action
    }

    /** A long press lands on the nearest view that takes it, or on the row of a list it is in. */
    private static void longpress(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isLongClickable() && !(p instanceof AbsListView)) break;
            if (p.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) p.getParent();
                int position = list.getPositionForView(p);
                if (list.getOnItemLongClickListener() == null
                        || !list.getOnItemLongClickListener().onItemLongClick(list, p, position, list.getItemIdAtPosition(position)))
                    list.showContextMenuForChild(p);
                return;
            }
        }
        clickable(v).performLongClick();
    }

    /** A tap lands on the nearest view that takes clicks, or picks the row of a list it is in. */
    private static void tap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) break;
            if (p.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View c = clickable(v);
        if (!c.isEnabled()) {
            out.println("(" + (c instanceof TextView ? ((TextView) c).getText() : idName(c)) + " is disabled: the tap does nothing)");
            return;
        }
        c.performClick();
    }

    /** A tap on a label lands on the nearest view that takes clicks. */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.isLongClickable()) return p;
        }
        return v;
    }

    /** Delivers a push message to the app's messaging service, as the device's push client would. */
    public void push(String keyValues) throws Exception {
        Bundle b = new Bundle();
        for (String kv : keyValues.split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) b.putString(kv.substring(0, eq).trim(), kv.substring(eq + 1));
        }
        push(b);
    }

    private void push(Bundle b) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<?> cls = Class.forName(app.getPackageName() + ".services.RalvoVelMessagingService");
        Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
        // The push client calls the service on a worker thread, as Firebase does; the main Looper runs meanwhile.
        Exception[] failed = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                cls.getMethod("onMessageReceived", com.google.firebase.messaging.RemoteMessage.class)
                        .invoke(service, new com.google.firebase.messaging.RemoteMessage(b));
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        worker.start();
        for (long last = System.nanoTime(), now; worker.isAlive(); last = now) { // the phone's clock moves as the worker waits
            worker.join(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((now = System.nanoTime()) - last));
        }
        if (failed[0] != null) throw failed[0];
    }

    private Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static Context activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private View root() {
        Dialog d = shownDialog();
        if (d != null && d.getWindow() != null) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** The popup window shown over the front screen, if one is. */
    private PopupWindow shownPopupWindow() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (w == null || !w.isShowing() || w.getContentView() == null) return null;
        return activityOf(w.getContentView().getContext()) == top() ? w : null;
    }

    /** A view of the front window by id name, else by its text or description; "KEY N" is the Nth of several. */
    public View find(String key) {
        List<View> found = findAll(key);
        int n = 1, sp = key.lastIndexOf(' ');
        if (found.isEmpty() && sp > 0 && key.substring(sp + 1).matches("[1-9][0-9]*")) {
            n = Integer.parseInt(key.substring(sp + 1));
            found = findAll(key = key.substring(0, sp));
        }
        if (found.size() < n) throw new IllegalArgumentException("no view '" + key + "'" + (n > 1 ? " number " + n : "") + " on the screen");
        return found.get(n - 1);
    }

    private List<View> findAll(String key) {
        List<View> found = new ArrayList<>();
        for (int pass = 0; pass < 2 && found.isEmpty(); pass++) { // by id or text, else by description
            PopupWindow w = shownPopupWindow(); // over the screen, but need not cover it
            if (w != null) find(w.getContentView(), key, pass == 1, found);
            find(root(), key, pass == 1, found);
        }
        return found;
    }

    private void find(View v, String key, boolean described, List<View> found) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (described ? key.equals(String.valueOf(v.getContentDescription())) : key.equals(idName(v))
                || v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()))) {
            found.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), key, described, found);
        }
    }

    /** The first visible view of a kind on the screen that can scroll that way (0: any of that kind). */
    private static View scrolling(View v, Class<? extends View> kind, int way) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return null;
        if (kind.isInstance(v) && (way == 0 || v.canScrollVertically(way))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = scrolling(((ViewGroup) v).getChildAt(i), kind, way);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the link that shows this text inside a visible text. */
    private boolean link(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return false;
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned t = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : t.getSpans(0, t.length(), ClickableSpan.class)) {
                if (t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString().equals(text)) {
                    span.onClick(v);
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (link(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void pickMenu(String text) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            MenuItem item = findItem(popup.getMenu(), text);
            if (item != null && unusable(item)) return;
            if (item != null) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                popup.dismiss();
                return;
            }
        }
        Menu menu = shadowOf(top()).getOptionsMenu();
        MenuItem item = menu == null ? null : findItem(menu, text);
        if (item == null) throw new IllegalArgumentException("no menu item '" + text + "'");
        if (!unusable(item)) top().onOptionsItemSelected(item);
    }

    /** A hidden or disabled menu item takes no tap. */
    private static boolean unusable(MenuItem item) {
        if (item.isVisible() && item.isEnabled()) return false;
        out.println("(menu item '" + item.getTitle() + "' is " + (item.isVisible() ? "disabled" : "hidden") + ": the tap does nothing)");
        return true;
    }

    private static MenuItem findItem(Menu menu, String text) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (text.equals(String.valueOf(m.getTitle())) || text.equals(idName(m.getItemId()))) return m;
        }
        return null;
    }

    /** The screen as text: the activity, a shown dialog or popup window, the visible texts with their id names. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("[screen] ").append(top == null ? "(none)" : top.getClass().getSimpleName()).append('\n');
        if (top == null) return sb.toString();
        dump(top.getWindow().getDecorView(), sb, "  ");
        Dialog d = shownDialog();
        if (d != null && d.getWindow() != null) {
            sb.append("[dialog]\n");
            dump(d.getWindow().getDecorView(), sb, "  ");
        }
        if (shownPopupWindow() != null) {
            sb.append("[popup window]\n");
            dump(shownPopupWindow().getContentView(), sb, "  ");
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            sb.append("[popup]");
            for (int i = 0; i < popup.getMenu().size(); i++) sb.append(" | ").append(popup.getMenu().getItem(i).getTitle());
            sb.append('\n');
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            String toast = ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text");
            if (toast != null) sb.append("[toast] ").append(toast).append('\n');
        }
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        for (int i = 0; i < shown.length; i++) {
            Notification n = shown[i].getNotification();
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            Parcelable[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (text == null && messages != null && messages.length > 0) text = ((Bundle) messages[messages.length - 1]).getCharSequence("text");
            sb.append("[notification ").append(i + 1).append("] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ').append(text);
            for (int a = 0; n.actions != null && a < n.actions.length; a++) sb.append(" | ").append(n.actions[a].title);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The Nth notification the screen print lists. */
    private static StatusBarNotification notification(String n) {
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        int i = Integer.parseInt(n.trim());
        if (i < 1 || i > shown.length) throw new IllegalArgumentException("no notification " + n);
        return shown[i - 1];
    }

    private static void dump(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        String id = idName(v);
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if ((t != null && t.length() > 0) || id != null) {
                sb.append(indent).append(id == null ? "-" : id).append(": ")
                        .append(v instanceof EditText ? "[" + t + "]" + (hint != null && t.length() == 0 ? " (" + hint + ")" : "") : t)
                        .append('\n');
            }
        } else if (id != null && v.isClickable()) {
            sb.append(indent).append(id).append(": <").append(v.getClass().getSimpleName()).append(">\n");
        } else if (v instanceof android.widget.ImageView && v.isClickable() && v.getContentDescription() != null) {
            sb.append(indent).append("-: <").append(v.getClass().getSimpleName()).append("> (").append(v.getContentDescription()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, indent);
        }
    }

    private static String idName(View v) {
        return idName(v.getId());
    }

    private static String idName(int id) {
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Saves the front window as a PNG. */
    public void screenshot(String file) throws Exception {
        View root = root();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream f = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("(saved " + file + ")");
    }
}
