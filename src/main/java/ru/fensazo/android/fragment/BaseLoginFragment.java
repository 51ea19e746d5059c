package ru.fensazo.android.fragment;

/**
 * Base of the screens of the sign-in flow. FragmentResponseCallback shows their request failures
 * as a plain alert instead of the no-connection dialog, whose link leads to the shelf.
 */
public abstract class BaseLoginFragment extends BaseFragment {
}
