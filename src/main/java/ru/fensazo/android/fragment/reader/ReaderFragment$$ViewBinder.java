/*
 * Wires a ReaderFragment to its layout and clears that wiring later. bind looks up each required
 * view by resource id, casts it to the field's type and stores it on the fragment. It also
 * attaches debounced click listeners to the article and table-of-contents buttons, which call the
 * fragment's toggleArticleMode and openToc. It returns an InnerUnbinder holding the fragment and
 * those two button views, so unbind can detach the listeners and null every bound field. bind must
 * run before any bound field is read, and unbind may run only once.
 */
package ru.fensazo.android.fragment.reader;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.previewseekbar.BookmarkSeekBar;

public final class ReaderFragment$$ViewBinder<T extends ReaderFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first so that each clickable view can be recorded on it as soon as
    // it is found.
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    // findRequiredView throws if the id is absent from source, and castView converts the view to
    // the field's type; the quoted text names the field in either error.
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.tocContainer = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.toc_container, "field 'tocContainer'"), R.id.toc_container, "field 'tocContainer'");
    target.menuPoint = (View) finder.findRequiredView(source, R.id.menu_point, "field 'menuPoint'");
    View view;
    // One lookup serves both the field and the click handler, so the raw view is kept in a local
    // to be stored on the unbinder.
    view = (View) finder.findRequiredView(source, R.id.open_article, "field 'openArticle' and method 'toggleArticleMode'");
    target.openArticle = (FloatingActionButton) finder.castView(view, R.id.open_article, "field 'openArticle'");
    unbinder.openArticleView = view;
    // The debouncing listener collapses rapid repeat taps into a single doClick, so a double tap
    // toggles article mode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleArticleMode();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.open_toc, "field 'openToc' and method 'openToc'");
    target.openToc = (FloatingActionButton) finder.castView(view, R.id.open_toc, "field 'openToc'");
    unbinder.openTocView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openToc();
      }
    });
    // The RelativeLayout with id drawer_layout is stored in bottomToolbarLayout.
    target.bottomToolbarLayout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.drawer_layout, "field 'bottomToolbarLayout'"), R.id.drawer_layout, "field 'bottomToolbarLayout'");
    target.bottomToolbarPanel = (View) finder.findRequiredView(source, R.id.bottom_drawer, "field 'bottomToolbarPanel'");
    target.previews = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.previews, "field 'previews'"), R.id.previews, "field 'previews'");
    target.seekBarLayout = (BookmarkSeekBar) finder.castView((View) finder.findRequiredView(source, R.id.previewSeekBar, "field 'seekBarLayout'"), R.id.previewSeekBar, "field 'seekBarLayout'");
    target.articleStatusBar = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.article_status_bar, "field 'articleStatusBar'"), R.id.article_status_bar, "field 'articleStatusBar'");
    target.pager = (PDFViewPager) finder.castView((View) finder.findRequiredView(source, R.id.pager, "field 'pager'"), R.id.pager, "field 'pager'");
    return unbinder;
  }

  /**
   * Keeps the fragment and the two views that received click listeners; a null fragment reference
   * marks the bindings as already cleared.
   */
  public static final class InnerUnbinder<T extends ReaderFragment> implements Unbinder {
    private T target;

    View openArticleView;

    View openTocView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is set to null at the end of unbind, so a second call stops here with an exception.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.tocContainer = null;
      target.menuPoint = null;
      // The listener is removed through the saved view because the anonymous listener captures the
      // fragment and would otherwise keep it reachable from the view.
      openArticleView.setOnClickListener(null);
      target.openArticle = null;
      openTocView.setOnClickListener(null);
      target.openToc = null;
      target.bottomToolbarLayout = null;
      target.bottomToolbarPanel = null;
      target.previews = null;
      target.seekBarLayout = null;
      target.articleStatusBar = null;
      target.pager = null;
      target = null;
    }
  }
}
