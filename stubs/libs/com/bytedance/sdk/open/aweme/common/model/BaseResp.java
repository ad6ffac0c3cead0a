// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open), for this build: no TikTok app or
// service is reachable, so a login hands its intent back as an error.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;
}
