// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): share request and its answer.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
    public static final int TYPE = 2;

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public String message;
        public String url;
        public Bitmap image;
        /** true: post to the timeline (moments), false: send to a chat. */
        public boolean timeline;

        @Override public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        @Override public int getType() {
            return TYPE;
        }
    }
}
