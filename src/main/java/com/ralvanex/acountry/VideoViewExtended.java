/*
 * A VideoView that blocks forward seeking: seekTo ignores any position at or past the current one,
 * and canSeekForward reports false to the media controller.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.widget.VideoView;

public class VideoViewExtended extends VideoView {

    public VideoViewExtended(Context context) {
        super(context);
    }

    // Only seeking backwards is allowed
    @Override
    public void seekTo(int pos) {
        if (pos < getCurrentPosition()) {
            super.seekTo(pos);
        }
    }

    // Forward seeking is disabled
    @Override
    public boolean canSeekForward() {
        return false;
    }
}
