/*
 * Attaches the settings screen's views to the fragment's fields and click handlers, and returns an
 * object that later detaches them. `bind` finds each view by id through the `Finder` and casts it
 * to the field's type; a missing view or a wrong type fails inside the `Finder` with the given
 * description. Every view that gets a click handler is also stored in `InnerUnbinder`, so `unbind`
 * can clear its listener. `unbind` undoes one `bind` and throws if called a second time.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

public final class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // Created first so that views with click handlers can be recorded in it as they are found.
        InnerUnbinder unbinder = new InnerUnbinder(target);

        target.wifiSwitch = (SwitchCompat) finder.castView((View) finder.findRequiredView(source, R.id.only_wifi_switch, "field 'wifiSwitch'"), R.id.only_wifi_switch, "field 'wifiSwitch'");
        target.pushNotifSwitch = (SwitchCompat) finder.castView((View) finder.findRequiredView(source, R.id.push_notifications_switch, "field 'pushNotifSwitch'"), R.id.push_notifications_switch, "field 'pushNotifSwitch'");
        target.appVersion = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.version, "field 'appVersion'"), R.id.version, "field 'appVersion'");
        target.cacheSize = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.cache_size, "field 'cacheSize'"), R.id.cache_size, "field 'cacheSize'");
        target.downloadsSize = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.downloads_size, "field 'downloadsSize'"), R.id.downloads_size, "field 'downloadsSize'");
        // The description names both the field and the method, so a missing view is reported for
        // both uses.
        View view = (View) finder.findRequiredView(source, R.id.feedback, "field 'feedback' and method 'onFeedbackClick'");

        target.feedback = (CustomTextView) finder.castView(view, R.id.feedback, "field 'feedback'");
        unbinder.feedbackView = view;
        // `DebouncingOnClickListener` collapses rapid repeated clicks, so `onFeedbackClick` is not
        // started twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFeedbackClick();
            }
        });

        target.scrollView = (View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
        view = (View) finder.findRequiredView(source, R.id.profile_cancel, "field 'burger' and method 'back'");

        target.burger = (ImageButton) finder.castView(view, R.id.profile_cancel, "field 'burger'");
        unbinder.burgerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });

        // Views bound only to a method are not assigned to any fragment field; the unbinder is
        // their only holder.
        unbinder.cacheSizeLayout = (View) finder.findRequiredView(source, R.id.cache_size_layout, "method 'clearCache'");
        unbinder.cacheSizeLayout.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearCache();
            }
        });

        unbinder.downloadsSizeLayout = (View) finder.findRequiredView(source, R.id.downloads_size_layout, "method 'clearDownloads'");
        unbinder.downloadsSizeLayout.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearDownloads();
            }
        });

        // Both switch rows go to the same `toggleSwitch` method, which tells them apart by view
        // id.
        unbinder.pushNotificationsRow = (View) finder.findRequiredView(source, R.id.profile_push_notifications, "method 'toggleSwitch'");
        unbinder.pushNotificationsRow.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // `castParam` converts the clicked view to `ViewGroup`; the method and parameter
                // names only build the error message if the cast fails.
                target.toggleSwitch((ViewGroup) finder.<ViewGroup>castParam(p0, "doClick", 0, "toggleSwitch", 0));
            }
        });

        unbinder.onlyWifiRow = (View) finder.findRequiredView(source, R.id.profile_only_wifi, "method 'toggleSwitch'");
        unbinder.onlyWifiRow.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleSwitch((ViewGroup) finder.<ViewGroup>castParam(p0, "doClick", 0, "toggleSwitch", 0));
            }
        });
        return unbinder;
    }

    /**
     * Holds the target and the views whose listeners must be removed, because the fragment fields
     * alone do not reach the method-only rows.
     */
    public static final class InnerUnbinder<T extends SettingsFragment> implements Unbinder {

        View feedbackView;
        View burgerView;
        View cacheSizeLayout;
        View downloadsSizeLayout;
        View pushNotificationsRow;
        View onlyWifiRow;

        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // `target` is set to null at the end of a successful `unbind`, so this guard rejects a
            // second call.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.wifiSwitch = null;
            target.pushNotifSwitch = null;
            target.appVersion = null;
            target.cacheSize = null;
            target.downloadsSize = null;

            // The listener is cleared before the field, while the view reference is still kept
            // here.
            feedbackView.setOnClickListener(null);
            target.feedback = null;

            target.scrollView = null;

            burgerView.setOnClickListener(null);
            target.burger = null;

            cacheSizeLayout.setOnClickListener(null);
            downloadsSizeLayout.setOnClickListener(null);
            pushNotificationsRow.setOnClickListener(null);
            onlyWifiRow.setOnClickListener(null);


            // Drops the fragment reference, which marks this unbinder as used and arms the guard
            // above.
            target = null;
        }
    }
}
