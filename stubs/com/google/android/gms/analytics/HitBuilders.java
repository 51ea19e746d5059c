package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders, which no registry serves: each builds the plain
 * map of a hit ("&t", the hit type, plus the fields set) for Tracker.send.
 */
public class HitBuilders {

    /**
     * The map that both builders fill, started with the hit's type.
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> hit = new HashMap<>();

        protected HitBuilder(String type) {
            hit.put("&t", type);
        }

        @SuppressWarnings("unchecked")
        public T set(String field, String value) {
            hit.put(field, value);
            return (T) this;
        }

        public T setCategory(String category) {
            return set("category", category);
        }

        public T setLabel(String label) {
            return set("label", label);
        }

        public T setValue(long value) {
            return set("value", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }
    }
}
