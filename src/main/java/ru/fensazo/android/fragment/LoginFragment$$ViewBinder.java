/*
 * Connects LoginFragment's layout views to its fields and click handlers, and returns an unbinder
 * that undoes the binding. bind looks up each required view in source, casts it to the field's
 * type and stores it on the target. Views that also have a handler get a DebouncingOnClickListener
 * that calls the fragment method, and each of those views is recorded on the InnerUnbinder. A
 * later unbind call clears the listeners and nulls the fields, and it may be made only once.
 */
package ru.fensazo.android.fragment;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomEditText;
import ru.fensazo.android.view.ImageProgressView;

public class LoginFragment$$ViewBinder<T extends LoginFragment>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder,
                         final T target, Object source) {
        // Created first so that each view with a click handler can be recorded on it as that view
        // is bound.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView fails with an exception naming the description string if the id is
        // absent from source, and castView fails the same way if the view is not of the field's
        // type, so a layout mismatch surfaces at bind time rather than as a null field.
        target.phoneInput = (CustomEditText) finder.castView(
                finder.findRequiredView(source, R.id.phone_edit_text,
                        "field 'phoneInput'"),
                R.id.phone_edit_text, "field 'phoneInput'");
        target.codeInput = (CustomEditText) finder.castView(
                finder.findRequiredView(source, R.id.code_edit_text,
                        "field 'codeInput'"),
                R.id.code_edit_text, "field 'codeInput'");
        // Reused for every view that gets both a field and a click listener, because the same
        // instance must be cast, recorded and wired.
        View view;
        view = finder.findRequiredView(source, R.id.sign_in_button,
                "field 'signInButton' and method 'onSignInClick'");
        target.signInButton = (Button) finder.castView(view,
                R.id.sign_in_button, "field 'signInButton'");
        // Kept so unbind can detach this listener later.
        unbinder.signInClickView = view;
        // The debouncing listener drops a click that arrives while a previous one is still
        // pending, then forwards to doClick; the anonymous class captures target, which is why
        // unbind must remove it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSignInClick();
            }
        });
        target.avatar = (ImageProgressView) finder.castView(
                finder.findRequiredView(source, R.id.avatar, "field 'avatar'"),
                R.id.avatar, "field 'avatar'");
        target.hintText = (TextView) finder.castView(
                finder.findRequiredView(source, R.id.hint_text,
                        "field 'hintText'"),
                R.id.hint_text, "field 'hintText'");
        view = finder.findRequiredView(source, R.id.terms_text_view,
                "field 'termsTextView' and method 'onTermsClick'");
        target.termsTextView = (TextView) finder.castView(view,
                R.id.terms_text_view, "field 'termsTextView'");
        unbinder.termsClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onTermsClick();
            }
        });
        view = finder.findRequiredView(source, R.id.back_button,
                "field 'backButton' and method 'onBackButton'");
        target.backButton = (TextView) finder.castView(view,
                R.id.back_button, "field 'backButton'");
        unbinder.backClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBackButton();
            }
        });
        target.phoneLayout = (TextInputLayout) finder.castView(
                finder.findRequiredView(source, R.id.phone_layout,
                        "field 'phoneLayout'"),
                R.id.phone_layout, "field 'phoneLayout'");
        target.codeLayout = (TextInputLayout) finder.castView(
                finder.findRequiredView(source, R.id.code_layout,
                        "field 'codeLayout'"),
                R.id.code_layout, "field 'codeLayout'");
        view = finder.findRequiredView(source, R.id.resend_code,
                "field 'resendCode' and method 'onResendCode'");
        target.resendCode = (TextView) finder.castView(view,
                R.id.resend_code, "field 'resendCode'");
        unbinder.resendClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onResendCode();
            }
        });
        target.loginWithText = (TextView) finder.castView(
                finder.findRequiredView(source, R.id.login_with_text,
                        "field 'loginWithText'"),
                R.id.login_with_text, "field 'loginWithText'");
        // login_header gets only a click handler and no field, so the unbinder's reference is the
        // only way to reach it later.
        view = finder.findRequiredView(source, R.id.login_header,
                "method 'onSkipAuth'");
        unbinder.skipAuthClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSkipAuth();
            }
        });
        return unbinder;
    }

    /**
     * Protected hook so a subclass binder can supply its own InnerUnbinder subclass.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    public static class InnerUnbinder<T extends LoginFragment>
            implements Unbinder {
        /**
         * Set to null after the first unbind, which doubles as the already-unbound flag.
         */
        private T target;

        View signInClickView;

        View termsClickView;

        View backClickView;

        View resendClickView;

        View skipAuthClickView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second call throws instead of clearing again.
            if (target == null) throw new IllegalStateException(
                    "Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Nulls every bound field and detaches each listener, so neither the fragment nor the
         * views keep each other reachable after the layout is discarded.
         */
        protected void unbind(T target) {
            target.phoneInput = null;
            target.codeInput = null;
            signInClickView.setOnClickListener(null);
            target.signInButton = null;
            target.avatar = null;
            target.hintText = null;
            termsClickView.setOnClickListener(null);
            target.termsTextView = null;
            backClickView.setOnClickListener(null);
            target.backButton = null;
            target.phoneLayout = null;
            target.codeLayout = null;
            resendClickView.setOnClickListener(null);
            target.resendCode = null;
            target.loginWithText = null;
            skipAuthClickView.setOnClickListener(null);
        }
    }
}
