/*
 * Displays one article: the title, date and category come from objects set beforehand, and the
 * body HTML is downloaded and rendered in a WebView. While rendering, images already in the local
 * file cache are served from disk. setObjects must be called before the view is created, or the
 * fragment shows a toast and goes back. Scrolling swaps the toolbar title, tapping the toolbar
 * opens the issue, and, when a Navigator was given, horizontal flings open the neighbouring
 * article. Load time is measured from the download request until the page finishes rendering.
 */
package ru.fensazo.android.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.fragment.reader.ReaderArticleFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.SubscribeButtonLayout;

@Deprecated
public final class ArticleFragment extends BaseFragment {

  @BindView(R.id.webView) WebView webView;
  @BindView(R.id.date_and_number_text_view) CustomTextView dateTextView;
  @BindView(R.id.title_text_view) CustomTextView titleTextView;
  @BindView(R.id.scroll_view) View scrollView;
  @BindView(R.id.category_name) CustomTextView categoryName;
  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.progress) CustomProgressBar progress;
  @BindView(R.id.recommended_articles) ArticlesPagerLayout recommendedArticles;

  private ArticleObject article;
  private IssueObject issue;
  private MagazineObject magazine;
  private boolean loaded = false;
  private boolean favorite = false;
  private Navigator navigator;
  /**
   * The listener is held in a field so the same instance can be removed in onDestroyView; a new
   * method reference would not match the registered one.
   */
  private final ViewTreeObserver.OnScrollChangedListener scrollListener =
      this::updateToolbarTitle;

  /**
   * loadingStarted is called before the download and loadingFinished when the WebView finishes the
   * page; the measured time goes to the analytics strategy, which is fetched while the fragment is
   * being constructed.
   */
  final LoadHandler loadHandler =
      new LoadHandler(this, 1, getAnalyticsStrategy()::onLoadTimeMeasured);

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getBaseActivity().setSupportActionBar(toolbar);
    ActionBar supportActionBar = getBaseActivity().getSupportActionBar();
    // setSupportActionBar was called just above, so an action bar is expected here.
    assert supportActionBar != null;
    supportActionBar.setDisplayShowHomeEnabled(true);
    supportActionBar.setDisplayHomeAsUpEnabled(true);
    supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back);

    // The title starts empty and is filled in by updateToolbarTitle once the user scrolls.
    getBaseActivity().setToolbarTitle("");

    // The article is null when setObjects was never called.
    if (article == null) {
      Toast.makeText(getActivity(), "Article not found", Toast.LENGTH_SHORT).show();
      getActivity().onBackPressed();
    } else {
      loadHandler.loadingStarted();
      enqueue(FensazoApi.getApi().downloadArticle(article.id, FensazoTokenObject.getCurToken(), 0),
          new FragmentResponseCallback(this) {
            @Override public void onSuccess(Object response) {
              onArticleLoaded((ArticleObject) response);
            }

            public void onArticleLoaded(ArticleObject object) {
              showArticle(object);
              // Only the value 1 counts as favourite; loaded then enables the favourite menu
              // action.
              favorite = object.in_favorite == 1;
              loaded = true;
            }

            @Override public void onError(int code, String message) {
              // On HTTP 403 the subscribe dialog opens instead of the default error handling.
              if (code == 403) {
                SubscribeButtonLayout.getBackAndOpenArticleSubscribeDialog(ArticleFragment.this.getActivity());
              } else {
                super.onError(code, message);
              }
            }

            @Override public void releaseUi() {
              progress.setVisibility(View.GONE);
              recommendedArticles.loadRecommended(null);
            }
          });
      scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
      toolbar.setOnClickListener(this::openIssue);
      // The read event is sent without waiting for its result.
      FensazoApi.getApi()
          .eventArticleRead(article.id, FensazoTokenObject.getCurToken())
          .enqueue(new EmptyCallback<>());
    }
  }

  @Override
  public void onDestroyView() {
    // Removing a listener from an observer that is no longer alive throws IllegalStateException,
    // so liveness is checked first.
    ViewTreeObserver observer = scrollView.getViewTreeObserver();
    if (observer.isAlive()) {
      observer.removeOnScrollChangedListener(scrollListener);
    }
    super.onDestroyView();
  }

  /**
   * The toolbar check skips the update when the field is null. For example, scrollY 0 gives an
   * empty title, and scrollY 120 gives the magazine name.
   */
  final void updateToolbarTitle() {
    if (toolbar != null) {
      toolbar.setTitle(scrollView.getScrollY() == 0 ? "" : magazine.name);
    }
  }

  /**
   * The View parameter exists only to match the click-listener signature.
   */
  private void openIssue(View view) {
    IssueFragment fragment = new IssueFragment();
    fragment.setIssue(issue, magazine);
    AndroidUtils.openFragment(getActivity(), fragment);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.article_fragment, menu);
    // The icon starts as not-favourite; it is changed only when the item is tapped.
    menu.findItem(R.id.favourite).setIcon(R.drawable.unfav_white);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().onBackPressed();
        return true;
      case R.id.favourite:
        // Users who skipped sign-in get the login dialog and the state does not change.
        if (FensazoProfileObject.skipAuth) {
          MainActivity.openLoginDialog(getActivity());
          return true;
        }
        // Taps before the article loads are ignored but still reported as handled.
        if (loaded) {
          // The flag and icon flip before the request is sent; both response callbacks are empty,
          // so the new state stays whatever the server answers.
          favorite = !favorite;
          item.setIcon(favorite ? R.drawable.fav_white : R.drawable.unfav_white);
          if (favorite) {
            enqueue(FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getCurToken()),
                new Callback<Integer>() {
                  @Override
                  public void onResponse(Call<Integer> call, Response<Integer> response) {
                  }

                  @Override
                  public void onFailure(Call<Integer> call, Throwable t) {
                  }
                });
          } else {
            enqueue(FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getCurToken()),
                new Callback<Integer>() {
                  @Override
                  public void onResponse(Call<Integer> call, Response<Integer> response) {
                  }

                  @Override
                  public void onFailure(Call<Integer> call, Throwable t) {
                  }
                });
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showArticle(ArticleObject res) {
    // The title is taken from the article given to setObjects, while the HTML body comes from the
    // downloaded response.
    titleTextView.setText(article.title);
    dateTextView.setText(issue.getShortNumAndDate(magazine));
    // The category is looked up only if the magazine has categories; if no category is found, the
    // name view keeps its previous text.
    if (magazine.categories.size() > 0) {
      CategoryObject category = CategoryObject.findById(magazine.categoryId());
      if (category != null) {
        categoryName.setText(category.name);
      }
    }
    webView.getSettings().setDefaultTextEncodingName("UTF-8");
    webView.setScrollContainer(false);
    // The page width is passed in dp from getScreenWidth so the injected style can size the
    // content to the screen.
    webView.loadDataWithBaseURL("", withUnselectableStyle(res.content, getScreenWidth()),
        "text/html; charset=utf-8", "UTF-8", "");
    webView.setWebViewClient(new WebViewClient() {
      // On Lollipop and later WebView calls this overload, which forwards the URL string so both
      // API levels share one cache lookup.
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = FensazoApp.getAppContext();
        try {
          FsCache cache = FsCache.INSTANCE;
          // A cached URL is served from its file as image data; returning null lets WebView load
          // it from the network. A file missing at open time also falls back to the network.
          if (cache.inCache(context, url)) {
            return new WebResourceResponse("image/*", "BINARY",
                new FileInputStream(cache.getFile(context, url)));
          } else {
            return null;
          }
        } catch (FileNotFoundException e) {
          return null;
        }
      }

      @Override public void onPageFinished(WebView view, String url) {
        loadHandler.loadingFinished();
      }
    });
    // Swipe navigation is enabled only when the fragment was opened through a Navigator.
    if (navigator != null) {
      scrollView.setOnTouchListener(new SwipeListener());
    }
  }

  /**
   * Touches on the scroll view go to a GestureDetector, and only flings are acted on.
   */
  class SwipeListener extends GestureDetector.SimpleOnGestureListener
      implements View.OnTouchListener {

    /**
     * The detector is built when the listener is constructed, so the fragment must be attached to
     * an activity then.
     */
    private final GestureDetector detector = new GestureDetector(getActivity(), this);

    private SwipeListener() {
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
      return detector.onTouchEvent(event);
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      // A fling counts only when it is more horizontal than vertical. A positive velocityX opens
      // the previous article and a negative one opens the next. For example, vx 1200 and vy 300
      // opens the previous article. The fling is consumed even when there is no neighbour.
      if (Math.abs(velocityX) > Math.abs(velocityY)) {
        if (velocityX > 0) {
          if (navigator.hasPrevious()) {
            Navigator previous = navigator.previous();
            openArticle(previous);
          }
        } else {
          if (navigator.hasNext()) {
            Navigator next = navigator.next();
            openArticle(next);
          }
        }
        return true;
      }
      return false;
    }

    private void openArticle(Navigator destination) {
      ArticleFragment fragment = new ArticleFragment();
      fragment.setObjects(destination);
      AndroidUtils.openFragment(getActivity(), fragment, false);
    }
  }

  /**
   * The width is converted from pixels to dp. For example, 1080 px at density 3.0 gives 360.
   */
  public int getScreenWidth() {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    return (int) (size.x / getResources().getDisplayMetrics().density);
  }

  /**
   * These objects must be set before onViewCreated; showArticle and the header fields read all
   * three.
   */
  public void setObjects(ArticleObject article, IssueObject issue, MagazineObject magazine) {
    this.article = article;
    this.issue = issue;
    this.magazine = magazine;
  }

  /**
   * Keeping the navigator is what enables swipe navigation in showArticle.
   */
  public void setObjects(Navigator navigator) {
    this.article = navigator.article();
    this.issue = navigator.issue();
    this.magazine = navigator.magazine();
    this.navigator = navigator;
  }

  @Override
  public int getFragmentLayout() {
    return R.layout.fragment_article;
  }

  /**
   * Each Navigator describes one position; next and previous return new navigators instead of
   * moving this one.
   */
  public interface Navigator {

    boolean hasNext();

    boolean hasPrevious();

    Navigator next();

    Navigator previous();

    ArticleObject article();

    IssueObject issue();

    MagazineObject magazine();
  }

  /**
   * Neighbouring navigators share the same list, issue and magazine and differ only in position.
   * next and previous do no bounds check, so callers test hasNext and hasPrevious first.
   */
  public static class ArticleListNavigator implements Navigator {

    private final List<ArticleObject> articles;
    private final IssueObject issue;
    private final MagazineObject magazine;
    private final int position;

    public ArticleListNavigator(List<ArticleObject> articles, IssueObject issue,
        MagazineObject magazine, int position) {
      this.articles = articles;
      this.issue = issue;
      this.magazine = magazine;
      this.position = position;
    }

    protected ArticleListNavigator(ArticleListNavigator navigator, int position) {
      this.articles = navigator.articles;
      this.issue = navigator.issue;
      this.magazine = navigator.magazine;
      this.position = position;
    }

    @Override public boolean hasNext() {
      // With 5 articles, positions 0 to 3 have a next article and position 4 does not; with an
      // empty list the bound is -1, so the result is false.
      return position < articles.size() - 1;
    }

    @Override public boolean hasPrevious() {
      return position > 0;
    }

    @Override public Navigator next() {
      return new ArticleListNavigator(this, position + 1);
    }

    @Override public Navigator previous() {
      return new ArticleListNavigator(this, position - 1);
    }

    @Override public ArticleObject article() {
      // A position outside the list makes List.get throw IndexOutOfBoundsException.
      return articles.get(position);
    }

    @Override public IssueObject issue() {
      return issue;
    }

    @Override public MagazineObject magazine() {
      return magazine;
    }
  }

  private static String withUnselectableStyle(String input, int width) {
    return ReaderArticleFragment.injectUnselectableStyle(input, width);
  }
}
