/*
 * Hosts a VideoView with poster, mute, skip and countdown controls inside a RelativeLayout, driven
 * by a WebView page. init wires the MediaPlayer and touch listeners and defers building controls
 * until the first layout pass. playCreative parses a JSON spec to load the video and poster, and
 * player and button events go back to the page as window.onVideoEvent calls. Playback state is
 * shared through the playPending, paused, completed and startMuted flags, and onPrepared reads
 * muteButton, which exists only after setupControls has run.
 */
package com.bravotra.sdk.videobanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravotra.sdk.cache.CacheManager;
import com.bravotra.sdk.network.BitmapListener;
import com.bravotra.sdk.network.DrawableListener;
import com.bravotra.sdk.network.ResourceFetcher;
import com.bravotra.sdk.download.BitmapDecoder;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBannerView extends RelativeLayout {
    String title = "";
    Context context;
    WebView webView;
    /**
     * Set to this in init; the listeners and helpers that use it depend on init having run first.
     */
    VideoBannerView self;
    String sourceUrl;
    VideoView video;
    ImageView posterView;
    MediaPlayer.OnPreparedListener preparedListener;
    View.OnTouchListener touchListener;

    MediaPlayer mediaPlayer;
    Button skipButton;
    Button muteButton;
    TextView countdownView;

    Drawable muteIcon;
    Drawable unmuteIcon;

    boolean autoplay;
    boolean startMuted;
    /**
     * Marks that playback should start once the MediaPlayer is prepared; play and resume also set
     * it.
     */
    boolean playPending;
    /**
     * Guards pause and resume so each acts only from the opposite state.
     */
    boolean paused;
    boolean skipAllowed = false;
    boolean completed = false;

    /**
     * Position in milliseconds captured by pause and restored by resume through seekTo.
     */
    int savedPosition;

    public VideoBannerView(Context context) {
        super(context);
        this.playPending = false;
        this.autoplay=true; 
        this.startMuted=false;
        this.completed=false;
        this.paused=false;
    }

    public static float dpToPx(final float dp, final Context context){
        // Scales by densityDpi over the 160 dpi baseline, so 100 dp on a 320 dpi screen gives 200
        // px.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    private interface DrawableCallback {
        void onLoaded(Drawable drawable);
    }

    /**
     * Fetches the drawable at url and hands it to callback only on success; on error it only logs,
     * so the callback never runs and the target keeps its default background.
     */
    private void loadImage(final Context context, final String url, final DrawableCallback callback) {
        ResourceFetcher fetcher = new ResourceFetcher(context, url);
        fetcher.fetch(new DrawableListener() {
            @Override
            public void onSuccess(final int responseCode, final Drawable drawable, final Map<String, List<String>> headers) {
                callback.onLoaded(drawable);
            }

            @Override
            public void onError(final Exception e) {
                Log.d("BravoTraBanner", "Unable to retrieve >> " + url);
            }
        });
    }



    /**
     * Gain is 1 - ln(100 - volume) / ln(100), e.g. volume 90 gives 1 - ln 10 / ln 100 = 0.5; at
     * volume 100 the ternary avoids ln(0), so attenuation is 0 and gain is 1. Only 0 and 100 are
     * passed here, by mute and unmute.
     */
    private void setVolume(int volume) {
        // Logarithmic curve: 0 is silent, 100 is full volume
        double logAttenuation=((100-volume)>0 ? Math.log(100-volume):0.0);
        double logMaxAttenuation=Math.log(100.0);
        float gain = (float)(1.0-(logAttenuation/logMaxAttenuation));
        // mediaPlayer stays null until onPrepared assigns it; any exception from this call is
        // logged and ignored.
        try {
            mediaPlayer.setVolume(gain,gain);
        }catch(Exception e){
            Log.d("BravoTraBanner","set volume exception");
        }catch(Throwable e){
            Log.d("BravoTraBanner","set volume exception");
        }

    }

    /**
     * Builds a centred play button, shown only when autoplay is off. Its background arrives
     * asynchronously and is applied only on API 16 and up, and a click starts playback and removes
     * the button.
     */
    protected Button createPlayButton(final Context context) {
        final Button button = new Button(context);
        final String playButtonUrl = "http://assets.example/dist/images/button_play_100x100.png";
        loadImage(context, playButtonUrl, new DrawableCallback() {
            @Override
            public void onLoaded(final Drawable drawable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(drawable);
                }
            }
        });
        // Half of 100 dp on each side, e.g. a 100 px square at 320 dpi.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (VideoBannerView.dpToPx(100,this.getContext())*0.5), (int) (VideoBannerView.dpToPx(100,this.getContext())*0.5));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                play();
                self.removeView(button);
            }
        });
        return button;
    }

    /**
     * Shows the whole seconds left, rounded up, in the countdown and reports position and duration
     * in milliseconds to the page; e.g. position 3200 of 10000 leaves 6800 ms, shown as 7.
     */
    void sendProgress() {
        final int position = video.getCurrentPosition();
        int duration = video.getDuration();

        int remaining = duration -position;
        // At position 0 the countdown text is left unchanged.
        if(position>0){
            final int countdownTime = (int) Math.ceil((double) remaining / 1000);
            Log.d("hyper console", "timer: " + String.valueOf(countdownTime));
            if(countdownView != null){
                countdownView.setText(String.valueOf(countdownTime));
            }
        }

        final JSONObject data = new JSONObject();
        try {
            data.put("position", position);
            data.put("duration", duration);
        } catch (final JSONException ignored) {
        }

        sendEventWithData("videoProgress", data);
    }

    /**
     * Must run before playCreative, since it creates the VideoView and poster view; the video and
     * controls are added later, on the first global layout.
     */
    public void init(final Context context, final WebView webView, final JSONObject config, final String sourceUrl) {
        this.self = this;
        this.context = context;
        video = new VideoView(context);
        posterView = new ImageView(this.getContext());

        this.webView = webView;
        this.sourceUrl = sourceUrl;

        // Both keys are read in one try, so a missing skip key also leaves autoplay at its
        // constructor default of true.
        try {
            skipAllowed = config.getBoolean("skip");
            this.autoplay=config.getBoolean("autoplay");
        } catch (final JSONException ignored) {
        }

        // Stores the prepared MediaPlayer for setVolume and getMp; if playback was requested it
        // starts it, then sets the volume from the mute button's activated state.
        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                self.mediaPlayer = mp;
                if (playPending) {
                    play();
                    if(self.muteButton.isActivated()){
                        mute();
                    }
                    else{
                        unmute();
                    }
                }
            }
        };
        video.setOnPreparedListener(preparedListener);

        // Reports videoEnded, stops playback, sets completed so pause and resume become no-ops,
        // and hides the countdown.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                Log.d("BravoTraBanner", "video ended");
                self.sendEvent("videoEnded");
                stopVideo();
                completed = true;
                countdownView.setVisibility(View.GONE);
            }
        });

        // Reports videoClick on touch down and consumes only that action; showPoster moves this
        // same listener onto the poster.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("BravoTraBanner", "video clicked");
                    self.sendEvent("videoClick");
                    return true;
                }
                return false;
            }
        };
        video.setOnTouchListener(touchListener);

        // Adding views waits for the first layout pass; the listener removes itself so the video
        // and controls are added only once.
        self.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Below API 16 the listener is removed under its older name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    self.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    self.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Both views share one MATCH_PARENT params object centred in the parent.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                video.setLayoutParams(params);
                posterView.setLayoutParams(params);

                // The video is added before the controls so they are drawn above it.
                self.addView(video);
                setupControls(context, config);

            }
        });
    }

    /**
     * Mute and countdown views are always added; the skip button is added only when config skip is
     * true. start_muted pre-activates the mute button, tells the page and sets startMuted for
     * play.
     */
    protected void setupControls(final Context context, final JSONObject config) {
        skipButton = createCloseButton(context);
        muteButton = createMuteButton(context);
        this.addView(muteButton);
        countdownView = createCountdownView(context);
        this.addView(countdownView);
        // The keys are read in order inside one try, so a missing skip key also skips start_muted
        // and autoplay handling, leaving no play button.
        try {
            if (config.getBoolean("skip")) {
                self.addView(skipButton);
            }
            if(config.getBoolean("start_muted")) {
                muteButton.setActivated(true);
                self.sendEvent("videoMute");
                startMuted=true;
            }
            // With autoplay off, autoplay is cleared so playCreative won't set playPending, and a
            // play button is shown instead.
            if(config.getBoolean("autoplay")){

            }else{
                autoplay=false;
                Button playButton = createPlayButton(context);
                this.addView(playButton);
            }
        } catch (final Exception ignored) {
        } catch(final Throwable throwable){
        }
    }

    void sendEvent(final String event) {
        sendEventWithData(event, null);
    }

    /**
     * Posts to the main looper because WebView methods must be called on the UI thread. The event
     * name and JSON text go in single quotes as arguments, e.g.
     * javascript:window.onVideoEvent('videoProgress','{...}').
     */
    void sendEventWithData(final String event, final JSONObject data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    final String dataStr = data.toString();
                    webView.loadUrl("javascript:window.onVideoEvent('" + event + "','" + dataStr + "');");
                } else {
                    webView.loadUrl("javascript:window.onVideoEvent('" + event + "');");
                }
            }
        });
    }

    /**
     * Builds a top-right button half of 75 dp square; clicking only sends videoClose to the page
     * and does not change this view.
     */
    protected Button createCloseButton(final Context context) {
        final Button button = new Button(context);
        final String closeButtonUrl = "http://assets.example/dist/images/button_close_55x55.png";
        loadImage(context, closeButtonUrl, new DrawableCallback() {
            @Override
            public void onLoaded(final Drawable drawable) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(drawable);
                }
            }
        });

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (VideoBannerView.dpToPx(75,this.getContext())*0.5), (int) (VideoBannerView.dpToPx(75,this.getContext())*0.5));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                self.sendEvent("videoClose");
            }
        });
        return button;
    }

    /**
     * Acts only on an existing, unfinished, unpaused video; saving the position before pausing
     * lets resume seek back to it.
     */
    public void pause() {
        if ((video != null)&&!completed&&!paused) {
            paused=true;
            savedPosition=video.getCurrentPosition();
            video.pause();
            Log.d("hyper console", "video paused");
            if (webView != null) {
                self.sendEvent("videoPause");
            }
        }
    }

    /**
     * Parses spec as JSON requiring url, type and poster strings; a missing key makes getString
     * throw, so the call returns without loading anything.
     */
    public void playCreative(final String spec) {
        Log.d("hyper console", "play creative called!");
        JSONObject creative = null;
        final String type;
        final String url;
        final String poster;
        try {
            creative = new JSONObject(spec);
            url = creative.getString("url");
            type = creative.getString("type");
            poster = creative.getString("poster");

            if (creative != null && url != null && type != null) {

            } else {
                return;
            }
        } catch (JSONException ignored) {
            return;
        }
        // Prefers a cached local path for the url and falls back to the remote url when none is
        // cached.
        String localVideoUrl = CacheManager.getCachedPath(context, url);

        if (localVideoUrl != null) {
            Log.d("BravoTraBanner", "localVideoURL");
        } else {
            localVideoUrl = url;
        }

        video.setVideoURI(Uri.parse(localVideoUrl));
        self.sendEvent("videoLoadstart");

        // With autoplay on, playPending lets onPrepared start playback once the video is ready.
        if (autoplay) {
            playPending = true;
        }

        // An inline base64 PNG poster is used only for audio/mp3 creatives. The prefix and comma
        // are stripped before decoding, and the poster is inserted at index 0 so it sits beneath
        // the other children.
        if (poster != null && poster.indexOf("data:image/png;base64") == 0 && type.equals("audio/mp3")) {
            Bitmap bitmap = BitmapDecoder.decode(
                poster.replace("data:image/png;base64,", "")
            );
            posterView.setImageBitmap(bitmap);
            posterView.setScaleType(ImageView.ScaleType.FIT_XY);
            self.addView(posterView, 0);

            showPoster();
        } else if(poster != null){
            // Otherwise the poster is fetched; onSuccess replaces posterView with a new ImageView,
            // added hidden unless the type is audio/mp3.
            ResourceFetcher fetcher = new ResourceFetcher(self.getContext(), poster);

            fetcher.fetch(new BitmapListener() {
                @Override
                public void onSuccess(final int responseCode, final Bitmap bitmap, final Map<String, List<String>> headers) {
                    posterView = new ImageView(self.getContext());

                    posterView.setImageBitmap(bitmap);
                    posterView.setScaleType(ImageView.ScaleType.FIT_XY);
                    Log.d("bitmap","poster: "+bitmap.getWidth()+","+bitmap.getHeight());
                    posterView.setVisibility(View.GONE);

                    self.addView(posterView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    if(type.equals("audio/mp3")) {
                         showPoster();
                    }
                }

                @Override
                public void onError(final Exception e) {
                    if (e.getMessage() != null) {
                        Log.d("BravoTraBanner", "failed to load video poster");
                    }
                }
            });
        }
    }

    /**
     * Builds a bottom-right toggle whose activated state means muted; its background is a
     * StateListDrawable built only after both icons have loaded.
     */
    protected Button createMuteButton(final Context context) {
        final Button button = new Button(context);
        // The activated entry must be added before the empty state set, because a
        // StateListDrawable picks the first matching entry and an empty set matches every state.
        final AssetLoadTracker tracker = new AssetLoadTracker(new AssetLoadTracker.LoadCallback() {
            @Override
            public void onComplete() {
                final StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {android.R.attr.state_activated}, muteIcon);
                states.addState(new int[] {}, unmuteIcon);

                // Posted to the main looper so the background is set on the UI thread whichever
                // thread the load callback ran on.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            button.setBackground(states);
                        }
                    }
                });
            }
        });

        final String muteButtonUrl = "http://assets.example/dist/images/button_mute_75x75.png";
        loadImage(context, muteButtonUrl, new DrawableCallback() {
            @Override
            public void onLoaded(final Drawable drawable) {
                muteIcon = drawable;
                // Each icon callback bumps the shared count, so whichever icon arrives second
                // reaches 2 and marks the drawables loaded; arrival order does not matter.
                tracker.loadedCount += 1;
                if (tracker.loadedCount >= 2) {
                    tracker.markLoaded(AssetLoadTracker.AssetType.GET_DRAWABLES);
                }
            }
        });
        final String unmuteButtonUrl = "http://assets.example/dist/images/button_unmute_75x75.png";
        loadImage(context, unmuteButtonUrl, new DrawableCallback() {
            @Override
            public void onLoaded(final Drawable drawable) {
                unmuteIcon = drawable;
                tracker.loadedCount += 1;
                if (tracker.loadedCount >= 2) {
                    tracker.markLoaded(AssetLoadTracker.AssetType.GET_DRAWABLES);
                }
            }
        });

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (VideoBannerView.dpToPx(75,this.getContext())*0.5), (int) (VideoBannerView.dpToPx(75,this.getContext())*0.5));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        button.setLayoutParams(params);
        // Toggles activated, applies the matching volume and reports the new state to the page.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (button.isActivated()) {
                    button.setActivated(false);
                    unmute();
                    self.sendEvent("videoUnmute");
                } else {
                    button.setActivated(true);
                    mute();
                    self.sendEvent("videoMute");

                }
            }
        });
        return button;
    }

    /**
     * Restores volume from the mute button, resumes and seeks to the position saved by pause, and
     * sets playPending so an onPrepared call afterwards starts playback.
     */
    public void resume() {
        if ((video != null)&&!completed&&paused) {
            paused=false;
            if(self.muteButton.isActivated()){
                mute();
            }else{
                unmute();
            }
            video.resume();
            video.seekTo(savedPosition);
            Log.d("hyper console", "video resumed");
            playPending=true;
            if (webView != null) {
                self.sendEvent("videoResume");
            }
        }
    }

    /**
     * White, centred text in a top-left box half of 75 dp square; sendProgress fills in the
     * seconds and completion hides it.
     */
    protected TextView createCountdownView(final Context context){
        final TextView countdownView = new TextView(context);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (VideoBannerView.dpToPx(75,this.getContext())*0.5), (int) (VideoBannerView.dpToPx(75,this.getContext())*0.5));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownView.setLayoutParams(params);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTextColor(Color.WHITE);
        return countdownView;
    }

    protected void mute() {
        setVolume(0);
    }

    protected void unmute() {
        setVolume(100);
    }

    /**
     * Starts the VideoView and reports videoPlaying; with startMuted the volume is forced to 0
     * after start.
     */
    protected void play() {
        Log.d("BravoTraBanner", "video started");
        video.start();
        self.sendEvent("videoPlaying");
        if(startMuted){
            mute();
        }
        playPending = true;
    }

    protected void stopVideo() {
        Log.d("BravoTraBanner", "stop video");
        video.stopPlayback();
    }

    /**
     * Returns null until onPrepared has run.
     */
    public MediaPlayer getMp() {
        return mediaPlayer;
    }

    /**
     * The video is made transparent rather than removed, so playback continues; the touch listener
     * moves to the poster so taps still send videoClick.
     */
    protected void showPoster() {
        if (posterView != null) {
            video.setOnTouchListener(null);
            video.setAlpha(0.0f);
            posterView.setOnTouchListener(touchListener);
            posterView.setVisibility(View.VISIBLE);
        }
    }
}
