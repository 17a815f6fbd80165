// Stand-in for the Tapjoy SDK (com.tapjoy): only the members this project calls.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/** One placement: content is requested after connect and plays once per request. */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private String mediationName;
    private HashMap<String, String> auctionData;
    private boolean available = false;
    private boolean ready = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return available;
    }

    public boolean isContentReady() {
        return ready;
    }

    public boolean isLimited() {
        return false;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        videoListener = listener;
    }

    /**
     * This stub stores the mediation name and auction data but never reads them, so requestContent
     * answers the same without them, whereas Tapjoy sends them with the content request.
     */
    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Answers on the main looper: request success then content ready, or request failure. */
    public void requestContent() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.sConnected || name == null || name.isEmpty()) {
                    listener.onRequestFailure(TJPlacement.this,
                            new TJError(-1, Tapjoy.sConnected ? "No placement name" : "SDK not connected"));
                    return;
                }
                available = true;
                listener.onRequestSuccess(TJPlacement.this);
                post(new Runnable() {
                    @Override
                    public void run() {
                        ready = true;
                        listener.onContentReady(TJPlacement.this);
                    }
                });
            }
        });
    }

    /** Plays on the main looper: content show, video start, video complete, content dismiss. */
    public void showContent() {
        final boolean playable = ready;
        final boolean closeEarly = Tapjoy.sCloseEarly;
        available = false;
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    if (videoListener != null) {
                        videoListener.onVideoError(TJPlacement.this, "Content not ready");
                    }
                    return;
                }
                // Nothing is displayed: the show, video and dismiss callbacks fire back to back in
                // one task, whereas Tapjoy calls onContentDismiss only once the user closes the
                // ad.
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    if (!closeEarly) {
                        videoListener.onVideoComplete(TJPlacement.this);
                    }
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
