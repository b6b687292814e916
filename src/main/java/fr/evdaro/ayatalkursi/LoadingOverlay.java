/*
 * Repeats a given task every 500 ms on the handler's thread, from startBlinking until
 * stopBlinking.
 */
package fr.evdaro.ayatalkursi;

import android.os.Handler;

/**
 * Runs the given tick every half second while started.
 */
final class LoadingOverlay implements Runnable {
    /**
     * Bound to the looper of the thread that creates the overlay, so ticks run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    LoadingOverlay(Runnable tick) {
        this.tick = tick;
    }

    @Override
    public void run() {
        this.tick.run();
        // Reposting itself after each tick keeps the cycle going. The first tick runs at once,
        // from startBlinking.
        this.handler.postDelayed(this, 500);
    }

    void startBlinking() {
        // The flag stops a second start from posting a second chain, which would tick twice as
        // often.
        if (!this.running) {
            this.running = true;
            this.handler.post(this);
        }
    }

    void stopBlinking() {
        // Removes the pending repost, so no further tick runs.
        this.handler.removeCallbacks(this);
        this.running = false;
    }
}
