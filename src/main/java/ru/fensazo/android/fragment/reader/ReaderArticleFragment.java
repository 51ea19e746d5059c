/*
 * Shows one magazine article as HTML in a WebView inside a scroll container. The HTML comes from
 * the arguments bundle, or from a download by article id when the bundle holds none. onCreateView
 * binds the views and restores the saved font scale and night flag. It then installs a client that
 * answers page requests from a file cache, and a chrome client that turns the body's injected
 * alert into a toolbar show or hide animation. Font size and colour mode change later through
 * incText, decText and changeMode, which need the views to be bound. LoadHandler is told when each
 * HTML load starts and when the page finishes.
 */
package ru.fensazo.android.fragment.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment extends Fragment {

    /**
     * Обработчик нажатия на название журнала
     **/
    @Optional
    @OnClick(R.id.magazine_name)
    void back() {
        // The cast requires the host activity to be a BaseActivity; forceBackPress is issued twice
        // in a row.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.forceBackPress();
        baseActivity.forceBackPress();
    }

    // общий размер шрифта текста
    private int baseFontSize = 16;
    // изменение размера шрифта
    private int fontScale = 0;
    // максимально возможное увеличение шрифта
    private int maxFontScale = 12;
    // минимально возможное уменьшение шрифта
    private int minFontScale = -4;
    // ночной режим
    private boolean nightMode = false;
    // было ли скрыто меню
    public boolean toolbarHided;
    /**
     * Returned by ButterKnife.bind in onCreateView and used in onDestroyView to null the bound
     * views.
     */
    private Unbinder unbinder;
    /**
     * Created in the constructor with the count 1 and the analytics strategy's
     * readerArticleFullLoaded; loadingStarted and loadingFinished are reported around each HTML
     * load.
     */
    private final LoadHandler loadHandler;

    /**
     * Set by both obtain factories directly on the instance, not through the arguments bundle.
     */
    public int articleId;
    private FloatingActionButton openPdfButton;
    @BindView(R.id.webView)
    WebView wv;
    @BindView(R.id.webScrollView)
    WebScrollView wsv;
    @BindView(R.id.currentOffset)
    View offsetView;

    /**
     * Looked up in the host activity's layout, not the fragment's; its top margin is animated to
     * show or hide it.
     */
    View toolbar;

    /**
     * JavaScript URLs loaded into the WebView to set the body text colour; the matching background
     * colour is set natively next to each call.
     */
    public static final String dayString = "javascript:document.body.style.setProperty(\"color\", \"black\");";
    public static final String nightString = "javascript:document.body.style.setProperty(\"color\", \"white\");";

    public ReaderArticleFragment() {
        // The method reference is bound here, so the strategy returned at construction time is the
        // one notified.
        loadHandler = new LoadHandler(this, 1, FensazoApp.getAnalyticsStrategy()::readerArticleFullLoaded);
    }

    public void incText() {
        // Steps by 2, then clamps to [-4, 12]: from 11 it becomes 13 and clamps to 12, and from 12
        // it stays 12, so with base 16 the font runs from 12 to 28.
        fontScale += 2;
        fontScale = Math.min(Math.max(fontScale, minFontScale), maxFontScale);
        // Saved under "scale" so that onCreateView of later instances restores the same size.
        SharedPreferencesAPI.saveInt("scale", fontScale);
        WebSettings s = wv.getSettings();
        s.setDefaultFontSize(baseFontSize + fontScale);
    }

    public void decText() {
        // Mirror of incText: from 0 it becomes -2, giving font size 14, and from -4 it stays -4.
        fontScale -= 2;
        fontScale = Math.min(Math.max(fontScale, minFontScale), maxFontScale);
        SharedPreferencesAPI.saveInt("scale", fontScale);
        WebSettings s = wv.getSettings();
        s.setDefaultFontSize(baseFontSize + fontScale);
    }

    public void changeMode(boolean night) {
        // nightMode lets onPageFinished reapply the night colour after a new page loads; the
        // preference "mode" that onCreateView reads is not written here.
        nightMode = night;
        // The script only restyles the page currently loaded; pages loaded later rely on
        // onPageFinished.
        wv.loadUrl(night ? nightString : dayString);
        wv.setBackgroundColor(getResources().getColor(night ? android.R.color.black : android.R.color.white));
    }

    /**
     * Плавная прокрутка WebView по высоте
     * @param up Нужно ли прокрутить вниз или же, наоборот, вверх
     */
    public void animatedScroll(boolean up) {
        // With up false the value runs from one pixel under the action bar height to the current
        // scrollY, otherwise the reverse. For example, with a 56px bar and scrollY 300, up goes
        // from 300 to 55 over 500 ms.
        ValueAnimator va;
        if (!up)
            va = ValueAnimator.ofInt(AndroidUtils.getActionBarHeight() - 1, wsv.getScrollY());
        else
            va = ValueAnimator.ofInt(wsv.getScrollY(), AndroidUtils.getActionBarHeight() - 1);
        // simple stays true while the animation runs and is cleared in onAnimationEnd; the null
        // check covers a view already unbound by then.
        wsv.simple = true;
        va.addUpdateListener(this::scrollToAnimatedValue);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (wsv != null)
                    wsv.simple = false;
            }
        });
        va.setDuration(500);
        va.start();
    }

    /**
     * Runs on every animation frame; wsv is null after onDestroyView, so late frames are dropped.
     */
    private void scrollToAnimatedValue(ValueAnimator va) {
        if (wsv != null)
            wsv.scrollTo(0, (Integer) va.getAnimatedValue());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be bound before any field use below, since wv, wsv and offsetView are null
        // until bind returns.
        View v = inflater.inflate(R.layout.fragment_reader_article, container, false);
        unbinder = ButterKnife.bind(this, v);

        wsv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Bundle bundle = getArguments();

        // Restores the scale written by incText or decText (default 0) and the night flag for the
        // first page render.
        fontScale = SharedPreferencesAPI.getInt("scale", 0);
        nightMode = SharedPreferencesAPI.getBoolean("mode");

        WebSettings s = wv.getSettings();
        s.setDefaultFontSize(baseFontSize + fontScale);
        s.setDefaultTextEncodingName("UTF-8");

        wv.setBackgroundColor(getResources().getColor(nightMode ? android.R.color.black : android.R.color.white));

        // The toolbar and the PDF button come from the host activity, so its layout must contain
        // both ids.
        toolbar = getActivity().findViewById(R.id.toolbar);
        openPdfButton = (FloatingActionButton) getActivity().findViewById(R.id.open_article);

        wv.setWebViewClient(new WebViewClient() {

            // On API 21 and above, the request overload delegates to the string-URL overload, so
            // both paths share the cache lookup.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Context context = FensazoApp.getAppContext();
                try {
                    InputStream stream = null;
                    if (FsCache.INSTANCE.inCache(context, url)) {
                        File f = FsCache.INSTANCE.getFile(context, url);
                        stream = new FileInputStream(f);
                        WebResourceResponse webResourceResponse =
                                new WebResourceResponse("image/*", "BINARY", stream);

                        return webResourceResponse;
                    }
                } catch (FileNotFoundException e) {
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reapplies the night colour after each load, because styles set by an earlier
                // script do not carry over to a new page; then reports the end of loading to
                // LoadHandler.
                if (nightMode)
                    view.loadUrl(nightString);
                loadHandler.loadingFinished();
            }
        });

        // JavaScript is needed for the day and night colour scripts and for the alert('click')
        // handler that prepareHtml puts on the body.
        s.setJavaScriptEnabled(true);

        // The body's onClick calls alert('click'), so each tap on the article arrives in onJsAlert
        // and toggles the toolbar instead of showing a dialog.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                // The toolbar counts as hidden when its top margin is at or below the hidden
                // position. With a 56px bar and dpToPxExt(20) = 40, the threshold is -16, so a
                // margin of -16 or less animates back to 40.
                boolean hide = (params.topMargin <= -AndroidUtils.getActionBarHeight() + AndroidUtils.dpToPxExt(20));

                ValueAnimator va;
                int currentTopMargin = params.topMargin;

                // When the toolbar is revealed, the PDF button is shown too unless WebScrollView
                // already reports it shown.
                if (hide) {
                    va = ValueAnimator.ofInt(currentTopMargin, AndroidUtils.dpToPxExt(20));
                    if (!wsv.buttonIsShown) {
                        wsv.showPdf();
                    }
                } else {
                    // Otherwise the margin slides down to that same threshold value, the hidden
                    // position.
                    va = ValueAnimator.ofInt(currentTopMargin, -AndroidUtils.getActionBarHeight() + AndroidUtils.dpToPxExt(20));
                }
                va.addUpdateListener(animation -> updateTopMargin(params, animation));
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // After the slide the status bar follows the toolbar: it is hidden after a
                        // hide and shown after a reveal. getActivity and wsv are checked because
                        // the fragment may be detached by then.
                        if (getActivity() != null)
                            AndroidUtils.hideStatusBar(getActivity(), !hide);
                        if (wsv != null)
                            wsv.resetScroll();
                    }
                });
                va.setDuration(500);
                va.start();
                // Confirming the JsResult and returning true marks the alert as handled, so
                // WebView shows no dialog and the page script continues.
                result.confirm();
                return true;
            }

            // Writes each frame's margin back through setLayoutParams so the toolbar lays out
            // again; params is the same object read at the start of the alert.
            void updateTopMargin(RelativeLayout.LayoutParams params, ValueAnimator animation) {
                params.topMargin = (int) animation.getAnimatedValue();
                toolbar.setLayoutParams(params);
            }
        });

        // Hands WebScrollView the offset view, toolbar, PDF button and bar height before any
        // content is loaded below.
        wsv.offsetView = offsetView;
        wsv.setToolbar(toolbar);
        wsv.setOpenPdf(openPdfButton);
        wsv.setToolbarHeight(AndroidUtils.getActionBarHeight());

        // A missing or empty "content" argument means the article arrives by id, as set by the
        // second obtain; otherwise the supplied HTML is shown at once. getArguments must be
        // non-null here, which both obtain methods ensure.
        if (bundle.getString("content", "").isEmpty()) {
            int id = bundle.getInt("article_id");
            boolean nb = bundle.getBoolean("nb");

            openArticle(id, nb);
        } else {
            loadHandler.loadingStarted();

            String data = bundle.getString("content");
            String htmlData = prepareHtml(data, getScreenWidth());
            // The base and history URLs are empty, yet absolute resource URLs in the page still
            // pass through shouldInterceptRequest above.
            wv.loadDataWithBaseURL("", htmlData, "text/html; charset=utf-8", "UTF-8", "");
        }
        return v;
    }

    /**
     * Returns whatever fragment sits in R.id.fragments_layout, cast to ReaderFragment, or null
     * when this fragment has no manager.
     */
    private ReaderFragment getReaderFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return null;
        Fragment f = fm.findFragmentById(R.id.fragments_layout);
        return (ReaderFragment) f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls wv, wsv and offsetView, which is why the callbacks and animators that
        // may run afterwards check them for null.
        unbinder.unbind();

        super.onDestroyView();
    }

    /**
     * Создание экземпляра фрагмента для работы с содержанием/текстом статьи
     **/
    public static ReaderArticleFragment obtain(
            final ArticleObject article,
            final IssueObject issue,
            final MagazineObject magazine
    ) {

        // The arguments carry display strings plus the full HTML under "content", which makes
        // onCreateView skip downloading.
        Bundle extras = new Bundle();
        extras.putString("name", magazine.name);
        extras.putString("articleName", article.title);
        extras.putString("content", article.content);
        extras.putString("numberAndDate", issue.getShortNumAndDate(magazine));

        // categoryName is added only when the magazine has categories and the lookup by categoryId
        // finds one; otherwise the key is absent.
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categoryId());
            if (category != null) {
                extras.putString("categoryName", category.name);
            }
        }

        ReaderArticleFragment fragment = new ReaderArticleFragment();
        fragment.articleId = article.id;
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Создание экземпляра фрагмента для работы с содержанием/текстом статьи
     **/
    public static ReaderArticleFragment obtain(
            final boolean nb,
            final int articleId,
            final IssueObject issue,
            final MagazineObject magazine
    ) {
        // No "content" key is stored, so onCreateView takes the download path using "article_id"
        // and "nb"; articleName is left empty.
        Bundle extras = new Bundle();
        extras.putString("name", magazine.name);
        extras.putInt("article_id", articleId);
        extras.putString("articleName", "");
        extras.putBoolean("nb", nb);
        extras.putString("numberAndDate", issue.getShortNumAndDate(magazine));

        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categoryId());
            if (category != null) {
                extras.putString("categoryName", category.name);
            }
        }

        ReaderArticleFragment fragment = new ReaderArticleFragment();
        fragment.articleId = articleId;
        fragment.setArguments(extras);
        return fragment;
    }

    void openArticle(final int articleId, final boolean nb) {
        // When DownloadManager already reports the article, this method starts no download and
        // loads no HTML.
        if (!DownloadManager.hasArticle(articleId)) {
            // loadArticle is paired with loadArticleComplete on both the success and the error
            // path. Progress is hidden only once isArticlesLoaderEmpty is true.
            DownloadManager.loadArticle(articleId);
            DownloadManager.enqueueArticleDownload(nb, articleId, this, new DownloadManager.Callback() {

                public void handleArticle(ArticleObject object) {
                    DownloadManager.loadArticleComplete(articleId);
                    Log.d("ApiRequest", "end openArticleById " + articleId);
                    if (DownloadManager.isArticlesLoaderEmpty()) {
                        if (getReaderFragment() != null) {
                            getReaderFragment().hideProgress();
                            AndroidUtils.hideStatusBar(getReaderFragment().getActivity(), true);
                        }
                    }
                    // wv is null if the view was destroyed before the download ended; the read
                    // event below is still sent.
                    if (wv != null) {
                        loadHandler.loadingStarted();
                        wv.loadDataWithBaseURL(
                                "", prepareHtml(object.content, getScreenWidth()), "text/html; charset=utf-8", "UTF-8", "");
                    }
                    // Reports the read asynchronously through enqueue, with the current token.
                    FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
                }

                @Override
                public void onSuccess(Object object) {
                    // The callback delivers an untyped object, and the cast expects an
                    // ArticleObject.
                    handleArticle((ArticleObject) object);
                }

                @Override
                public void onError(Throwable t) {
                    // On failure the same bookkeeping runs, but nothing is loaded into wv, so it
                    // keeps whatever it showed.
                    DownloadManager.loadArticleComplete(articleId);
                    if (DownloadManager.isArticlesLoaderEmpty() && getReaderFragment() != null) {
                        getReaderFragment().hideProgress();
                        AndroidUtils.hideStatusBar(getActivity(), true);
                    }
                    Log.d("ApiRequest", "error openArticleById " + articleId);
                }
            });
        }
    }

    /**
     * Подготовка HTML к отображению в WebView
     *
     * @param data    Содержимое для отображения, код HTML
     * @param screenW Ширина экрана пользователя
     **/
    private static String prepareHtml(String data, final int screenW) {

        // Every "<body" gets a 10px top margin and onClick alert('click'), which onJsAlert turns
        // into a toolbar toggle; HTML without that exact lowercase text is left unchanged.
        data = data.replace("<body", "<body style=\"margin-top:10px\" onClick=\"alert('click')\"");

        data = injectUnselectableStyle(data, screenW);

        return data;
    }

    public int getScreenWidth() {
        // Divides the pixel width by display density to return dp: 1080px at density 3.0 gives
        // 360.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        return (int) (((float) point.x) / getResources().getDisplayMetrics().density);
    }

    /**
     * Вставка CSS кода в HTML для исключения выделяемости текстового содержимого
     *
     * @param data    Содержимое для отображения, код HTML
     * @param screenW Ширина экрана пользователя
     **/
    public static String injectUnselectableStyle(String data, final int screenW) {
        // Inserts a style that turns off text selection and the touch callout for all elements,
        // right after every literal "<head>"; a head tag with attributes or other casing is not
        // matched.
        data = data.replace("<head>", "<head><style>*{-webkit-touch-callout: none;-webkit-user-select: none;" +
                "-khtml-user-select: none;-moz-user-select: none;-ms-user-select: none;user-select: none;} </style>");
        return data;
    }
}
