/*
 * Shows the service terms: when the fragment is hosted by MainActivity or LoginActivity, it loads
 * the terms for the device language from the web API and renders them as HTML in a text view. A
 * back button closes the screen through the activity.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.Locale;

import okhttp3.ResponseBody;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.view.CustomTextView;

public class TermsFragment extends BaseFragment {

  @BindView(R.id.terms_text_view) CustomTextView termsText;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_offerscreen);
    if (getActivity() instanceof MainActivity || getActivity() instanceof LoginActivity) {
      // The language is cut to its first two letters in lower case, so "en" stays "en" and a
      // three-letter code such as "fil" becomes "fi".
      enqueue(FensazoApi.getWeb().getTerms(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()), new FragmentResponseCallback(this) {
        @Override
        public void onSuccess(Object o) {
          showTerms((ResponseBody) o);
        }

        public void showTerms(ResponseBody body) {
          try {
            // Reading the body can throw; any failure shows the exception message where the terms
            // would be.
            termsText.setText(Html.fromHtml(body.string()));
          } catch (Exception e) {
            e.printStackTrace();
            termsText.setText(e.getMessage());
          }
        }

        @Override
        public void onError(int code, String message) {
          // On an API error, the server's message is shown in place of the terms.
          termsText.setText(message);
        }
      });
    }
  }

  @OnClick(R.id.back_btn)
  void onBackClick() {
    // Delegates to the activity's back handling so that the screen closes like a system back
    // press.
    getActivity().onBackPressed();
  }

  @Override
  public int getFragmentLayout() {
    return R.layout.fragment_terms;
  }
}
