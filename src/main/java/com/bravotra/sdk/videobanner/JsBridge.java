/*
 * Exposes methods to page JavaScript and reposts each call through a Handler onto the thread that
 * called setBanner, where it is forwarded to the VideoBannerView. setBanner must run before any
 * script call because it creates that Handler.
 */
package com.bravotra.sdk.videobanner;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JsBridge {
    VideoBannerView banner;
    Handler handler;

    public void setBanner(final VideoBannerView banner) {
        this.handler = new Handler();
        this.banner = banner;
    }

    @JavascriptInterface
    public void playCreative(final String spec) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                banner.playCreative(spec);
            }
        });
    }

    @JavascriptInterface
    public void videoProgressRequest() {
        // Progress requests are dropped until a banner is set, and failures inside sendProgress
        // are only logged.
        if (banner != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        banner.sendProgress();
                    }catch(Exception e){
                        Log.e("hyper console",e.getMessage(),e);
                    }catch(Throwable t){
                        Log.d("BravoTraBanner","hyper console");
                    }
                }
            });
        }
    }
}
