package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.fensazo.android.R;

/**
 * Phone screen telling how to cancel a store subscription. It shows the text on the terms page
 * layout, whose back button closes it.
 */
public class CancelSubscriptionFragment extends BaseFragment {

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_terms;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.terms_text_view)).setText(R.string.cancel_subscription_text);
        view.findViewById(R.id.back_btn).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        getActivity().onBackPressed();
    }
}
