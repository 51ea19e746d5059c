/*
 * Generic full-screen search dialog that turns the text in its edit field into paged network
 * requests and lists the returned items. Text changes reset the page and go through
 * requestSuggestions. That method cancels any earlier call, asks the subclass for a Call via
 * getCall and merges the response into the shared items list that SuggestionsAdapter reads
 * directly. Scrolling near the end of the list requests the next page. Subclasses supply the call,
 * the item extraction, the row holders and the layout. A chosen item or an accepted typed query is
 * reported through OnSuggestionChooseListener after the dialog hides.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;
import butterknife.Optional;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;

import unnamed.SearchDialogClickListener;

public abstract class SearchDialog<Response, Item, VH extends SearchDialog<Response, Item, VH>.SuggestionViewHolder> extends BaseFullscreenDialog {

    public interface OnSuggestionChooseListener<Item> {
        void onChoose(@Nullable Item item, @NonNull String query);
    }
    /**
     * COUNT is the page size subclasses pass to the API; COUNTRY_ID is passed to every getCall
     * made by requestSuggestions.
     */
    public static final int COUNT = 20;
    public static final String COUNTRY_ID="kz";


    /**
     * Applied as the edit field's hint only in onCreateView, so it must be set before the view is
     * created.
     */
    public  String mHintText;

    @BindView(R.id.search_edit_text)
    EditText mSearchEditText;
    @Override
    @Optional
    @OnClick(R.id.progress)
    public void hide() {
        super.hide();
    }

    @OnClick(R.id.search_clear_text_button)
    void clearQuery() {
        // Skipping setText on an already empty field avoids a text-change callback that would
        // reset the search state.
        if (mSearchEditText.getText().length() != 0) {
            mSearchEditText.setText("");
        }
    }


    @OnEditorAction(R.id.search_edit_text)
    protected boolean amountAction(int actionId) {
        // A typed query is accepted only when it has at least minimumQueryLength characters (2)
        // and arrives with one of the listed editor actions. The dialog then hides, the listener
        // gets a null item with the raw query, and true marks the action as handled.
        if (query.length() >= minimumQueryLength && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == 666)) {
            hide();
            if (mOnSuggestionChooseListener != null) {
                mOnSuggestionChooseListener.onChoose(null, query);
            }
            return true;
        }
        return false;
    }

    @BindView(R.id.search_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.progress)
    View progressBar;
    Unbinder unbinder;

    /**
     * loading blocks paging from the scroll listener while a request is in flight, and endReached
     * stops paging after an empty response. page counts from 1, and loadedCount is the number of
     * items received so far, used as the next offset.
     */
    private boolean loading = false;
    private boolean endReached = false;
    private int page = 1;
    private int loadedCount = 0;
    private String query;

    private SuggestionsAdapter adapter;

    protected final int minimumQueryLength = 2;
    /**
     * Shared with SuggestionsAdapter, which reads it directly; after each response it holds the
     * merged, de-duplicated results.
     */
    private ArrayList<Item> items = new ArrayList<>();
    protected final View.OnClickListener onSuggestionClickListener = SearchDialogClickListener.create(this);
    /**
     * The latest request; responses from any other call are dropped in the callback.
     */
    Call currentCall;
    protected OnSuggestionChooseListener<Item> mOnSuggestionChooseListener;

    @OnTextChanged(R.id.search_edit_text)
    void queryChanged(Editable editable) {
        query = editable.toString();
        // Marking loading here keeps the scroll listener from paging until the new first page
        // arrives.
        loading = true;
        endReached = false;
        resetAndSearch();
    }


    public void onFragmentResume() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getContext(), getLayoutRes(), null);
        unbinder = ButterKnife.bind(this, view);
        if (mHintText != null){
            mSearchEditText.setHint(mHintText);
        }
        // The adapter and the layout manager come from overridable factories, so subclasses can
        // change the row types or the layout.
        adapter = createAdapter();
        final LinearLayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The query is taken from the arguments only on the first creation; a recreated view keeps
        // the earlier query. Setting the text fires queryChanged, and when that has already
        // started a request, the resetAndSearch below cancels it and starts again.
        if (query == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                query = arguments.getString("query");
            }
            if (query == null) {
                query = "";
            }
            mSearchEditText.setText(query);
        }

        resetAndSearch();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                Log.d("", "abb is loading " + loading);
                Log.d("", "abb last visible position  " + layoutManager.findLastVisibleItemPosition());
                Log.d("", "abb item counts  " + adapter.getItemCount());
                // Paging starts once the last visible position is within the last three rows. With
                // 20 rows, position 17 or later triggers page 2, whose offset is the loaded count.
                if (!endReached && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    ++page;
                    requestSuggestions();
                }
            }
        });

        return view;
    }

    protected LinearLayoutManager createLayoutManager(){
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onDestroyView() {
        // Releases the ButterKnife bindings, which leaves the bound views null; the request
        // callbacks check for that.
        unbinder.unbind();
        super.onDestroyView();
    }

    protected SuggestionsAdapter createAdapter() {
        return new SuggestionsAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the field and asks for the soft keyboard each time the dialog resumes, as long
        // as the view is bound.
        if (getContext() != null && mSearchEditText != null) {
            mSearchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected abstract Call<Response> getCall(String query, int page);

    protected abstract Call<Response> getCall(String queryCountry, String query, int page);

    protected abstract Collection<Item> getItems(Response response);

    protected abstract VH createSuggestionViewHolder(ViewGroup parent);

    @LayoutRes
    protected abstract int getLayoutRes();

    private void resetAndSearch() {
        page = 1;
        requestSuggestions();
    }

    private void requestSuggestions() {
        // Blank or whitespace-only queries send nothing and leave the current list as it is.
        if (!query.trim().isEmpty()) {
            if (currentCall != null && !currentCall.isCanceled()) {
                // Only one request is kept: starting a new one cancels the previous one, and the
                // identity checks in the callback drop any late result.
                currentCall.cancel();
            }
            // Page 1 asks from offset 0, and later pages from the number of items already received.
            // After 20 items the offset is 20.
            final int requestPage = (page == 1) ? 0 : loadedCount;
            final Call<Response> call = getCall(COUNTRY_ID, query, requestPage);
            // A subclass can return null to make no request; then currentCall and loading stay as
            // they were.
            if (call != null) {
                currentCall = call;
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                call.enqueue(new FragmentResponseCallback<Response>(this) {
                    @Override
                    public void onSuccess(Response response) {
                        if (call != currentCall) {
                            return;
                        }
                        // A first-page response replaces the list instead of appending to it.
                        if (page == 1) {
                            items.clear();
                            loadedCount = 0;
                        }
                        final Collection<Item> newItems = getItems(response);
                        if (newItems != null && newItems.size() != 0) {
                            items.addAll(newItems);
                            loadedCount += newItems.size();
                            // De-duplication goes through a LinkedHashSet, so the order after
                            // merging follows the server.
                            Set<Item> itemSet = new LinkedHashSet<Item>();
                            itemSet.addAll(items);
                            items.clear();
                            items.addAll(itemSet);
                        } else {
                            // A null or empty batch marks the end, so the scroll listener requests
                            // no more pages until the query changes.
                            endReached = true;
                        }
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        if (call != currentCall) {
                            return;
                        }
                        loading = false;
                        // The toast needs a context, which is gone once the dialog is detached.
                        if (getContext() != null) {
                            android.widget.Toast.makeText(getContext(), error, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void releaseUi() {
                        // Hides the progress indicator; progressBar is null once the view has been
                        // unbound.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    public void setOnSuggestionChooseListener(OnSuggestionChooseListener<Item> onSuggestionChooseListener) {
        mOnSuggestionChooseListener = onSuggestionChooseListener;
    }

    private void chooseSuggestion(View view) {
        hide();
        if (mOnSuggestionChooseListener != null) {
            // The dialog hides before reporting, and a position outside the items list, such as an
            // extra trailing row, reports nothing.
            final int position = recyclerView.getChildLayoutPosition(view);
            if (position < items.size()) {
                mOnSuggestionChooseListener.onChoose(items.get(position), query);
            }
        }
    }

    public abstract class SuggestionViewHolder extends RecyclerView.ViewHolder {

        protected SuggestionViewHolder(View itemView) {
            super(itemView);
            // Every row shares the one click listener created from this dialog.
            itemView.setOnClickListener(onSuggestionClickListener);
        }

        protected abstract void bind(Item item);

    }

    public class SuggestionsAdapter extends RecyclerView.Adapter<VH> {

        protected SuggestionsAdapter() {
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSuggestionViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Positions beyond the items list, which a subclass adapter may add, are left unbound.
            if (position < items.size()) {
                holder.bind(items.get(position));
            }
        }
    }

    /**
     * Static entry that forwards a row tap to the private chooseSuggestion.
     */
    public static void openSuggestion(SearchDialog searchDialog, View view) {
        searchDialog.chooseSuggestion(view);
    }

}
