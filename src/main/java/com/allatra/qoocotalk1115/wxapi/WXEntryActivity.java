/*
 * Runs the base activity's creation, then finishes at once without showing anything of its own.
 */
package com.allatra.qoocotalk1115.wxapi;

import android.os.Bundle;

import com.allatra.WIGActivity;

public class WXEntryActivity extends WIGActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
