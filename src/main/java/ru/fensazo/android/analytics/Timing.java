package ru.fensazo.android.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an interface implemented by AnalyticsHandler: each call sends a timing hit
 * whose variable is name. The number argument is the time in milliseconds; a String argument
 * becomes the label when none is given here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Timing {
    String category();

    String name();

    String label() default "";
}
