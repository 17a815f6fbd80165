package com.ralvanex.acountry;

// How a video player view reports its end to its owner.
public interface IVideoCallbacks {
    void onVideoEnded(boolean passed, boolean is_error);

    void onVideoClosed();
}
