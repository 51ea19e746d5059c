package ru.fensazo.android.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an interface implemented by AnalyticsHandler: each call sends an event hit.
 * A String argument becomes the label when none is given here, a number argument the value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Event {
    String category();

    String action();

    String label() default "";
}
