/*
 * Builds the More tab. onCreateView inflates the layout, wires each button to open a settings,
 * profile, shop, news or account screen, and shows the app version. While its view exists, the
 * fragment is registered as ListenerHub's done listener; run() then redraws the subscriber label
 * and account buttons on the UI thread, and onDestroyView clears the registration. Paid status
 * from UserPrefs decides the label text, its underline, and whether the subscriber button is
 * shown. Feedback opens the admin profile for special users; everyone else gets an email chooser,
 * and its return shows a thank-you toast.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.UiUtils;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.RalvoVelApplication;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;
import co.ralvovel.ralvovel.ui.more.shop.ShopActivity;
import co.ralvovel.ralvovel.ui.more.subscriber.PremiumDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;
import co.ralvovel.ralvovel.ui.profile.admin.AdminProfileActivity;
import co.ralvovel.ralvovel.ui.webview.WebViewActivity;

public class FragmentMore extends Fragment implements ListenerHub.DoneListener {

    /**
     * The framework recreates fragments through a public no-argument constructor; Keep stops code
     * shrinking from removing it.
     */
    @Keep
    public FragmentMore() {
    }

    /*
     * Button Actions
     */

    private void sendFeedbackEmail() {
        // Special users get the admin profile screen, opened with an empty id, instead of the
        // email composer.
        if(ContactCache.isSpecialUser()){
            startActivity(AdminProfileActivity.createIntent(getActivity(), ""));
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The intent does not have a URI, so declare the "text/email" MIME type
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@company.example"});
        // The subject is "Android Feedback v" plus the version name, with " (Premium)" appended
        // only for paid users.
        String subject = "Android Feedback v" + RalvoVelApplication.versionName +
                (UserPrefs.getInstance().cache.isPaidUser() ? " (Premium)" : "");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello,\n");
        // Request code 1000 is matched in onActivityResult to show the thank-you toast.
        startActivityForResult(Intent.createChooser(emailIntent, "Send Feedback Email:"), 1000);
    }

    private void refreshButtons(){
        // Rebinds the label and the account buttons, which are the views whose look depends on
        // paid status.
        bindSubscriberLabel(getView());
        bindAccountButtons(getView());
    }

    private void openNews(View view) {
        startActivity(WebViewActivity.createIntent(getActivity(), "https://company.example/news"));
    }

    private void onFeedbackClick(View view) {
        sendFeedbackEmail();
    }

    private void showComingSoon(View view) {
        UiUtils.showInfoDialog(getActivity(), "Coming next update",
                "We are beta testing this feature. This will become accessible next update :)");
    }

    private void openAccount(View view) {
        startActivity(SettingAccountActivity.createIntent(getActivity()));
    }

    private void openSubscriber(View view) {
        startActivity(SettingSubscriberActivity.newIntent(getActivity()));
    }

    private void openProfile(View view) {
        startActivity(ProfileActivity.createIntent(getActivity(), ProfileActivity.ProfileMode.None, ContactCache.getInstance().getCurrentUserId()));
    }

    private void openShop(View view) {
        startActivity(ShopActivity.createIntent(getActivity(), ShopActivity.Category.All));
    }

    private void openQuestions(View view) {
        startActivity(SettingQuestionsActivity.newIntent(getActivity()));
    }

    private void openPulse(View view) {
        startActivity(SettingPulseActivity.newIntent(getActivity()));
    }

    private void openTheme(View view) {
        startActivity(SettingLooksActivity.createIntent(getActivity()));
    }

    private void openNotificationSounds(View view) {
        startActivity(SettingNotificationSoundsActivity.newIntent(getActivity()));
    }

    private void openPrivacyMedia(View view) {
        startActivity(SettingPrivacyMediaActivity.newIntent(getActivity()));
    }

    private void showPremiumDialog(View view) {
        DialogFragment premiumDialog = new PremiumDialog();
        // Not cancelable, so a back press or an outside tap does not dismiss the dialog.
        premiumDialog.setCancelable(false);
        premiumDialog.show(this.getActivity().getSupportFragmentManager(), "PremiumDialog");
    }

    /*
     * button bindings
     */

    private void bindNewsButtons(View v){

        Button btnNews  = v.findViewById(R.id.btnNews);
        btnNews.setOnClickListener(this::openNews);

        Button btnfeedback = v.findViewById(R.id.btnfeedback);
        btnfeedback.setOnClickListener(this::onFeedbackClick);
    }

    private void bindAccountButtons(View v){
        Button btnAccount = v.findViewById(R.id.btnAccount);
        btnAccount.setOnClickListener(this::openAccount);

        Button subscriberButton = v.findViewById(R.id.btnSubscriber);
        subscriberButton.setOnClickListener(this::openSubscriber);
        // Shown only to paid users; refreshButtons re-evaluates this when paid status changes.
        subscriberButton
                .setVisibility(UserPrefs.getInstance().cache.isPaidUser() ? View.VISIBLE : View.GONE);

        Button btnTrash = v.findViewById(R.id.btnTrash);
        // Trash is not available yet; tapping it only shows an info dialog.
        btnTrash.setOnClickListener(this::showComingSoon);
    }

    private void bindProfileButtons(View v) {
        Button profileButton = v.findViewById(R.id.btnProfile);
        profileButton.setOnClickListener(this::openProfile);

        Button shopButton = v.findViewById(R.id.btnShop);
        shopButton.setOnClickListener(this::openShop);
    }

    private void bindSettingsButtons(View v) {
        Button questionButton = v.findViewById(R.id.btnQuestions);
        questionButton.setOnClickListener(this::openQuestions);

        Button btnPulse = v.findViewById(R.id.btnPulse);
        btnPulse.setOnClickListener(this::openPulse);

        Button btnTheme = v.findViewById(R.id.btnTheme);
        btnTheme.setOnClickListener(this::openTheme);

        Button btnNotificationSounds = v.findViewById(R.id.btnNotifications);
        btnNotificationSounds.setOnClickListener(this::openNotificationSounds);

        // privacy media button
        Button btnPriivacyMedia = v.findViewById(R.id.btnPrivacyMedia);
        btnPriivacyMedia.setOnClickListener(this::openPrivacyMedia);
    }

    private void bindSubscriberLabel(View v){
        TextView subscriberText = v.findViewById(R.id.subscriber);
        // Paid users see a plain "Subscriber" label, while free users see an underlined "Free
        // User" styled like a link. Both versions open the premium dialog.
        if (UserPrefs.getInstance().cache.isPaidUser()) {
            subscriberText.setText("Subscriber");
            subscriberText.getPaint().setUnderlineText(false);
        } else {
            subscriberText.setText("Free User");
            subscriberText.getPaint().setUnderlineText(true);
        }

        subscriberText.setOnClickListener(this::showPremiumDialog);
    }

    /*
     * Inherited Methods
     */

    @Override
    public void run() {
        // The callback can come after the view is gone, so it returns early without an activity or
        // view. It posts the refresh to the UI thread because views may only be touched there.
        if(getActivity() == null || getView() == null)
            return;

        getActivity().runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the feedback chooser shows the thanks toast, including a cancel, since
        // resultCode is not checked.
        if (requestCode == 1000) {
            UiUtils.showToast(getActivity(), "Thank you for your email consideration!", Toast.LENGTH_SHORT);
            return;
        }
    }

    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        android.view.View root = inflater.inflate(R.layout.fragment_more, container, false);
        bindSubscriberLabel(root);
        bindProfileButtons(root);
        bindSettingsButtons(root);
        bindAccountButtons(root);
        bindNewsButtons(root);

        ((TextView) root.findViewById(R.id.version)).setText("Version: " + RalvoVelApplication.versionName);

        // Registration lasts from view creation to onDestroyView, the window in which run() can
        // safely touch the view.
        ListenerHub.setDoneListener(FragmentMore.this);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so the hub no longer calls run() on a fragment
        // without a view.
        ListenerHub.setDoneListener(null);
        super.onDestroyView();
    }
}
