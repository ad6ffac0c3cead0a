// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open), for this build: no TikTok app or
// service is reachable, so a login hands its intent back as an error.
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    public static class Response extends BaseResp {
        public String authCode;
    }
}
