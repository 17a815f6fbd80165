// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Events wait in a queue until flushed (at once unless the flush behaviour is EXPLICIT_ONLY);
 * flushed events are what the SDK would have sent, readable through getSentEvents().
 */
public class AppEventsLogger {
    public enum FlushBehavior { EXPLICIT_ONLY }

    public static final class Event {
        public final String applicationId;
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String applicationId, String name, Double valueToSum, Bundle parameters) {
            this.applicationId = applicationId;
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    private static final List<Event> queue = new ArrayList<>();
    private static final List<Event> sent = new ArrayList<>();
    private static volatile FlushBehavior flushBehavior;

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    /** For tests: a copy of the events flushed so far, oldest first. */
    public static List<Event> getSentEvents() {
        synchronized (queue) {
            return new ArrayList<>(sent);
        }
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void activateApp(Context context, String applicationId) {
        new AppEventsLogger(applicationId).log("fb_mobile_activate_app", null, null);
    }

    public static void deactivateApp(Context context, String applicationId) {
        new AppEventsLogger(applicationId).log("fb_mobile_deactivate_app", null, null);
    }

    public static void setFlushBehavior(FlushBehavior behavior) {
        flushBehavior = behavior;
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = parameters != null ? new Bundle(parameters) : new Bundle();
        params.putString("fb_currency", currency.getCurrencyCode());
        log("fb_mobile_purchase", purchaseAmount.doubleValue(), params);
    }

    public void flush() {
        synchronized (queue) {
            sent.addAll(queue);
            queue.clear();
        }
    }

    private void log(String name, Double valueToSum, Bundle parameters) {
        synchronized (queue) {
            queue.add(new Event(applicationId, name, valueToSum, parameters != null ? new Bundle(parameters) : null));
        }
        // Unlike the SDK, which batches events and sends them on a timer or once the queue grows,
        // any behaviour but EXPLICIT_ONLY moves the event to the sent list at once, including the
        // default null.
        if (flushBehavior != FlushBehavior.EXPLICIT_ONLY) {
            flush();
        }
    }
}
