/*
 * Plays one video URI full-size inside a transparent RelativeLayout and reports how it ended
 * through IVideoCallbacks. The constructor routes vidView's prepared, completion and error events
 * to this view. It then starts a CheckThread watchdog which, unless onPrepared cancels it first,
 * sends TIME_ELLAPSED to a main-thread Handler after about 40 s. That handler calls
 * onDownloadingError. Errors and timeouts call onVideoEnded(true, true), and normal completion
 * calls onVideoEnded(mCloseAtEnd, false).
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class VideoPlayerView extends RelativeLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    final int TIME_ELLAPSED = 1;
    private MediaController mController;
    private Handler mHandler;
    protected VideoViewExtended vidView;
    protected IVideoCallbacks mCallbacks;
    CheckThread mVideoDownloadTimerTask;
    private boolean mCloseAtEnd;

    /**
     * Returns a raw-resource URI under a fixed package name only when GameConfig reports that
     * build and the path contains that clip name. Any other path comes back unchanged, so it must
     * already parse as a URI.
     */
    public String getResourcePath(String path) {
        if (GameConfig.isBuildKakao() && path.contains("kakao_splash_video")) {
            return "android.resource://com.ralvanex.acitykakao/" + R.raw.kakao_splash_video;
        }
        return path;
    }

    public VideoPlayerView(Context context, String path, IVideoCallbacks callbacks) {

        super(context);
        mCallbacks = callbacks;
        mCloseAtEnd = true;

        setBackgroundColor(0xfae104);
        // With alpha 0 the background is fully transparent whatever colour was set; vidView's
        // black background is cleared the same way below.
        getBackground().setAlpha(0);

        vidView = new VideoViewExtended(context);
        final String resourcePath = getResourcePath(path);
        Uri uri = Uri.parse(resourcePath);

        vidView.setVideoURI(uri);
        Logger.info("[VideoPlayerView] show video from " + resourcePath);

        vidView.setZOrderOnTop(true);
        vidView.setZOrderMediaOverlay(true);

        vidView.setBackgroundColor(Color.BLACK);
        vidView.getBackground().setAlpha(0);
        vidView.setOnPreparedListener(this);
        vidView.setOnCompletionListener(this);
        vidView.setOnErrorListener(this);

        RelativeLayout.LayoutParams vidParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        vidView.setLayoutParams(vidParams);
        addView(vidView);

        // The handler is tied to the main looper so the watchdog, which runs on its own thread,
        // makes onDownloadingError run on the UI thread, where vidView may be stopped. It is
        // assigned before the thread starts, so the thread's null check normally passes.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TIME_ELLAPSED) {
                    onDownloadingError();
                }
            }
        };

        mVideoDownloadTimerTask = new CheckThread();
        mVideoDownloadTimerTask.start();

        mController = new MediaController(context, false);
        mController.setAnchorView(vidView);
        vidView.setMediaController(mController);
        mController.setVisibility(View.GONE);

        addWidgets();
    }

    public void setCloseAtEnd(boolean set) {
        mCloseAtEnd = set;
    }

    // Reports a downloading error unless the video gets prepared within the interval
    private class CheckThread extends Thread {

        /**
         * Checked at the top of each loop pass and once more before reporting, so the thread can
         * take up to one 5 s sleep to end after a cancel.
         */
        private volatile boolean m_need_cancel = false;
        /**
         * Timeout in ms. With 5000 ms sleeps the loop checks elapsed time at about 0, 5, ..., 35 s
         * and exits at about 40 s, so the error fires roughly 40 s after start.
         */
        private int VIDEO_DOWNLOAD_INTERVAL = 40000;
        private long m_start_time = 0;

        @Override
        public void run() {

            Logger.info("[VideoPlayerView] start TimerTask");

            m_start_time = System.currentTimeMillis();

            while ((System.currentTimeMillis() - m_start_time) < VIDEO_DOWNLOAD_INTERVAL) {

                if (m_need_cancel) {
                    return;
                }
                try {
                    // An interrupt leaves the loop early and, unless the watchdog was cancelled,
                    // goes straight on to report the timeout.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Logger.info("[VideoPlayerView] InterruptedException ");
                    break;
                }
            }

            if (m_need_cancel) {
                return;
            }

            if (mHandler == null) {
                Logger.info("[VideoPlayerView] empty mHandler in TimerTask");
                return;
            }

            Logger.info("[VideoPlayerView] time ellapsed");
            mHandler.sendEmptyMessage(TIME_ELLAPSED);
        }

        public void set_need_cancel() {
            Logger.info("[VideoPlayerView] video downloaded, timer cancelled");
            m_need_cancel = true;
        }
    }

    public void addWidgets() {
    }


    /**
     * Stops playback and reports an ended video with both flags true; it always returns true.
     */
    public boolean onDownloadingError() {
        Logger.info("[VideoPlayerView] error happened during downloading video");
        vidView.stopPlayback();
        if (mCallbacks != null)
            mCallbacks.onVideoEnded(true, true);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info("[VideoPlayerView] video prepared");
        // The watchdog is cancelled before playback starts, so a video that prepares in time never
        // gets the timeout error.
        mVideoDownloadTimerTask.set_need_cancel();
        vidView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Logger.info("[VideoPlayerView] error happened during video playing: " + what);

        if (mCallbacks != null)
            mCallbacks.onVideoEnded(true, true);

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for the same failure.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.info("[VideoPlayerView] video completed");
        if (mCallbacks != null)
            mCallbacks.onVideoEnded(mCloseAtEnd, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A removed player's watchdog must not end the video again.
        mVideoDownloadTimerTask.set_need_cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.info("[VideoPlayerView] size " + r + " " + b);
        // Bypasses RelativeLayout's rule-based placement: vidView fills this view, whatever its
        // WRAP_CONTENT params say.
        vidView.layout(0, 0, r - l, b - t);
    }
}
