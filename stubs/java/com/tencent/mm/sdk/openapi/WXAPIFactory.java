// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk). No WeChat app or sign-in/share service is
// rebuilt: a request is answered the way the WeChat app answers, by starting the calling app's
// <package>.wxapi.WXEntryActivity with the response in the intent's extras, here always "could not be done".
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_RESP_TYPE = "wxapi_resp_type";
    private static final String EXTRA_RESP_ERR_CODE = "wxapi_resp_err_code";
    /** errCode of a request that could not be done: no WeChat app to do it. */
    private static final int ERR_NOT_DONE = -5;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context) {
        return new IWXAPI() {
            @Override public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent();
                answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_RESP_TYPE, req.getType());
                answer.putExtra(EXTRA_RESP_ERR_CODE, ERR_NOT_DONE);
                context.startActivity(answer);
                return true;
            }

            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                switch (intent == null ? 0 : intent.getIntExtra(EXTRA_RESP_TYPE, 0)) {
                    case SendAuth.TYPE:
                        resp = new SendAuth.Resp();
                        break;
                    case SendMessageToWX.TYPE:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_RESP_ERR_CODE, ERR_NOT_DONE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
