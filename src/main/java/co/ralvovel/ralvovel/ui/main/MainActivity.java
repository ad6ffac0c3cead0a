/*
 * Hosts the five home tabs and keeps one fragment per tab in the support fragment manager under a
 * fixed tag, showing the selected tab and hiding the rest. onCreate takes the tab from saved state
 * or UserPrefs and builds the bottom navigation with badges from UserPrefs. It then reattaches
 * fragments that survived recreation and runs the login, PIN, account sync and premium checks. As
 * ListenerHub's channel handler, send raises update dialogs from a sync result, reply toggles tab
 * badges, and message shows toasts; reply and message move their work onto the UI thread. Update
 * dialogs lead to the Play in-app update flow, with the store listing as fallback.
 */
package co.ralvovel.ralvovel.ui.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.socialize.SocializeFragment;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.meowBottomLayout.MeowBottomNavigation;
import co.ralvovel.ralvovel.ui.more.FragmentMore;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;
import co.ralvovel.ralvovel.ui.more.account.SettingPinActivity;
import co.ralvovel.ralvovel.ui.pulse.PulseFragment;
import co.ralvovel.ralvovel.ui.questions.FragmentQuestions;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.SyncProcessor;
import app.cache.UiUtils;

import app.model.ActionType;
import app.model.ActivityType;
import app.model.HomeSection;
import app.model.LogTag;

import app.billing.BillingManager;
import app.billing.PremiumBillingManager;

import app.settings.UserPrefs;

import app.network.AccountSync;

import app.paradise.ParadiseFragment;

import app.backup.ErrorLogger;

import app.questions.QuestionsState;

import com.google.android.play.core.appupdate.AppUpdateManager;

public class MainActivity extends RalvoVelBaseActivity implements ListenerHub.ChannelHandler {

	/**
	 * One fragment per tab, null until created or found by tag; hideOtherFragments skips null
	 * ones.
	 */
	private Fragment pulseFragment;
	private Fragment questionsFragment;
	private Fragment paradiseFragment;
	private Fragment socializeFragment;
	private Fragment moreFragment;
	/**
	 * Tab shown now; selectTab compares it with the requested tab to detect a repeated tap and
	 * saves it to UserPrefs, and it is also written to instance state.
	 */
	private HomeSection currentTab;
	/**
	 * True once instance state was saved, so a recreated activity skips the PIN prompt, account
	 * sync and premium check.
	 */
	private boolean isRotated;


	/**
	 * navigates to the app's store listing
	 */
	private void openPlayStore() {
		// The market scheme is tried first; if opening it throws, the web listing for the same
		// package id is opened instead.
		try {
			UiUtils.openUri(Uri.parse("market://details?id=" + getPackageName()), this);
		} catch (Exception e) {
			UiUtils.openUri(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()), this);
		}
	}

	/**
	 * hides every tab fragment except the given one
	 *
	 * @param currentFragView fragment to keep visible
	 * @return the pending transaction
	 */
	private FragmentTransaction hideOtherFragments(Fragment currentFragView) {
		// The transaction is only built here; callers add or show their own fragment and commit
		// it.
		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
		if (questionsFragment != null && currentFragView != questionsFragment)
			fragTrans.hide(questionsFragment);

		if (pulseFragment != null && currentFragView != pulseFragment)
			fragTrans.hide(pulseFragment);

		if (paradiseFragment != null && currentFragView != paradiseFragment)
			fragTrans.hide(paradiseFragment);

		if (socializeFragment != null && currentFragView != socializeFragment)
			fragTrans.hide(socializeFragment);

		if (moreFragment != null && currentFragView != moreFragment)
			fragTrans.hide(moreFragment);

		return fragTrans;
	}

	/**
	 * shows a short toast
	 *
	 * @param message
	 */
	private void showToast(String message) {
		UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
	}

	private void openAccountSettings(DialogInterface dialog, int which) {
		startActivity(SettingAccountActivity.createIntentWithPrompt(this, true));
	}

	/**
	 * Badge positions are HomeSection ordinals, matching the ids given in setupBottomNavigation.
	 * Questions and Paradise actions are also forwarded to ListenerHub, and Socialize calls
	 * viewNotify. Action types not listed change nothing.
	 */
	private void updateBottomTab(ActionType actionType, boolean state) {
		MeowBottomNavigation bnMenu = findViewById(R.id.bottomMenu);
		switch (actionType) {
			case Ask:
			case Answer:
				bnMenu.setBadgeVisible(HomeSection.Questions.ordinal(), state);
				ListenerHub.replyContent(actionType, state);
				break;
			case Pulse:
				bnMenu.setBadgeVisible(HomeSection.Pulse.ordinal(), state);
				break;
			case Paradise:
			case Ponder:
			case Tips:
			case DiscoverUser:
				bnMenu.setBadgeVisible(HomeSection.Paradise.ordinal(), state);
				ListenerHub.sessionEnter(actionType, state);
				break;
			case Socialize:
				bnMenu.setBadgeVisible(HomeSection.Socialize.ordinal(), state);
				ListenerHub.viewNotify();
				break;
		}
	}

	private kotlin.Unit onTabSelected(MeowBottomNavigation.NavItem tab) {
		// Tab ids are HomeSection ordinals; an id at or past the enum length falls back to
		// Questions.
		HomeSection selectedTab = tab.getId() < HomeSection.values().length ? HomeSection.values()[tab.getId()] : HomeSection.Questions;
		selectTab(selectedTab);
		// The navigation listener is a Kotlin function type, so Unit must be returned.
		return kotlin.Unit.INSTANCE;
	}


	/**
	 * exit button of the update-required dialog
	 *
	 * @param dialog
	 * @param which
	 */
	private void onExitClicked(DialogInterface dialog, int which) {
		finish();
	}

	private void onUpdateClicked(DialogInterface dialog, int which) {
		requestAppUpdateInfo();
	}


	private void onNewVersionOkClicked(DialogInterface dialog, int which) {
		requestAppUpdateInfo();
	}


	/**
	 * The update flow starts only when availability is 2 and type 1 is allowed, with request code
	 * 1. Every other case opens the store listing, including an exception from starting the flow.
	 */
	private void onUpdateInfoAvailable(AppUpdateManager appUpdateManager, com.google.android.play.core.appupdate.AppUpdateInfo result) {
		if (result.updateAvailability() == 2) {
			if (result.isUpdateTypeAllowed(1)) {
				try {
					appUpdateManager.startUpdateFlowForResult(result, 1, this, 1);
				} catch (Exception e) {
					openPlayStore();
				}
			} else {
				openPlayStore();
			}
		} else {
			openPlayStore();
		}
	}

	private void onUpdateInfoFailed(Exception ex) {
		openPlayStore();
	}


	/**
	 * The new-task flag plus the MAIN action and LAUNCHER category match how a launcher starts the
	 * app.
	 */
	public static Intent createLaunchIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}

	/**
	 * sends users without an account to registration; otherwise asks for the PIN if one is set,
	 * starts the account sync and checks the premium state
	 */
	private void checkLoginAndPrompts() {
		// A null or empty user id means no account, so registration opens and none of the later
		// checks run.
		if (ContactCache.getInstance().getCurrentUserId() == null || ContactCache.getInstance().getCurrentUserId().isEmpty()) {
			// First-time user; push username/password screen
			startActivity(RegisterActivity.createIntent(this));
		} else if (!isRotated) {
			// If a PIN is set, ask for it
			if (UserPrefs.getInstance().cache.getPin().length() == 4)
				startActivityForResult(SettingPinActivity.createIntent(this, false), 100);


			// check remote
			AccountSync sync = new AccountSync();
			// Each callback moves to the UI thread and then posts again through a Handler there,
			// so the toast or ListenerHub.channelSend runs after the current UI work; the version
			// result is handed to the hub, not handled here.
			sync.setListener(new AccountSync.AccountSyncListener() {

						@Override
						public void onToast(String message) {
							runOnUiThread(() -> postToastMessage(message));
						}

						private void postToastMessage(String sentMessage) {
							new Handler().post(() -> showToastMessage(sentMessage));
						}

						private void showToastMessage(String sentMessage) {
							showToast(sentMessage);
						}

						@Override
						public void onVersionReady(SyncProcessor.SyncResult result) {
							runOnUiThread(() -> postVersionCheck(result));
						}


						private void postVersionCheck(SyncProcessor.SyncResult result) {
							new Handler().post(() -> checkVersion(result));
						}

						private void checkVersion(SyncProcessor.SyncResult result) {
							ListenerHub.channelSend(result);
						}
					}
			);
			sync.start();
			// Admins are always marked paid. Non-admins already marked paid get their purchases
			// restored, and a failure there is only logged.
			if (ContactCache.isAdmin()) {
				if (!UserPrefs.getInstance().cache.isPaidUser())
					UserPrefs.getInstance().cache.setPaidUser(true);
			} else if (UserPrefs.getInstance().cache.isPaidUser()) {
				try {

					new PremiumBillingManager(this, BillingManager.ProductType.PremiumSubscription).restorePurchases();

				} catch (Exception e) {
					ErrorLogger.log(LogTag.Other, "Failed to check premiumSubscriptionView");
				}
			}
		}
	}


	/**
	 * Update info is fetched asynchronously: success goes to onUpdateInfoAvailable, and failure
	 * opens the store listing.
	 */
	private void requestAppUpdateInfo() {
		AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);

		com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onUpdateInfoAvailable(appUpdateManager, appUpdateInfo));

		appUpdateInfoTask.addOnFailureListener(e -> onUpdateInfoFailed(e));
	}


	/**
	 * called whenever app needs to be updated
	 *
	 * @param result
	 */
	@Override
	public void send(SyncProcessor.SyncResult result) {
		// A null result does nothing. When deanonymizeDismissed is set, a dialog that cannot be
		// cancelled leaves only Exit, which finishes the activity, or Update.
		if (result != null) {
			// update is required
			if (result.deanonymizeDismissed) {
				androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
				dialog.setTitle("Update Needed");
				dialog.setMessage("This version of RalvoVel is outdated and is no longer being supported. Please update the app to continue using RalvoVel.");
				dialog.setButton(-2, "Exit", (di, i) -> onExitClicked(di, i));
				dialog.setButton(-1, "Update", (di, i) -> onUpdateClicked(di, i));
				dialog.setCancelable(false);
				dialog.show();


			} else if (result.deanonymizeRequested && !SyncProcessor.syncing) {
				// The shared flag is set before the dialog shows, so later results skip this
				// dialog while it stays true; Not Now only dismisses it.
				SyncProcessor.syncing = true;

				androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
				dialog.setTitle("New Version Available");
				dialog.setMessage("New version of RalvoVel is available. Please update the app to the latest version to see all the great new stuff! :)");
				dialog.setButton(-2, "Not Now", (DialogInterface.OnClickListener) null);
				dialog.setButton(-1, "Ok", (di, i) -> onNewVersionOkClicked(di, i));
				dialog.show();
			}
		}
	}

	@Override
	public void reply(ActionType actType, boolean show) {
		// Badge changes touch views, so they run on the UI thread.
		runOnUiThread(() -> updateBottomTab(actType, show));
	}

	/**
	 * Each case reuses the fragment found by its tag, or creates and adds it on first use, and
	 * commits with commitAllowingStateLoss so it can run after state is saved. Choosing the tab
	 * that is already current makes some tabs reset through ListenerHub. On Questions the call
	 * depends on the inner tab: position 0 calls toggleOff, 1 notificationClose, 2 clearHandled.
	 */
	public void selectTab(HomeSection tab) {
		FragmentTransaction transaction;
		switch (tab) {
			case Questions:
				// QuestionsState.current is loaded from UserPrefs before the fragment is shown or
				// created, whether or not it already exists.
				QuestionsState.current = UserPrefs.getInstance().getQuestionTabIndex();
				transaction = hideOtherFragments(questionsFragment);
				if (getSupportFragmentManager().findFragmentByTag("questionsFragment") == null) {
					questionsFragment = new FragmentQuestions();
					transaction.add(R.id.main_container, questionsFragment, "questionsFragment");
					transaction.commitAllowingStateLoss();
				} else {
					questionsFragment = getSupportFragmentManager().findFragmentByTag("questionsFragment");
					transaction.show(questionsFragment).commitAllowingStateLoss();
					if (currentTab == tab && questionsFragment != null) {
						FragmentQuestions frag = ((FragmentQuestions) questionsFragment);

						if (frag.tabLayout != null && frag.tabLayout.getSelectedTabPosition() == 0) {
							ListenerHub.toggleOff();
						} else if (frag.tabLayout != null && frag.tabLayout.getSelectedTabPosition() == 1) {
							ListenerHub.notificationClose();
						} else if (frag.tabLayout != null && frag.tabLayout.getSelectedTabPosition() == 2) {
							ListenerHub.clearHandled();
						}
					}
				}
				break;

			case Pulse:
				transaction = hideOtherFragments(pulseFragment);
				if (getSupportFragmentManager().findFragmentByTag("pulseFragment") == null) {
					pulseFragment = new PulseFragment();
					transaction.add(R.id.main_container, pulseFragment, "pulseFragment");
					transaction.commitAllowingStateLoss();
				} else {
					pulseFragment = getSupportFragmentManager().findFragmentByTag("pulseFragment");
					transaction.show(pulseFragment).commitAllowingStateLoss();
					if (currentTab == tab && pulseFragment != null)
						ListenerHub.stopMedia();
				}
				break;

			case Paradise:
				transaction = hideOtherFragments(paradiseFragment);
				if (getSupportFragmentManager().findFragmentByTag("paradiseFragment") == null) {
					paradiseFragment = new ParadiseFragment();
					transaction.add(R.id.main_container, paradiseFragment, "paradiseFragment");
					transaction.commitAllowingStateLoss();
				} else {
					paradiseFragment = getSupportFragmentManager().findFragmentByTag("paradiseFragment");
					transaction.show(paradiseFragment).commitAllowingStateLoss();
					// Paradise calls sessionSetActive(false) on every showing of an existing
					// fragment, not only on a repeated tap.
					ListenerHub.sessionSetActive(false);
				}
				break;

			case Socialize:
				transaction = hideOtherFragments(socializeFragment);
				if (getSupportFragmentManager().findFragmentByTag("socializeFragment") == null) {
					socializeFragment = new SocializeFragment();
					transaction.add(R.id.main_container, socializeFragment, "socializeFragment");
					transaction.commitAllowingStateLoss();
				} else {
					socializeFragment = getSupportFragmentManager().findFragmentByTag("socializeFragment");
					transaction.show(socializeFragment).commitAllowingStateLoss();
					if (currentTab == tab)
						ListenerHub.viewRefresh();
				}
				break;

			// More also serves as the fallback for any other section.
			case More:
			default:
				transaction = hideOtherFragments(moreFragment);
				if (getSupportFragmentManager().findFragmentByTag("moreFragment") == null) {
					moreFragment = new FragmentMore();
					transaction.add(R.id.main_container, moreFragment, "moreFragment");
					transaction.commitAllowingStateLoss();
				} else {
					moreFragment = getSupportFragmentManager().findFragmentByTag("moreFragment");
					transaction.show(moreFragment).commitAllowingStateLoss();
				}
		}

		// currentTab changes only after the switch, so the repeated-tap checks above compare
		// against the previous tab.
		currentTab = tab;

		UserPrefs.getInstance().setTabIndex(currentTab.ordinal());

		// Update tab icons to reflect which one we selected
		MeowBottomNavigation bottomNavigation = findViewById(R.id.bottomMenu);
		// The selected tab's badge is cleared on every selection.
		bottomNavigation.setBadgeVisible(tab.ordinal(), false);
		bottomNavigation.selectItem(tab.ordinal(), true);
	}

	@Override
	public void message(String message) {
		runOnUiThread(() -> showToast(message));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the PIN screen started in checkLoginAndPrompts.
		if (requestCode == 100 && resultCode == 0) {
			// PIN entry was cancelled
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// With Pulse absent or hidden, back sends the task to the background instead of closing;
		// on Pulse, back is ignored while ListenerHub reports active media.
		if (pulseFragment == null || pulseFragment.isHidden()) {
			moveTaskToBack(true);
		} else {
			if (!ListenerHub.isMediaActive())
				super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A fresh start takes the tab from UserPrefs, and a recreation takes the saved ordinal,
		// defaulting to 0; both index HomeSection.values() directly.
		if (savedInstanceState == null) {
			isRotated = false;
			currentTab = HomeSection.values()[UserPrefs.getInstance().getTabIndex()];
		} else {
			isRotated = savedInstanceState.getBoolean("isRotated", false);
			currentTab = HomeSection.values()[savedInstanceState.getInt("currentBottomTabFragmentsIndex", 0)];
		}

		// The navigation must exist before restoreFragments calls selectTab, which updates it, and
		// the login checks read isRotated set just above.
		setupBottomNavigation();

		restoreFragments();

		checkLoginAndPrompts();

		if (UiUtils.isGestureNavigation(this))
			getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAccent));

		// Registered after setup and cleared in onDestroy, so the hub reaches send, reply and
		// message only while the activity exists.
		ListenerHub.setChannelHandler(this);

		if (getSupportActionBar() != null) getSupportActionBar().hide();
	}

	@Override
	protected void onDestroy() {
		ListenerHub.setChannelHandler(null);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification of the app is cancelled when the activity is destroyed.
		notificationManager.cancelAll();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification whose id is ActivityType.Main's ordinal is cleared on resume.
		manager.cancel(ActivityType.Main.ordinal());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The live instance is marked too, and the saved true makes the recreated activity skip
		// the login-time checks.
		isRotated = true;
		outState.putBoolean("isRotated", isRotated);
		outState.putInt("currentBottomTabFragmentsIndex", currentTab.ordinal());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only count opens of logged-in users
		if (ContactCache.getInstance().getCurrentUserId() == null || ContactCache.getInstance().getCurrentUserId().isEmpty())
			return;

		// Each start of a logged-in user is counted. On every 200th start, such as the 200th or
		// 400th, with no password stored, a prompt to add one replaces the rating prompt.
		UserPrefs.getInstance().incrementNumOpened();

		if ((UserPrefs.getInstance().getNumOpened() % 200 == 0) && (UserPrefs.getInstance().cache.getPassword().isEmpty())) {
			androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
			dialog.setTitle("Secure Your Account");
			dialog.setMessage("Your username is not locked with a password so it cannot be recovered when you are logged out." +
					" Consider protecting your account with a password.");
			dialog.setButton(-1, "Sure", (di, i) -> openAccountSettings(di, i));
			dialog.setButton(-3, "No", (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			UiUtils.maybePromptRate(this);
		}
	}

	/**
	 * Item ids are HomeSection ordinals, which onTabSelected, updateBottomTab and selectTab rely
	 * on. The Questions badge shows when either ask or answer badging is pending, and More never
	 * starts with a badge.
	 */
	public void setupBottomNavigation() {
		MeowBottomNavigation bottomNav = findViewById(R.id.bottomMenu);
		bottomNav.addItem(new MeowBottomNavigation.NavItem(HomeSection.Questions.ordinal(), R.drawable.ic_tab_questions, "Questions"));
		bottomNav.addItem(new MeowBottomNavigation.NavItem(HomeSection.Pulse.ordinal(), R.drawable.ic_tab_pulse, "Pulse"));
		bottomNav.addItem(new MeowBottomNavigation.NavItem(HomeSection.Paradise.ordinal(), R.drawable.ic_tab_paradise, "Paradise"));
		bottomNav.addItem(new MeowBottomNavigation.NavItem(HomeSection.Socialize.ordinal(), R.drawable.ic_tab_social, "Social"));
		bottomNav.addItem(new MeowBottomNavigation.NavItem(HomeSection.More.ordinal(), R.drawable.ic_tab_more, "More"));

		bottomNav.setOnClickMenuListener(item -> onTabSelected(item));

		// restore the saved badges
		UserPrefs prefs = UserPrefs.getInstance();
		bottomNav.setBadgeVisible(HomeSection.Questions.ordinal(), prefs.isBadgingAsk() || prefs.isBadgingAnswer());
		bottomNav.setBadgeVisible(HomeSection.Pulse.ordinal(), prefs.isBadgingPulse());
		bottomNav.setBadgeVisible(HomeSection.Paradise.ordinal(), prefs.isBadgingParadise());
		bottomNav.setBadgeVisible(HomeSection.Socialize.ordinal(), prefs.isBadgingSocialize());
		bottomNav.setBadgeVisible(HomeSection.More.ordinal(), false);
	}

	/**
	 * Fragments kept by the fragment manager across recreation are picked up so hideOtherFragments
	 * can hide them; then the current tab is shown.
	 */
	public void restoreFragments() {
		if (getSupportFragmentManager().findFragmentByTag("pulseFragment") != null)
			pulseFragment = getSupportFragmentManager().findFragmentByTag("pulseFragment");

		if (getSupportFragmentManager().findFragmentByTag("questionsFragment") != null)
			questionsFragment = getSupportFragmentManager().findFragmentByTag("questionsFragment");

		if (getSupportFragmentManager().findFragmentByTag("paradiseFragment") != null)
			paradiseFragment = getSupportFragmentManager().findFragmentByTag("paradiseFragment");

		if (getSupportFragmentManager().findFragmentByTag("socializeFragment") != null)
			socializeFragment = getSupportFragmentManager().findFragmentByTag("socializeFragment");

		if (getSupportFragmentManager().findFragmentByTag("moreFragment") != null)
			moreFragment = getSupportFragmentManager().findFragmentByTag("moreFragment");

		selectTab(currentTab);
	}
}
