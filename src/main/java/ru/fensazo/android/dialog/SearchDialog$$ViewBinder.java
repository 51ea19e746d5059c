package ru.fensazo.android.dialog;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * Binds the search dialog's edit text with its editor-action and text-change handlers, the list,
 * the progress view with its optional hide click, and the clear button. The subclasses have no
 * binder of their own, so ButterKnife uses this one for them. progress is also a required field,
 * so it is looked up as required.
 */
public class SearchDialog$$ViewBinder<T extends SearchDialog> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText', method 'amountAction', and method 'queryChanged'");
        target.mSearchEditText = (EditText) finder.castView(view, R.id.search_edit_text, "field 'mSearchEditText'");
        unbinder.searchEditTextView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
                return target.amountAction(p1);
            }
        });
        // onTextChanged hands over the EditText's own Editable, so the cast to Editable holds.
        unbinder.searchEditTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.queryChanged(finder.<Editable>castParam(p0, "onTextChanged", 0, "queryChanged", 0));
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void afterTextChanged(Editable p0) {
            }
        };
        ((TextView) view).addTextChangedListener(unbinder.searchEditTextWatcher);
        view = finder.findRequiredView(source, R.id.search_recycler_view, "field 'recyclerView'");
        target.recyclerView = (RecyclerView) finder.castView(view, R.id.search_recycler_view, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.progress, "field 'progressBar' and method 'hide'");
        target.progressBar = view;
        unbinder.progressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hide();
            }
        });
        // The clear button has a click method but no field, so only the unbinder keeps it.
        view = finder.findRequiredView(source, R.id.search_clear_text_button, "method 'clearQuery'");
        unbinder.clearTextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearQuery();
            }
        });
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    public static class InnerUnbinder<T extends SearchDialog> implements Unbinder {
        private T target;

        View searchEditTextView;

        TextWatcher searchEditTextWatcher;

        View progressView;

        View clearTextView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws instead of clearing twice.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            ((TextView) searchEditTextView).setOnEditorActionListener(null);
            ((TextView) searchEditTextView).removeTextChangedListener(searchEditTextWatcher);
            searchEditTextWatcher = null;
            target.mSearchEditText = null;
            target.recyclerView = null;
            progressView.setOnClickListener(null);
            target.progressBar = null;
            clearTextView.setOnClickListener(null);
        }
    }
}
