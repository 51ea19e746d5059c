/*
 * Binds eight views of ArticleFragment by id into the target's fields. Each lookup goes through
 * findRequiredView, which fails when the id is missing from the layout, and then castView, which
 * checks that the view fits the field's type. No listeners are set, so the unbinder needs nothing
 * but the target to null those fields again.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;

/**
 * Binds ArticleFragment's views. Every view is required, so the layout must contain each id.
 */
public final class ArticleFragment$$ViewBinder<T extends ArticleFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder keeps the target so that the fields can be cleared after the fragment's views
    // are gone.
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.webView = (WebView) finder.castView((View) finder.findRequiredView(source, R.id.webView, "field 'webView'"), R.id.webView, "field 'webView'");
    target.dateTextView = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateTextView'"), R.id.date_and_number_text_view, "field 'dateTextView'");
    target.titleTextView = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.title_text_view, "field 'titleTextView'"), R.id.title_text_view, "field 'titleTextView'");
    // scrollView is declared as a plain View, so this lookup needs no cast.
    target.scrollView = (View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    target.categoryName = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.category_name, "field 'categoryName'"), R.id.category_name, "field 'categoryName'");
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.progress = (CustomProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progress, "field 'progress'"), R.id.progress, "field 'progress'");
    target.recommendedArticles = (ArticlesPagerLayout) finder.castView((View) finder.findRequiredView(source, R.id.recommended_articles, "field 'recommendedArticles'"), R.id.recommended_articles, "field 'recommendedArticles'");
    // The returned unbinder is the only thing that clears these fields; it should be kept until
    // the views are released.
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ArticleFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Nulls the bound views; a second call throws because target is already cleared.
     */
    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.webView = null;
      target.dateTextView = null;
      target.titleTextView = null;
      target.scrollView = null;
      target.categoryName = null;
      target.toolbar = null;
      target.progress = null;
      target.recommendedArticles = null;
      // Nulling target last makes this unbinder single-use, which the check above relies on.
      target = null;
    }
  }
}
