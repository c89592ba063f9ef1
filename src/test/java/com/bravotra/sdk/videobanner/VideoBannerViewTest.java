/*
 * Drives VideoBannerView through its JsBridge as a page would, and reads the results from the view
 * tree and the WebView. open() builds a fresh activity, WebView, banner and bridge for each
 * configuration. Events are read back from the last javascript: URL loaded into the WebView,
 * reduced to the event name by lastEvent(). Media player callbacks are fired by hand through the
 * VideoView shadow with one MediaPlayer, whose volume shows the mute state. Icon and poster
 * fetches go through the AssetServer, so tests that check them call settle() first.
 */
package com.bravotra.sdk.videobanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravotra.sdk.cache.CacheManager;
import com.bravotra.sdk.cache.CacheManagerTest;
import com.bravotra.sdk.network.BitmapListener;
import com.bravotra.sdk.network.ResourceFetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import assets.AssetServer;

@RunWith(RobolectricTestRunner.class)
public class VideoBannerViewTest {
    /**
     * All three flags on: a skip button, autoplay and a muted start, which sends videoMute during
     * setup.
     */
    static final String ALL_ON = "{\"skip\":true,\"start_muted\":true,\"autoplay\":true}";
    static AssetServer assets;

    Activity activity;
    WebView webView;
    VideoBannerView banner;
    JsBridge bridge;
    /**
     * Handed to the prepared and completion listeners as the banner's player; the tests read its
     * volume to see what mute did.
     */
    MediaPlayer player = new MediaPlayer();

    @BeforeClass
    public static void startAssets() throws Exception {
        assets = new AssetServer();
    }

    @AfterClass
    public static void stopAssets() {
        assets.stop();
    }

    /** Joins the SDK as a host app does: a WebView, the banner over it, the bridge, one layout pass. */
    void open(String config) throws Exception {
        // Each call replaces every view, so a test that calls open twice checks a fresh banner the
        // second time.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        webView = new WebView(activity);
        banner = new VideoBannerView(activity);
        root.addView(webView);
        root.addView(banner);
        activity.setContentView(root);
        banner.init(activity, webView, new JSONObject(config), "http://ads.example/page.html");
        bridge = new JsBridge();
        bridge.setBanner(banner);
        webView.addJavascriptInterface(bridge, "BravoTra");
        // Runs the layout pass and posted work, during which the banner adds its controls.
        shadowOf(getMainLooper()).idle();
    }

    String lastEvent() {
        shadowOf(getMainLooper()).idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Turns "javascript:window.onVideoEvent('videoProgress','{...}');" into "videoProgress"; a
        // URL of another shape is returned whole, and null means nothing was loaded.
        return url == null ? null : url.replaceFirst("^javascript:window\\.onVideoEvent\\('(\\w+)'.*", "$1");
    }

    ShadowVideoView player() {
        // The shadow exposes the listeners the banner registered, the URI it set and the playback
        // state.
        return shadowOf(banner.video);
    }

    void playPrepared(String spec) {
        bridge.playCreative(spec);
        shadowOf(getMainLooper()).idle();
        // The idle lets the banner set the URI and register its listeners before the prepared
        // callback is fired.
        player().getOnPreparedListener().onPrepared(player);
    }

    /** Lets queued downloads and icon fetches finish and their callbacks run. */
    static void settle() throws Exception {
        // The first idle runs work that may queue fetches, the wait lets them finish, and the
        // second idle delivers their callbacks.
        shadowOf(getMainLooper()).idle();
        CacheManagerTest.awaitAsyncTasks();
        shadowOf(getMainLooper()).idle();
    }

    Button playButton() {
        View last = banner.getChildAt(banner.getChildCount() - 1);
        // When present, the play button is the last child and the only Button besides mute and
        // skip; otherwise this gives null.
        return last instanceof Button && last != banner.muteButton && last != banner.skipButton ? (Button) last : null;
    }

    @Test
    public void setupAddsControlsByConfig() throws Exception {
        // With autoplay off a play button is added; with a muted start the mute button is
        // activated and videoMute is sent.
        open("{\"skip\":true,\"start_muted\":true,\"autoplay\":false}");
        assertSame(banner.video, banner.getChildAt(0));
        assertSame(banner, banner.muteButton.getParent());
        assertSame(banner, banner.countdownView.getParent());
        assertSame(banner, banner.skipButton.getParent());
        assertTrue(banner.muteButton.isActivated());
        assertEquals("videoMute", lastEvent());
        // The play button is centred both horizontally and vertically.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playButton().getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_VERTICAL));

        open("{\"skip\":false,\"start_muted\":false,\"autoplay\":true}");
        // Without skip or the play button, only the video, mute button and countdown remain; an
        // unmuted start sends no event at all.
        assertEquals(3, banner.getChildCount());
        assertFalse(banner.muteButton.isActivated());
        assertNull(lastEvent());
    }

    @Test
    public void setupRunsOnceWhenLayoutRepeatsBelowApi16() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API level 15 so the banner takes its pre-16 path; the finally block restores the
        // real level for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        try {
            open(ALL_ON);
            banner.requestLayout();
            shadowOf(getMainLooper()).idle();
            // A second layout pass must not add controls again: the video, mute, countdown and
            // skip make 4.
            assertEquals(4, banner.getChildCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void playCreativeLoadsThenPlaysWhenPrepared() throws Exception {
        open(ALL_ON);
        // lastEvent idles first, so the posted videoLoadstart event is seen.
        bridge.playCreative("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        assertEquals("videoLoadstart", lastEvent());
        assertEquals("http://ads.example/a.mp4", player().getVideoURIString());
        // With autoplay on, the prepared callback starts playback and sends videoPlaying.
        player().getOnPreparedListener().onPrepared(player);
        assertEquals("videoPlaying", lastEvent());
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());

        // A second playCreative while one is playing is ignored: the URI and the last event stay
        // unchanged, and a missing poster key raises no error.
        bridge.playCreative("{\"url\":\"http://ads.example/b.mp4\",\"type\":\"video/mp4\"}");
        assertEquals("videoPlaying", lastEvent());
        assertEquals("http://ads.example/a.mp4", player().getVideoURIString());
    }

    @Test
    public void playCreativePrefersCachedCopy() throws Exception {
        open(ALL_ON);
        // A PNG serves as the creative only because the asset server has it; the URL goes through
        // the proxy setting.
        String url = "http://assets.example/dist/images/button_play_100x100.png";
        CacheManager.cacheAll(activity, new JSONObject().put("cacheables", new JSONArray().put(url)));
        settle();
        bridge.playCreative("{\"url\":\"" + url + "\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        shadowOf(getMainLooper()).idle();
        String cached = CacheManager.getCachedPath(activity, url);
        assertTrue(new File(cached).isFile());
        // The video is given the cached file's path, not the URL.
        assertEquals(cached, player().getVideoURIString());
    }

    @Test
    public void postersShowForAudioAndWaitHiddenOtherwise() throws Exception {
        open(ALL_ON);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4×3 PNG built in memory and passed as a data: URI, so no fetch is needed.
        String poster = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        bridge.playCreative("{\"url\":\"http://ads.example/a.mp3\",\"type\":\"audio/mp3\",\"poster\":\"" + poster + "\"}");
        shadowOf(getMainLooper()).idle();
        // For an audio type the poster goes in front at index 0 and stays visible with its decoded
        // 4×3 size, while the video is made fully transparent.
        assertSame(banner.posterView, banner.getChildAt(0));
        assertEquals(View.VISIBLE, banner.posterView.getVisibility());
        Bitmap shown = ((BitmapDrawable) banner.posterView.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
        assertEquals(0f, banner.video.getAlpha(), 0f);
        // A press on the poster counts as a click on the creative.
        banner.posterView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("videoClick", lastEvent());

        open(ALL_ON);
        bridge.playCreative("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\","
                + "\"poster\":\"http://assets.example/dist/images/button_play_100x100.png\"}");
        // Waits for the poster URL's fetch to finish before checking.
        settle();
        assertSame(banner.posterView, banner.getChildAt(0));
        // For a video type the poster is still inserted at index 0 but kept gone, and the video
        // stays opaque.
        assertEquals(View.GONE, banner.posterView.getVisibility());
        assertEquals(1f, banner.video.getAlpha(), 0f);
        // The poster is sized to fill the banner in both directions.
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, banner.posterView.getLayoutParams().width);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, banner.posterView.getLayoutParams().height);
    }

    @Test
    public void progressShowsSecondsLeftRoundedUp() throws Exception {
        open(ALL_ON);
        player().setDuration(15000);
        banner.video.seekTo(3200);
        bridge.videoProgressRequest();
        shadowOf(getMainLooper()).idle();
        // 15000 minus 3200 leaves 11800 ms, and 11.8 seconds rounded up shows as 12.
        assertEquals("12", banner.countdownView.getText().toString());
        // The progress event carries the position and duration in milliseconds as JSON.
        assertEquals("javascript:window.onVideoEvent('videoProgress','{\"position\":3200,\"duration\":15000}');",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void muteButtonGetsStateListAndToggles() throws Exception {
        open("{\"skip\":false,\"start_muted\":false,\"autoplay\":true}");
        // The wait lets the mute icon fetches finish, after which the button holds a state list of
        // icons.
        settle();
        assertTrue(banner.muteButton.getBackground() instanceof StateListDrawable);
        playPrepared("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        // The player must be prepared first, since mute sets the volume on the MediaPlayer passed
        // to onPrepared.
        banner.muteButton.performClick();
        assertTrue(banner.muteButton.isActivated());
        assertEquals("videoMute", lastEvent());
        // Muting sets the volume to 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // A second click unmutes: videoUnmute is sent and the volume goes back to 1.
        banner.muteButton.performClick();
        assertFalse(banner.muteButton.isActivated());
        assertEquals("videoUnmute", lastEvent());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void closeButtonGetsIconAndSendsClose() throws Exception {
        open(ALL_ON);
        settle();
        // The 55-pixel width shows the fetched button_close_55x55.png was applied.
        assertEquals(55, ((BitmapDrawable) banner.skipButton.getBackground()).getBitmap().getWidth());
        // The skip button sends videoClose to the page.
        banner.skipButton.performClick();
        assertEquals("videoClose", lastEvent());
    }

    @Test
    public void playButtonGetsIconPlaysAndGoes() throws Exception {
        open("{\"skip\":true,\"start_muted\":false,\"autoplay\":false}");
        // Taken before settle; the same Button object gets its icon once the fetch completes.
        Button play = playButton();
        settle();
        // The 100-pixel width is that of button_play_100x100.png.
        assertEquals(100, ((BitmapDrawable) play.getBackground()).getBitmap().getWidth());
        bridge.playCreative("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        assertEquals("videoLoadstart", lastEvent());
        player().getOnPreparedListener().onPrepared(player);
        // With autoplay off, preparing does not start playback, so the last event is still
        // videoLoadstart.
        assertEquals("videoLoadstart", lastEvent());
        play.performClick();
        assertEquals("videoPlaying", lastEvent());
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());
        // Pressing play starts the video, sends videoPlaying and removes the button from the
        // banner.
        assertNull(play.getParent());
    }

    @Test
    public void pauseAndResumeSeekBackAndReapplyMute() throws Exception {
        open(ALL_ON);
        playPrepared("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        banner.video.seekTo(4000);
        // Pausing sends videoPause and remembers the position, here 4000.
        banner.pause();
        assertEquals("videoPause", lastEvent());
        banner.video.seekTo(0);
        // Rewinding and restoring full volume mimic a player that lost its state while paused.
        player.setVolume(1f, 1f);
        banner.resume();
        assertEquals("videoResume", lastEvent());
        // Resume seeks back to the remembered 4000 ms and, with start_muted on, sets the volume to
        // 0 again.
        assertEquals(4000, banner.video.getCurrentPosition());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void completionEndsPlaybackAndStopsPause() throws Exception {
        open(ALL_ON);
        playPrepared("{\"url\":\"http://ads.example/a.mp4\",\"type\":\"video/mp4\",\"poster\":\"\"}");
        // Completion sends videoEnded, stops the video and hides the countdown.
        player().getOnCompletionListener().onCompletion(player);
        assertEquals("videoEnded", lastEvent());
        assertEquals(ShadowVideoView.STOP, player().getCurrentVideoState());
        assertEquals(View.GONE, banner.countdownView.getVisibility());
        // After completion a pause sends nothing, so videoEnded stays the last event.
        banner.pause();
        assertEquals("videoEnded", lastEvent());
    }

    @Test
    public void onlyAPressOnTheVideoIsAClick() throws Exception {
        open(ALL_ON);
        // A move is not a click: the last event is still the videoMute from setup.
        banner.video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        assertEquals("videoMute", lastEvent());
        // Only a press (ACTION_DOWN) on the video sends videoClick.
        banner.video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("videoClick", lastEvent());
    }

    @Test
    public void fetchOfMissingImageReachesOnError() throws Exception {
        open(ALL_ON);
        final Exception[] error = new Exception[1];
        // The asset server answers 404 for this path, so the fetch must end in onError and never
        // in onSuccess.
        new ResourceFetcher(activity, "http://assets.example/dist/images/missing.png").fetch(new BitmapListener() {
            @Override
            public void onSuccess(int responseCode, Bitmap bitmap, Map<String, List<String>> headers) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        settle();
        // The message carries the status, as in "HTTP 404 for <url>".
        assertTrue(error[0].getMessage().contains("404"));
    }
}
