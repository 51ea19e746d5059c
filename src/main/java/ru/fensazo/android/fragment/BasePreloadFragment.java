package ru.fensazo.android.fragment;

/**
 * Base of the screens shown while the app loads what it needs. Like the sign-in screens, they
 * get request failures as a plain alert rather than the no-connection dialog with its link to the
 * shelf.
 */
public abstract class BasePreloadFragment extends BaseFragment {
}
