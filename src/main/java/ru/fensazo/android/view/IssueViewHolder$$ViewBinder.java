/*
 * Binds IssueViewHolder to its layout in the style of Butter Knife. bind finds each required view
 * by id in source, casts it where the field needs a specific type, and assigns it to the holder.
 * It also connects the click and long-click listeners of the cover, the menu button and the card
 * to the holder's click, longClick and menuClick. The returned InnerUnbinder keeps the three views
 * that carry listeners so that unbind can detach them and clear every field it set.
 */
package ru.fensazo.android.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class IssueViewHolder$$ViewBinder<T extends IssueViewHolder> implements ViewBinder<T> {

    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The description string names the field and methods bound to this id and goes into the
        // error raised when the view is absent.
        view = finder.findRequiredView(source, R.id.issue_cover_view, "field 'issueCoverView', method 'click', and method 'longClick'");
        target.issueCoverView = finder.castView(view, R.id.issue_cover_view, "field 'issueCoverView'");
        unbinder.coverView = view;
        // Butter Knife's debouncing listener drops clicks that follow each other too quickly, so a
        // double tap opens one item.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.click();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The holder's result tells Android whether the long press was consumed.
                return target.longClick();
            }
        });
        view = finder.findRequiredView(source, R.id.menu_button, "field 'menuButton' and method 'menuClick'");
        target.menuButton = finder.castView(view, R.id.menu_button, "field 'menuButton'");
        unbinder.menuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.menuClick();
            }
        });
        view = finder.findRequiredView(source, R.id.favourite_check_box, "field 'favorite'");
        target.favorite = finder.castView(view, R.id.favourite_check_box, "field 'favorite'");
        view = finder.findRequiredView(source, R.id.magazin_name_text_view, "field 'magazineName'");
        target.magazineName = finder.castView(view, R.id.magazin_name_text_view, "field 'magazineName'");
        view = finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateText'");
        target.dateText = finder.castView(view, R.id.date_and_number_text_view, "field 'dateText'");
        view = finder.findRequiredView(source, R.id.have_articles_icon, "field 'articles'");
        target.articles = finder.castView(view, R.id.have_articles_icon, "field 'articles'");
        view = finder.findRequiredView(source, R.id.read_later_layout, "field 'readLaterLayout'");
        // These fields are plain View, so no cast is needed.
        target.readLaterLayout = view;
        view = finder.findRequiredView(source, R.id.coming_soon_layout, "field 'comingSoonLayout'");
        target.comingSoonLayout = view;
        view = finder.findRequiredView(source, R.id.dim_picture_layout, "field 'dimLayout'");
        target.dimLayout = view;
        view = finder.findRequiredView(source, R.id.free_image_view, "field 'freeImageView'");
        target.freeImageView = view;
        view = finder.findRequiredView(source, R.id.issue_download_progress, "field 'progressBar'");
        target.progressBar = finder.castView(view, R.id.issue_download_progress, "field 'progressBar'");
        // The card view is not stored on the holder, only in the unbinder, which needs it to
        // remove the listeners.
        view = finder.findRequiredView(source, R.id.issue_card_view, "method 'click' and method 'longClick'");
        unbinder.cardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.click();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.longClick();
            }
        });
        return unbinder;
    }

    /**
     * A protected hook, so a subclass binder can return its own unbinder type.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    public static class InnerUnbinder<T extends IssueViewHolder> implements Unbinder {
        private T target;
        View coverView;
        View menuView;
        View cardView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * After the first call target is null, so a second call throws instead of touching cleared
         * fields.
         */
        @Override
        public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Removing the listeners stops the views from calling into a holder whose fields are now
         * null.
         */
        protected void unbind(T target) {
            coverView.setOnClickListener(null);
            coverView.setOnLongClickListener(null);
            target.issueCoverView = null;
            menuView.setOnClickListener(null);
            target.menuButton = null;
            target.favorite = null;
            target.magazineName = null;
            target.dateText = null;
            target.articles = null;
            target.readLaterLayout = null;
            target.comingSoonLayout = null;
            target.dimLayout = null;
            target.freeImageView = null;
            target.progressBar = null;
            cardView.setOnClickListener(null);
            cardView.setOnLongClickListener(null);
        }
    }

}
