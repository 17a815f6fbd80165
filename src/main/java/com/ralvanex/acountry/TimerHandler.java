package com.ralvanex.acountry;

import android.os.Handler;
import android.os.Looper;

/**
 * Frame timer of the game. It is built on the game thread and fires there, where the GL context
 * lives: onTimerFire every frame, onUpdateMemoryFire at a much longer interval.
 */
public class TimerHandler
{
    public interface TimerHandlerDelegate
    {
        void onTimerFire();
        void onUpdateMemoryFire();
    }

    static final long FRAME_INTERVAL_MS = 1000 / 30;
    static final long MEMORY_INTERVAL_MS = 30 * 1000;

    private final TimerHandlerDelegate delegate;
    private final Handler handler;
    private volatile boolean running = false;

    private final Runnable frame = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running)
                return;
            // The next frame is queued first, so a slow frame does not stretch the interval.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
            delegate.onTimerFire();
        }
    };

    private final Runnable memory = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running)
                return;
            handler.postDelayed(this, MEMORY_INTERVAL_MS);
            delegate.onUpdateMemoryFire();
        }
    };

    public TimerHandler(TimerHandlerDelegate delegate)
    {
        this.delegate = delegate;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Called on every focus gain; a running timer is left as it is.
     */
    public void start()
    {
        if (running)
            return;
        running = true;
        handler.post(frame);
        handler.postDelayed(memory, MEMORY_INTERVAL_MS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(frame);
        handler.removeCallbacks(memory);
    }
}
