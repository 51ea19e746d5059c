/*
 * Full-screen content search dialog that shows autocomplete suggestions from the API and can open
 * a results screen. It reuses SearchDialog's query handling but swaps in an adapter that appends a
 * trailing shadow row after the suggestions. It requests suggestions only for the first batch. On
 * newer platforms the view is revealed with a circular animation on its first layout. The choose
 * listener set in the constructor is created from this dialog, and onOpenResultsFor is the public
 * entry into openResults.
 */
package ru.fensazo.android.dialog;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.SearchResultsFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomTextView;

import unnamed.SuggestionChooseListener;

public class FensazoSearchDialog extends SearchDialog<Set<String>, String, FensazoSearchDialog.ViewHolder> {

    public FensazoSearchDialog() {
        setOnSuggestionChooseListener(SuggestionChooseListener.create(this));
    }

    /**
     * Static menu helper: only the search item is handled, by showing a new dialog on the
     * fragment's activity, and true tells the caller the item was consumed.
     */
    public static boolean onOptionsItemSelected(Fragment fragment, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                FensazoSearchDialog dialog = new FensazoSearchDialog();
                dialog.show(fragment.getActivity());
                return true;
            default:
                return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLayoutChange(View view,
                                           int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener first makes the reveal run only on the first layout
                    // pass.
                    view.removeOnLayoutChangeListener(this);
                    final int x = AndroidUtils.getScreenSize().x;
                    final int y = 0;
                    final int width = AndroidUtils.getScreenSize().x;
                    final int height = getView().getHeight();
                    final int revealR = Math.max(width, height) / 2;
                    // The reveal starts at the top-right corner, with x equal to the screen width
                    // and y equal to 0. That makes width - x equal to 0, so the end radius is the
                    // view height plus half the larger dimension. For a 1080 by 1920 view, revealR
                    // is 960 and the radius grows to 1920 + 960 = 2880 over 500 ms.
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, x, y, 0f, Math.max(width - x, height - y) + revealR);
                    anim.setDuration(500);
                    anim.start();
                }
            });
        }

        return view;
    }

    private void openResults(String url, String query) {
        final Bundle arguments = new Bundle();
        // A non-null url replaces the typed query as the value passed to the results fragment
        // under the key query.
        if (url == null) {
            arguments.putString("query", query);
        } else {
            arguments.putString("query", url);
        }
        final Fragment fragment = new SearchResultsFragment();
        fragment.setArguments(arguments);
        AndroidUtils.openFragment(getActivity(), fragment, false);
    }

    @Override
    public Call<Set<String>> getCall(String query, int page) {
        // Any nonzero offset yields null, and the base dialog skips the request when the call is
        // null, so only the first batch of at most COUNT suggestions is fetched.
        return page != 0 ? null : (FensazoApi.getApi()
                .searchAutocomplete(query, COUNT, FensazoTokenObject.getCurToken()));
    }

    @Override
    public Call<Set<String>> getCall(String countryId, String query, int page) {
        // The country id is ignored; this is the overload the base dialog calls, and it behaves
        // the same as the two-argument form.
        return page != 0 ? null : (FensazoApi.getApi()
                .searchAutocomplete(query, COUNT, FensazoTokenObject.getCurToken()));
    }

    @Override
    public Collection<String> getItems(Set<String> response) {
        return response;
    }

    @Override
    protected ViewHolder createSuggestionViewHolder(ViewGroup parent) {
        // Returning null does not reach the list, because the SuggestionsAdapter below creates its
        // own holders instead of calling this factory.
        return null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_search_content;
    }

    @Override
    protected SearchDialog<Set<String>, String, ViewHolder>.SuggestionsAdapter createAdapter() {
        return new SuggestionsAdapter();
    }

    /**
     * Common holder type for the suggestion row and the shadow row, so the adapter can return
     * either one.
     */
    public abstract class ViewHolder extends SearchDialog<Set<String>, String, FensazoSearchDialog.ViewHolder>.SuggestionViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public class SuggestionViewHolder  extends FensazoSearchDialog.ViewHolder {

        SuggestionViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getContext()).inflate(R.layout.item_search_content, parent, false));
        }

        @Override
        protected void bind(String text) {
            setTextInput(text);
        }

        private void setTextInput(String query) {

            // The text view is looked up on every bind rather than kept in a field.
            final CustomTextView mQueryText = (CustomTextView) itemView.findViewById(R.id.test_text_view);
            mQueryText.setText(query);

        }

    }

    public class ShadowViewHolder extends FensazoSearchDialog.ViewHolder {

        ShadowViewHolder (ViewGroup parent) {
            super(LayoutInflater.from(getContext()).inflate(R.layout.item_search_shadow, parent, false));
        }

        /**
         * Left empty: the base adapter binds only positions inside the item list, and the shadow
         * row sits just past it.
         */
        @Override
        protected void bind(String item) {

        }

    }

    public class SuggestionsAdapter extends SearchDialog<Set<String>, String, ViewHolder>.SuggestionsAdapter {

        protected SuggestionsAdapter() {
            super();
        }


        @Override
        public int getItemCount() {
            // One extra position holds the trailing shadow row; with 3 suggestions the count is 4.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to the suggestion count gets type 1. With 3 suggestions,
            // positions 0 to 2 are type 0 and position 3 is the shadow. The shadow row also
            // carries the shared click listener, but the base chooseSuggestion reports nothing for
            // positions beyond the items.
            return (position == super.getItemCount())? 1 : 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	return (viewType == 0)? new SuggestionViewHolder(parent) : new ShadowViewHolder(parent);

        }

    }

    public static void onOpenResultsFor(FensazoSearchDialog fensazoSearchDialog, String url, String query) {
        fensazoSearchDialog.openResults(url, query);
    }
}
