/*
 * Completes a TikTok sign-in. The SDK delivers the authorization result to this activity, which
 * trades the code for an access token, fetches the user's profile with that token, and hands the
 * outcome to ListenerHub. onCreate passes the launching intent to the SDK, which calls back into
 * onResp, onReq or onErrorIntent. A progress dialog stays up while the two network requests run
 * one after the other. Success, cancel and each error path all close the dialog and finish the
 * activity before reporting through ListenerHub.
 */
package co.ralvovel.ralvovel.ui.main.tiktokapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.ListenerHub;

import app.model.AgeRange;
import app.model.GenderFilter;

import app.tiktok.TikTokProfileRequest;
import app.tiktok.TikTokTokenRequest;

import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public class TikTokEntryActivity extends AppCompatActivity implements IApiEventHandler {

    private TikTokOpenApi loginHelper;
    private final DelayedProgressDialog  progressDialog = new DelayedProgressDialog();

    public static String getClassName() {
        return TikTokEntryActivity.class.getName();
    }

    /*
     * Receive Response
     */

    private void dismissProgressAndFinish() {
        // Shared exit for every outcome path, so the dialog is closed whenever the activity ends
        // here.
        progressDialog.finishProgress();
        finish();
    }

    /*
     * There are multiple steps after logging in with TikTok:
     *
     * 1 - Use TikTokTokenRequest to exchange the authorization code
     * 2 - Use TikTokProfileRequest with the values it returns
     * 3 - Pass the resulting values on through ListenerHub
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginHelper = TikTokOpenApiFactory.create(this);
        // Hands the result intent to the SDK, which dispatches it to this object's handler
        // methods.
        loginHelper.handleIntent(getIntent(), this);
        progressDialog.show(getSupportFragmentManager(), "TikTokEntryActivity");

        if( getSupportActionBar() != null ) {
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onResp(BaseResp response) {

        if (response instanceof Authorization.Response) {
            Authorization.Response authResponse = (Authorization.Response) response;
            int errorCode = authResponse.errorCode;
            // An error code of -2 is treated as the user backing out and is reported as a plain
            // cancel notice. Any other non-zero code forwards the SDK's own error message, and
            // only 0 goes on to the token exchange.
            if (errorCode == -2) {
                dismissProgressAndFinish();
                ListenerHub.shareNotice("Request Cancelled");
            } else {
                if (errorCode != 0) {
                    dismissProgressAndFinish();
                    ListenerHub.shareNotice(authResponse.errorMsg);
                    return;
                }
                loginWithToken(authResponse.authCode);
            }
        }

    }

    private void loginWithToken(String authCode) {
        TikTokTokenRequest tokenRequest = new TikTokTokenRequest(authCode);
        // The callbacks are nested so the profile request starts only after a token and open ID
        // arrive. Failure at either step stops the chain and reports that step's message.
        tokenRequest.setCallback(new TikTokTokenRequest.Callback() {

            @Override
            public void onError(String message) {
                dismissProgressAndFinish();
                ListenerHub.shareNotice(message);
            }

            @Override
            public void onTokenReceived(String accessToken, String openId) {
                TikTokProfileRequest profileRequest = new TikTokProfileRequest(accessToken, openId);
                profileRequest.setCallback(new TikTokProfileRequest.Callback() {

                    @Override
                    public void onError(String message) {
                        dismissProgressAndFinish();
                        ListenerHub.shareNotice(message);
                    }

                    @Override
                    public void onProfileReceived(String displayName, String userId, String bio) {
                        dismissProgressAndFinish();
                        // Gender and age filters are fixed to All, so the profile supplies only
                        // the bio, display name and user id.
                        ListenerHub.shareContent(bio, displayName, GenderFilter.All, AgeRange.All, userId);
                    }
                });
                profileRequest.execute();
            }
        });
        tokenRequest.execute();
    }

    @Override
    public void onReq(BaseReq request) {
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // Reached when the SDK cannot handle the intent; the user is asked to pick another way to
        // log in.
        dismissProgressAndFinish();
        ListenerHub.shareNotice("Failed to login, try a different method");
    }
}
