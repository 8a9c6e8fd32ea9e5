/*
 * One static IWXAPI is shared by all methods. init replaces it each time an answer reaches the
 * entry activity, and getApi creates it lazily when none exists. authorize and share build a
 * request and send it through that api. canShare and canLogin report true only after the api
 * exists and the WeChat app is installed.
 */
package com.allatra.sns.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in and sharing. Answers come back as an intent to the app's WXEntryActivity, whose
 * onCreate hands it to init; the activity receives them as IWXAPIEventHandler.onResp and finishes.
 */
public class WXHelper {
    private static IWXAPI api;

    private static IWXAPI getApi(Context context) {
        if (api == null) {
            // The application context keeps the static api from holding on to an activity.
            api = WXAPIFactory.createWXAPI(context.getApplicationContext());
        }
        return api;
    }

    /** Hands a WeChat answer carried by the intent to the activity; false when the intent carries none. */
    public static boolean init(Activity activity, Intent intent) {
        // Always recreated here, replacing any api getApi made. The cast needs the activity to
        // implement IWXAPIEventHandler, or it throws ClassCastException.
        api = WXAPIFactory.createWXAPI(activity.getApplicationContext());
        return api.handleIntent(intent, (IWXAPIEventHandler) activity);
    }

    public static boolean canShare() {
        // False until init or getApi has created the api, even when WeChat is installed.
        return api != null && api.isWXAppInstalled();
    }

    public static boolean canLogin() {
        return api != null && api.isWXAppInstalled();
    }

    public static void authorize(Context context) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        getApi(context).sendReq(req);
    }

    public static void share(Context context, Bitmap image, String message, String url, boolean timeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.url = url;
        req.image = image;
        req.timeline = timeline;
        getApi(context).sendReq(req);
    }
}
