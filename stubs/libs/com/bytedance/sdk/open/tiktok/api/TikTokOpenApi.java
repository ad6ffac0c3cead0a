// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open), for this build: no TikTok app or
// service is reachable, so a login hands its intent back as an error.
package com.bytedance.sdk.open.tiktok.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public class TikTokOpenApi {
    /** Nothing can answer here: the intent is reported back as an error. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (handler != null) handler.onErrorIntent(intent);
        return false;
    }
}
