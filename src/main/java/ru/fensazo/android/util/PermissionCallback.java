/*
 * PermissionUtils calls onSuccess right away when the accounts permission is already held.
 */
package ru.fensazo.android.util;

public interface PermissionCallback {
    void onSuccess();

    void onDecline();
}
