/*
 * A named HandlerThread that runs, delays and removes runnables on its own looper. prepare_handler
 * must be called after start() and before any task method, since those use m_handler.
 */
package com.ralvanex.acountry;

import android.os.Handler;
import android.os.HandlerThread;

class game_thread extends HandlerThread {

    private static final String TAG = game_thread.class.getSimpleName();
    private Handler m_handler;

    public game_thread() {
        super(TAG);
    }

    public void prepare_handler() {
        m_handler = new Handler(this.getLooper());
    }

    public void remove_tasks(Runnable runnable) {
        m_handler.removeCallbacks(runnable);
    }

    public void post_task(Runnable runnable) {
        m_handler.post(runnable);
    }

    public void post_task_delayed(Runnable runnable, long delay) {
        m_handler.postDelayed(runnable, delay);
    }
}
