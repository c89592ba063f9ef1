/*
 * Runs the SDK end to end under Robolectric and prints what a host app would see: a WebView with
 * the video banner laid over it, the JsBridge joining them, and a creative cached and then played.
 * The example makes the page's bridge calls and fires the media player's callbacks by hand. It
 * then reads the banner's children to report which controls exist and whether their icons arrived.
 * Every step that queues a download, an icon fetch or a posted callback is followed by settle(),
 * because the results are visible only once the background tasks and the main looper have drained.
 */
package com.bravotra.sdk.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravotra.sdk.cache.CacheManager;
import com.bravotra.sdk.videobanner.JsBridge;
import com.bravotra.sdk.videobanner.VideoBannerView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import assets.AssetServer;

/**
 * How an app uses the SDK. Robolectric stands in for Android, the example plays the host app's
 * part and the media player's, and the stand-in asset server of stubs/ answers for
 * http://assets.example/. Not part of the test run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Reached through the proxy setting that AssetServer installs, so the file served is
     * stubs/dist/media/creative.wav.
     */
    static final String CREATIVE = "http://assets.example/dist/media/creative.wav";

    @Test
    public void run() throws Exception {
        // Constructing the server also points the JVM's HTTP proxy at it; the finally block stops
        // it, which clears those properties again.
        AssetServer assets = new AssetServer();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The banner reports its events to the page by loading javascript: URLs, so overriding
            // loadUrl prints every event as it is sent.
            WebView webView = new WebView(activity) {
                @Override
                public void loadUrl(String url) {
                    System.out.println("page receives: " + url);
                    super.loadUrl(url);
                }
            };
            // The banner is added after the WebView, so the FrameLayout draws it on top.
            VideoBannerView banner = new VideoBannerView(activity);
            FrameLayout root = new FrameLayout(activity);
            root.addView(webView);
            root.addView(banner);
            activity.setContentView(root);

            JsBridge bridge = new JsBridge();
            bridge.setBanner(banner);
            // Page script reaches the bridge as the object named BravoTra, and the bridge forwards
            // its calls to the banner set just above.
            webView.addJavascriptInterface(bridge, "BravoTra");
            banner.init(activity, webView,
                    new JSONObject().put("skip", true).put("start_muted", false).put("autoplay", true),
                    "http://assets.example/ad.html");
            // Lets the banner's icon fetches finish, so the controls can show their icons by the
            // time they are listed.
            settle();

            // The creative is cached before it is played, so playCreative can pick the local copy
            // over the URL.
            CacheManager.cacheAll(activity, new JSONObject().put("cacheables", new JSONArray().put(CREATIVE)));
            settle();

            // The page's calls, as its JavaScript makes them through the bridge.
            bridge.playCreative(new JSONObject().put("url", CREATIVE).put("type", "audio/wav").put("poster", "").toString());
            settle();
            // playCreative has set the video's URI by now; the cast relies on the video being the
            // banner's first child.
            VideoView video = (VideoView) banner.getChildAt(0);
            ShadowVideoView player = shadowOf(video);
            String cached = CacheManager.getCachedPath(activity, CREATIVE);
            System.out.println("video plays " + player.getVideoURIString()
                    + (cached != null && cached.equals(player.getVideoURIString()) ? " (the cached copy)" : " (not the cached copy)"));

            MediaPlayer mediaPlayer = new MediaPlayer();
            // The new MediaPlayer plays the real player's part; with autoplay on, the prepared
            // callback starts playback.
            player.getOnPreparedListener().onPrepared(mediaPlayer);
            player.setDuration(15000);
            video.seekTo(3200);
            // 15000 ms long, 3200 ms in: 11800 ms are left, so the countdown should show 12.
            bridge.videoProgressRequest();
            settle();

            System.out.println("the banner shows:");
            View mute = null;
            View close = null;
            for (int i = 0; i < banner.getChildCount(); i++) {
                View child = banner.getChildAt(i);
                String name = describe(child);
                System.out.println("  " + name + (child instanceof Button ? iconState(child.getBackground())
                        : child instanceof TextView ? " showing \"" + ((TextView) child).getText() + "\"" : ""));
                // Kept so the clicks below can drive the controls that describe() identified.
                if (name.startsWith("mute")) mute = child;
                if (name.startsWith("close")) close = child;
            }

            // The banner starts unmuted (start_muted false), so the first click mutes and the
            // second unmutes, sending videoMute and then videoUnmute.
            mute.performClick();
            mute.performClick();
            close.performClick();
            // Completion sends videoEnded, as the page would see when playback finishes.
            player.getOnCompletionListener().onCompletion(mediaPlayer);
            settle();
        } finally {
            assets.stop();
        }
    }

    /**
     * Tells the controls apart by their RelativeLayout rules, in this order: vertical centring
     * first, because only the play button has it. The cast assumes every child other than the
     * video carries RelativeLayout params.
     */
    static String describe(View view) {
        if (view instanceof VideoView) return "video";
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (params.getRule(RelativeLayout.CENTER_VERTICAL) != 0) return "play button";
        if (params.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0) return "countdown";
        return params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0 ? "mute button" : "close button";
    }

    /**
     * Fetched icons arrive as BitmapDrawable and the mute icons as a StateListDrawable; any other
     * background means the fetch has not finished.
     */
    static String iconState(Drawable background) {
        return background instanceof BitmapDrawable || background instanceof StateListDrawable
                ? ", icon loaded" : ", icon not loaded";
    }

    /** Lets queued downloads and fetches (AsyncTasks, run one at a time) finish and their callbacks run. */
    static void settle() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        // Tasks run in order on the serial executor, so this latch opens only after every task
        // queued before it; the second idle then delivers the callbacks those tasks posted.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(getMainLooper()).idle();
    }
}
