/*
 * Runs process-wide startup. onCreate sets up DBFlow and the app context, then initialize reads
 * the installed version, loads user preferences and warms the caches, contact list, backups and
 * voice player setting. When a logged-in user's saved version code differs from the installed one,
 * initialize also applies one-off migrations. Last, the stored theme choice picks the default
 * night mode. initialize keeps a static flag under a class lock, so its body runs once per process
 * even if other entry points call it with an application context.
 */
package co.ralvovel.ralvovel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import app.backup.ChatBackup;
import app.backup.ErrorLogger;
import app.cache.BitmapCache;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.SoundPlayer;
import app.model.LogTag;
import app.network.AccountMisc;
import app.settings.UserPrefs;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import app.data.AppDatabase;

import data.FavoriteDao;
import data.UpgradeDao;

import app.core.AppContext;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class RalvoVelApplication extends Application {
    /**
     * Set on the first call to initialize and never cleared, so it guards the whole startup body.
     */
    private static boolean initialized = false;
    public static String versionName;
    public static int versionCode;

    /**
     * Because the method is synchronized and static, concurrent callers wait until the first call
     * finishes. Later callers then see initialized as true and return at once.
     */
    synchronized public static void initialize(Context applicationContext) {
        if (!initialized) {
            initialized = true;

            // get version name
            try {
                // Both values come from the package's own PackageInfo. On any failure they fall
                // back to "0.0" and 0, so the later version comparison treats the install as
                // version 0.
                versionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
                versionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
                if (versionName == null) {
                    versionName = "0.0";
                }
            } catch (Exception e) {
                versionName = "0.0";
                versionCode = 0;
                ErrorLogger.log(LogTag.Global, "Failed to get version information");
            }

            // Preferences load first because the following steps read from them, for example the
            // owner username passed to ContactCache.init and the audio output source given to the
            // voice player.
            UserPrefs.getInstance().load(applicationContext);
            BitmapCache.getInstance().init(applicationContext);
            SoundPlayer.getInstance().reset();
            MediaCache2.getInstance().init(applicationContext);
            ConversationStore.getInstance().reset();
            ContactCache.getInstance().init(UserPrefs.getInstance().getOwnerUsername());
            ChatBackup.loadAndPrune();
            ContactCache.getInstance().refresh();
            VoicePlayerView.setSpeakerOutSource(UserPrefs.getInstance().cache.getAudioMsgOutSource());

            // Run migrations when the saved version differs from the installed one
            String userId = ContactCache.getInstance().getCurrentUserId();
            // Migrations need a current user and a version change. Each block then runs when the
            // saved version is below its threshold, so an upgrade from a saved version of 120 runs
            // every block in order. In the first block, 12 friends give 12 + 300 = 312 total
            // subscriptions.
            if (userId != null && !userId.isEmpty() && RalvoVelApplication.versionCode != UserPrefs.getInstance().getVersionSaved()) {
                // Update total subscriptions for older versiorns
                if (UserPrefs.getInstance().getVersionSaved() < 130)
                    UserPrefs.getInstance().setTotalSubscriptions(ContactCache.getInstance().getFriends().size() + 300);


                // Only users whose real discoverable flag is on are moved: that flag is turned
                // off, and nearby plus the paradise badge are enabled instead.
                if (UserPrefs.getInstance().getVersionSaved() < 135 && UserPrefs.getInstance().cache.isDiscoverableReal()) {
                    UserPrefs.getInstance().cache.setDiscoverableReal(false);
                    UserPrefs.getInstance().cache.setNearbyEnabled(true);
                    UserPrefs.getInstance().setBadgingParadise(true);
                }

                if (UserPrefs.getInstance().getVersionSaved() < 144) {
                    FavoriteDao.setAllFavorites();
                }

                if (UserPrefs.getInstance().getVersionSaved() < 166) {
                    UserPrefs.getInstance().incrementThankedCount();
                }

                if (UserPrefs.getInstance().getVersionSaved() < 177) {
                    UpgradeDao.upgradeV15();
                    ContactCache.getInstance().getCurrentContact().statusText = "";
                }

                if (UserPrefs.getInstance().getVersionSaved() < 183) {
                    // Migrate the legacy notification sound preference
                    SharedPreferences sp = applicationContext.getSharedPreferences("RalvoVelPreferences", Context.MODE_PRIVATE);
                    // A missing legacy key counts as true and gives category 0. False maps to
                    // category 2, which resolveSoundUri in the messaging service treats as no
                    // sound.
                    UserPrefs.getInstance().cache.setNotificationSoundCategory(sp.getBoolean("EnableNotificationSound", true) == true ? 0 : 2);
                }

                if (UserPrefs.getInstance().getVersionSaved() < 192 && UserPrefs.getInstance().cache.isPaidUser()) {
                    UserPrefs.getInstance().cache.setMsgReactDefault(60);
                }

                // Runs with no listener, so its outcome is not observed here.
                AccountMisc accountMisc = new AccountMisc();
                accountMisc.setListener(null);
                accountMisc.execute();

            }
        }
    }

    private static void applyDefaultNightMode() {
        // A value of 0 follows the system, 1 forces light and 2 forces dark. Any other value
        // leaves the current default night mode untouched.
        int appTheme = UserPrefs.getInstance().cache.getAppTheme();
        switch (appTheme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;

            case 2: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
            case 1: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // DBFlow is configured with AppDatabase before anything else, so the DAO calls in the
        // migration steps run after database setup.
        FlowConfig flowConfig =
                new FlowConfig.Builder(this).addDatabase(new AppDatabase()).build();
        FlowManager.init(flowConfig);

        AppContext.getInstance().init(this);
        initialize(this);
        // Must follow initialize, which loads the preferences that the theme value is read from.
        applyDefaultNightMode();
    }
}
