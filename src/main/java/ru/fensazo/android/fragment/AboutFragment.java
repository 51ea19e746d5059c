/*
 * Shows the "about" text, fetched for the android platform and rendered from HTML in a rerendering
 * text view. onViewCreated sets the header, shows progress and enqueues the request. On success
 * the body is parsed as HTML, and the view's render callback hides the progress. On a request
 * error the message itself is shown in the text view. The on-screen back button toggles the
 * drawer, while the system back press clears to the main screen and is consumed.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import okhttp3.ResponseBody;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.RerenderCustomTextView;

public class AboutFragment extends BaseFragment implements BackPressHandler {

  /**
   * Passed as the platform argument of the about request.
   */
  public static final String PLATFORM = "android";
  @BindView(R.id.terms_text_view) RerenderCustomTextView termsText;
  @BindView(R.id.header) CustomTextView header;

  @OnClick(R.id.back_button) void onBackClick() {
    // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
    MainActivity activity = (MainActivity) getActivity();
    activity.toggleDrawer();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    header.setText(R.string.about_us);
    showProgress();
    // Progress stays visible until the rendered text reports success or failure through its callback. If
    // reading the body or rendering throws, progress is hidden in the catch block instead.
    enqueue(FensazoApi.getWeb().getAbout(PLATFORM), new FragmentResponseCallback(this) {
      @Override public void onSuccess(Object response) {
        showTerms((ResponseBody) response);
      }

      public void showTerms(ResponseBody body) {
        try {
          // body.string() reads the whole response into memory, and Html.fromHtml turns it into
          // styled text before it is set.
          termsText.setText(Html.fromHtml(body.string()));
          termsText.setCallback(new DownloadManager.Callback() {
            @Override public void onSuccess(Object o) {
              AboutFragment.this.hideProgress();
            }

            @Override public void onError(Throwable e) {
              e.printStackTrace();
              AboutFragment.this.hideProgress();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          AboutFragment.this.hideProgress();
        }
      }

      // The error message takes the place of the about text, so the screen is not left blank.
      @Override public void onError(int code, String message) {
        termsText.setText(message);
        AboutFragment.this.hideProgress();
      }

    });
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  @Override public int getFragmentLayout() {
    return R.layout.fragment_about;
  }

  /**
   * Returning true consumes the back press, so the default back navigation does not also run.
   */
  @Override public boolean onBackPressed() {
    BaseMainActivity baseActivity = (BaseMainActivity) getActivity();
    baseActivity.clearBSToMain();
    return true;
  }

}
