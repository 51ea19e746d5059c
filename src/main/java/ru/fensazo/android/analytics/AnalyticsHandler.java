/*
 * Turns calls on an analytics interface into Google Analytics hits. implement wraps a tracker in a
 * dynamic proxy whose invoke handles every call. Object methods run on the handler, and a method
 * returning Tracker gets the tracker back. A method annotated @Event or @Timing builds its hit
 * from the annotation and from the call's String and Number arguments. Any other method throws.
 */
package ru.fensazo.android.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements an analytics interface with a proxy: calls of its @Event and @Timing methods become
 * hits on the tracker, and a method returning Tracker returns the tracker itself.
 */
public class AnalyticsHandler implements InvocationHandler {
    private final Tracker tracker;

    private AnalyticsHandler(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The result is meant to be cast to analyticsInterface, which must be an interface for Proxy
     * to accept it.
     */
    public static Object implement(Class<?> analyticsInterface, Tracker tracker) {
        return Proxy.newProxyInstance(analyticsInterface.getClassLoader(),
                new Class<?>[]{analyticsInterface}, new AnalyticsHandler(tracker));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            // equals, hashCode and toString run against this handler rather than the proxy.
            return method.invoke(this, args);
        }
        if (method.getReturnType() == Tracker.class) {
            return tracker;
        }

        // If several arguments of one kind are passed, the last wins: ("home", 3, 7) gives text
        // "home" and number 7.
        String text = null;
        Long number = null;
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof String) {
                    text = (String) arg;
                } else if (arg instanceof Number) {
                    // Any Number is narrowed with longValue, so a double 2.9 is sent as 2.
                    number = ((Number) arg).longValue();
                }
            }
        }

        Event event = method.getAnnotation(Event.class);
        if (event != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(event.category())
                    .setAction(event.action());
            // An empty annotation label means the String argument is used; with neither, the hit
            // has no label.
            String label = event.label().isEmpty() ? text : event.label();
            if (label != null) {
                builder.setLabel(label);
            }
            if (number != null) {
                builder.setValue(number);
            }
            tracker.send(builder.build());
            return null;
        }

        Timing timing = method.getAnnotation(Timing.class);
        if (timing != null) {
            HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                    .setCategory(timing.category())
                    .setVariable(timing.name());
            String label = timing.label().isEmpty() ? text : timing.label();
            if (label != null) {
                builder.setLabel(label);
            }
            if (number != null) {
                builder.setValue(number);
            }
            tracker.send(builder.build());
            return null;
        }

        // Reached only for an unannotated method that does not return Tracker; being unchecked, it
        // reaches the caller as is.
        throw new UnsupportedOperationException(method.getName() + " has no @Event or @Timing");
    }
}
