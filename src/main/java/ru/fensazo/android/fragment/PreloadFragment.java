package ru.fensazo.android.fragment;

import ru.fensazo.android.R;

/**
 * Loading screen: a progress indicator only. Its host does the loading and replaces it.
 */
public class PreloadFragment extends BasePreloadFragment {

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_preload;
    }
}
