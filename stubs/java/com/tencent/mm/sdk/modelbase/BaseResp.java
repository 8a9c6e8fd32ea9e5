// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /** 0 when done, otherwise why it could not be done. */
    public int errCode;

    public abstract int getType();
}
