package ru.fensazo.android.util;

/**
 * A fragment that wants the first go at the back key. BaseActivity asks the fragment shown in
 * fragments_layout.
 */
public interface BackPressHandler {
    /**
     * @return true if the fragment handled the key, false to let the activity go back
     */
    boolean onBackPressed();
}
