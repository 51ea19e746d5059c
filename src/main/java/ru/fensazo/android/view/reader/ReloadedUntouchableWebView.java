/*
 * Displays one article in a web view, fetching it through DownloadManager when it is not loaded
 * yet and rendering its HTML once it is. init configures the view. Requests whose URL is in
 * FsCache are answered from the cached file, JavaScript alerts are confirmed silently, and each
 * finished page is reported to loadFinishedListener with articlePosition. A successful download
 * stores the content, sets articleLoaded and calls init again, which then takes the rendering
 * branch. fragment, articleObject and loadFinishedListener must be set before init runs.
 */
package ru.fensazo.android.view.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.paperrose.dragscrollpager.UntouchableWebView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.fragment.BaseFragment;

public class ReloadedUntouchableWebView extends UntouchableWebView {
  public BaseFragment getFragment() {
    return fragment;
  }

  public void setFragment(BaseFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Supplies the activity for getScreenWidth and is passed to the download request, so it must be
   * set before init.
   */
  public BaseFragment fragment;
  public OnLoadFinishedListener loadFinishedListener;
  /**
   * articleLoaded and articleError select init's branch: both false starts a download, and either
   * one true renders content.
   */
  public boolean articleLoaded;
  public boolean articleError;
  /**
   * Starts empty, so rendering before a successful download shows a page with no article text.
   */
  public String content = "";
  public ArticleObject articleObject;
  /**
   * Passed back to loadFinishedListener so the owner knows which page finished.
   */
  public int articlePosition;
  private int paddingLarge = 16;
  private int paddingNone = 0;
  private int paddingSmall = 8;
  private int paddingNegative = -8;
  /**
   * Forwarded to loadArticle as the needContent flag of the download request.
   */
  public boolean nb;

  public void setArticleObject(ArticleObject articleObject) {
    this.articleObject = articleObject;
  }

  public ReloadedUntouchableWebView(Context context) {
    super(context);
  }

  public ReloadedUntouchableWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ReloadedUntouchableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void init() {
    getSettings().setDefaultTextEncodingName("UTF-8");
    setWebViewClient(new WebViewClient() {

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Forwards request objects to the string overload so both API levels share one cache
        // lookup.
        return shouldInterceptRequest(view, request.getUrl().toString());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = BaseFensazoApp.getAppContext();

        WebResourceResponse response = null;
        // A null response lets the WebView fetch the URL itself. A cached file that disappears
        // between the check and the open also ends here as null.
        try {
          boolean inCache = FsCache.INSTANCE.inCache(context, url);
          if (inCache) {
            response = new WebResourceResponse("image/*", "BINARY", new FileInputStream(FsCache.INSTANCE.getFile((context), url)));
          }
        } catch (FileNotFoundException e) {
        }

        return response;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        ((ReloadedUntouchableWebView) view).setPageLoaded(true);
        // loadFinishedListener is called without a null check, so it must be set before any page
        // finishes.
        loadFinishedListener.finishLoading(articlePosition, ReloadedUntouchableWebView.this);
      }
    });
    getSettings().setJavaScriptEnabled(true);
    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        result.confirm();
        return true;
      }
    });

    // Both flags false means no download has finished yet, so fetch first; the success path then
    // re-enters init to render.
    if (!articleLoaded && !articleError) {
      loadArticle(articleObject.id, nb);
    } else {
      // Re-checks after 2200 ms, but it loads again only if something has reset both flags by
      // then.
      postDelayed(this::loadArticleIfNeeded, 2200);
      measure(100, 100);
      getSettings().setDomStorageEnabled(true);
      getSettings().setUseWideViewPort(true);
      getSettings().setLoadWithOverviewMode(true);
      loadDataWithBaseURL("", prepareArticleHtml(content, getScreenWidth()), "text/html; charset=utf-8", "UTF-8", "");
    }
  }

  private void loadArticleIfNeeded() {
    if (!articleLoaded && !articleError) {
      loadArticle(articleObject.id, nb);
    }
  }

  /**
   * Adds a style block that turns off text selection and the long-press callout. It is inserted
   * only at an exact lowercase "<head>", so HTML without one comes back unchanged.
   */
  private static String injectNoSelectStyle(String html, int screenWidth) {
    return html.replace("<head>", "<head><style>*{-webkit-touch-callout: none;-webkit-user-select: none;-khtml-user-select: none;-moz-user-select: none;-ms-user-select: none;user-select: none;} </style>");
  }

  // Page clicks raise a JS alert, which the chrome client confirms silently
  private static String prepareArticleHtml(String html, int screenWidth) {
    // Only lowercase "<body" is matched, and each occurrence gets the 1px top margin and the click
    // alert.
    String replacedBody = html.replace("<body", "<body style=\"margin-top:1px\" onClick=\"alert('click')\"");
    return injectNoSelectStyle(replacedBody, screenWidth);
  }

  public int getScreenWidth() {
    Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    // Converts the display width from pixels to density-independent units; for example, 1080 px at
    // density 3.0 gives 360. The fragment must be attached to an activity.
    return (int) ((float) size.x / getResources().getDisplayMetrics().density);
  }

  void loadArticle(final int articleId, boolean needContent) {
    // Skips the request when DownloadManager.hasArticle reports this id. Otherwise the id is
    // registered with loadArticle before queueing and released with loadArticleComplete on success
    // or on error.
    if (!DownloadManager.hasArticle(articleId)) {
      DownloadManager.loadArticle(articleId);
      DownloadManager.enqueueArticleDownload(needContent, articleId, fragment, new DownloadManager.Callback<ArticleObject>() {

        @Override
        public void onSuccess(ArticleObject response) {
          applyArticle(response);
        }

        public void applyArticle(final ArticleObject articleObject) {
          DownloadManager.loadArticleComplete(articleId);
          articleLoaded = true;
          articleError = false;
          content = articleObject.content;

          // Re-running init with articleLoaded true renders the stored content, and completion is
          // reported through onPageFinished.
          init();

          // The read event is sent after rendering starts, and its response is ignored through
          // EmptyCallback.
          FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
        }

        @Override
        public void onError(Throwable e) {
          // On error the content stays as it was and nothing is rendered here; init's render
          // branch is reached only if init is called again.
          articleError = true;
          articleLoaded = false;
          DownloadManager.loadArticleComplete(articleId);

          if (DownloadManager.isArticlesLoaderEmpty()) {
          }
        }
      });
    }
  }

  public interface OnLoadFinishedListener {
    void finishLoading(int position, ReloadedUntouchableWebView webView);
  }
}
