// Stand-in for the SmartFox 2X client API (sfs2x.client.util): only the members this project calls.
package sfs2x.client.util;

import java.util.ArrayDeque;

/** Keeps the last queueSize round trips (ms) that SmartFox measured against the server. */
public class LagMonitor {
    private final int queueSize;
    private final ArrayDeque<Integer> values = new ArrayDeque<>();

    public LagMonitor(int queueSize) {
        this.queueSize = Math.max(1, queueSize);
    }

    public synchronized void addValue(int ms) {
        values.addLast(ms);
        if (values.size() > queueSize) {
            values.removeFirst();
        }
    }

    public synchronized int getAveragePingTime() {
        if (values.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (int v : values) {
            sum += v;
        }
        return sum / values.size();
    }
}
