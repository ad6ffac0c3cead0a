// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open), for this build: no TikTok app or
// service is reachable, so a login hands its intent back as an error.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public class TikTokOpenApiFactory {
    public static TikTokOpenApi create(Activity activity) {
        return new TikTokOpenApi();
    }
}
