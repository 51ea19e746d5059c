/*
 * Callback interface that reports a list position to scroll to.
 */
package ru.fensazo.android.view.reader;

public interface OnScrollListListener {
    void onScrollToPosition(int position);
}
