package ru.fensazo.android.util;

/**
 * A list layout that decides for itself what to show (its list or its empty message).
 */
public interface SelfVisibilityChecker {
    void checkVisibility();
}
