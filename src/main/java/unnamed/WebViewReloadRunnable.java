/*
 * Runnable built only through create(); each run() passes the held web view to the static
 * ReloadedUntouchableWebView.forArticle.
 */
package unnamed;

import ru.fensazo.android.view.reader.ReloadedUntouchableWebView;

public final class WebViewReloadRunnable implements Runnable { private final ReloadedUntouchableWebView webView;
  private WebViewReloadRunnable(ReloadedUntouchableWebView webView) {
    this.webView = webView;
  }

  public static Runnable create(ReloadedUntouchableWebView webView) {
    return new WebViewReloadRunnable(webView);
  }

  @Override
  public void run() {
    ReloadedUntouchableWebView.forArticle(webView);
  }
}
