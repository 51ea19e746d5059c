/*
 * Binds IssuesFragment's fields by id and gives six buttons and dialog_layout a debouncing click
 * listener that calls one method on the target. Each view that gets a listener is also stored in
 * InnerUnbinder, so unbind can remove the listener even after the matching target field is nulled.
 * dialog_layout is looked up twice: once for the onCancelClick listener and once for the
 * dialogLayout field. Both lookups return the same view.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;

/**
 * Binds the issues screen and its action panel buttons. Every view is required, including the one
 * with the id dialog_layout that shares onCancelClick with cancel_button.
 */
public final class IssuesFragment$$ViewBinder<T extends IssuesFragment> implements ViewBinder<T> {
    /**
     * target is final because the anonymous listeners capture it; every bound view holds a
     * reference to the fragment until unbind removes its listener.
     */
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // Reused for each view that needs both a field and a listener.
        View view;
        target.price = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.price, "field 'price'"), R.id.price, "field 'price'");
        target.priceLayout = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.price_layout, "field 'priceLayout'"), R.id.price_layout, "field 'priceLayout'");
        view = (View) finder.findRequiredView(source, R.id.favourite_button, "field 'favButton' and method 'onFavClick'");
        target.favButton = (CustomButton) finder.castView(view, R.id.favourite_button, "field 'favButton'");
        unbinder.favButtonView = view;
        // ButterKnife's DebouncingOnClickListener shares one enabled flag across all its
        // instances, so a second tap on any of these buttons before the flag is reset is dropped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFavClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.unfavourite_button, "field 'unfavButton' and method 'onUnfavClick'");
        target.unfavButton = (CustomButton) finder.castView(view, R.id.unfavourite_button, "field 'unfavButton'");
        unbinder.unfavButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUnfavClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.cancel_download_button, "field 'cancelDownloadButton' and method 'onCancelDownloadClick'");
        target.cancelDownloadButton = (CustomButton) finder.castView(view, R.id.cancel_download_button, "field 'cancelDownloadButton'");
        // Kept separately so unbind can still reach the view after cancelDownloadButton is nulled.
        unbinder.cancelDownloadButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelDownloadClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.download_button, "field 'downloadButton' and method 'onDownloadClick'");
        target.downloadButton = (CustomButton) finder.castView(view, R.id.download_button, "field 'downloadButton'");
        unbinder.downloadButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDownloadClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.remove_button, "field 'removeButton' and method 'onRemoveStoredClick'");
        target.removeButton = (CustomButton) finder.castView(view, R.id.remove_button, "field 'removeButton'");
        unbinder.removeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemoveStoredClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onCancelClick'");
        target.cancelButton = (CustomButton) finder.castView(view, R.id.cancel_button, "field 'cancelButton'");
        unbinder.cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        // The second view of onCancelClick has no field, so only the unbinder keeps it.
        view = (View) finder.findRequiredView(source, R.id.dialog_layout, "method 'onCancelClick'");
        // Both cancel_button and this view call onCancelClick, so a tap outside the panel cancels
        // just as the button does.
        unbinder.cancelSecondView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        // recyclerView takes categories_recycler_view, the same id the other articles screen binds
        // to its recyclerView field.
        target.recyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.categories_recycler_view, "field 'recyclerView'"), R.id.categories_recycler_view, "field 'recyclerView'");
        // This is the same view whose listener was set above; dialogLayout and cancelSecondView
        // point at one object.
        target.dialogLayout = (View) finder.findRequiredView(source, R.id.dialog_layout, "field 'dialogLayout'");
        // The issues_lists id is bound as a ViewPager, so the layout must use a ViewPager or a
        // subclass there.
        target.issuesList = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.issues_lists, "field 'issuesList'"), R.id.issues_lists, "field 'issuesList'");
        return unbinder;
    }

    /**
     * Holds the target and every view that got a listener until unbind clears them.
     */
    public static final class InnerUnbinder<T extends IssuesFragment> implements Unbinder {
        /**
         * Becomes null after the first unbind, which marks the bindings as cleared.
         */
        private T target;

        View favButtonView;
        View unfavButtonView;
        View cancelDownloadButtonView;
        View downloadButtonView;
        View removeButtonView;
        View cancelButtonView;
        /**
         * dialog_layout as seen by its listener; the target's dialogLayout field refers to the
         * same view.
         */
        View cancelSecondView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.price = null;
            target.priceLayout = null;
            // Removing each listener drops the captured target, so a view that outlives the
            // fragment no longer keeps it reachable.
            favButtonView.setOnClickListener(null);
            target.favButton = null;
            unfavButtonView.setOnClickListener(null);
            target.unfavButton = null;
            cancelDownloadButtonView.setOnClickListener(null);
            target.cancelDownloadButton = null;
            downloadButtonView.setOnClickListener(null);
            target.downloadButton = null;
            removeButtonView.setOnClickListener(null);
            target.removeButton = null;
            cancelButtonView.setOnClickListener(null);
            target.cancelButton = null;
            // dialog_layout's listener is removed through the unbinder's copy, while its field is
            // nulled separately below.
            cancelSecondView.setOnClickListener(null);
            target.toolbar = null;
            target.recyclerView = null;
            target.dialogLayout = null;
            target.issuesList = null;
            // Once target is null, any further unbind call throws instead of clearing the fields a
            // second time.
            target = null;
        }
    }
}
