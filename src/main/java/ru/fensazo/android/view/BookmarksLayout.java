/*
 * Shows a list of bookmarked issues, a horizontal strip of bookmarked page thumbnails for the
 * chosen issue, and a link that deletes that issue's bookmarks. update() reloads the list.
 * Choosing an issue calls loadBookmarkedPages, which fetches the page set, then downloads the
 * issue so BookmarkAdapter can pick the matching thumbnails. Tapping a thumbnail opens the reader
 * at that page. The fields issue and bookmarkedPages are shared by the adapter and the delete
 * flow. setHostFragment must be called for thumbnails to load, and setLoadCallback before any list
 * load finishes.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.reader.BookmarkedImageView;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;

public class BookmarksLayout extends FrameLayout implements SelfVisibilityChecker {

    @BindView(R.id.bookmarked_issues_layout)
    IssuesListLayout issuesListLayout;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.delete_bookmarks_text_view)
    CustomTextView deleteBookmarks;


    /**
     * Told when a bookmarked-list load ends; it must be set before update() runs, because
     * onLoadingFinished calls it unchecked.
     */
    private MyShelfFragment.LoadingInterface loadCallback;

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void checkVisibility() {
        // The whole layout hides once no bookmarked issue is left in the list, for example after
        // the last one is deleted.
        setVisibility(issuesListLayout.isEmpty() ? GONE : VISIBLE);
    }

    public BookmarksLayout(@NonNull Context context) {
        super(context);
    }

    public BookmarksLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookmarksLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BookmarksLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Binds the views, then hands loadBookmarkedPages to the list as its per-issue handler. The
     * adapter is created here, so a list pick can call adapter.clearThumbs right away.
     */
    public void init() {
        View rootView = inflate(getContext(), R.layout.layout_bookmarks, this);
        ButterKnife.bind(this, rootView);

        issuesListLayout.setInBookmarksMode(this::loadBookmarkedPages);
        issuesListLayout.setTitleVisibility(GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // 15 dp gap, applied to the right of every thumbnail except the last.
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(AndroidUtils.dpToPx(15)));
        adapter = new BookmarkAdapter(recyclerView);

        recyclerView.setAdapter(adapter);
        // Keeps the existing paint flags and adds underlining, so the text reads as a link.
        deleteBookmarks.setPaintFlags(deleteBookmarks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        deleteBookmarks.setOnClickListener(this::handleDeleteClick);
    }

    private void handleDeleteClick(View view) {
        showDeleteConfirmation();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Offline, nothing changes and the current list stays. Online, the list is cleared and
     * reloaded, and onLoadingFinished runs when the load ends.
     */
    public void update() {
        if (Connectivity.isConnected()) {
            issuesListLayout.clear();
            issuesListLayout.loadBookmarked(this::onLoadingFinished);
        }
    }

    private void onLoadingFinished(boolean noError) {
        // Reports completion whether or not noError is set.
        loadCallback.finishedLoading(this);
    }

    /**
     * Kept so that repeated taps on the delete link don't stack confirmation dialogs.
     */
    AlertDialog dialog;

    private void showDeleteConfirmation() {
        if (dialog != null && dialog.isShowing()) return;


        dialog = new AlertDialog.Builder(getContext())
                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.bookmarks_deletion_alert_message))
                .setPositiveButton(getContext().getResources().getString(R.string.delete), this::onDeleteConfirmed)
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), BookmarksLayout::onDialogCancelled)
                .create();

        // Requested before show(), because window features have to be set before the dialog
        // installs its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private static void onDialogCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        // Does nothing unless an issue is chosen and its page set has arrived. In every case the
        // dialog is closed at the end.
        if (bookmarkedPages != null && issue != null) {
            // The server expects the pages as a comma-separated list
            String pagesString = "";
            for (Integer page : bookmarkedPages) {
                // Each page is followed by a comma. For example, pages {2, 5} give "2,5," in the
                // set's iteration order.
                pagesString += page + ",";
            }

            if (Connectivity.isConnected()) {
                FensazoApi.getApi().removeBookmark(issue.id, pagesString, FensazoTokenObject.getInstance().getToken()).enqueue(new EmptyCallback<Object>() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // After the server replies, the issue is dropped from the cached
                        // bookmarked list and from the on-screen list, and the strip is emptied.
                        IssuesResponse.getBookmarkedIssues().removeIssueById(issue.id);
                        adapter.clearThumbs();
                        issuesListLayout.removeItem(issue);
                        checkVisibility();
                    }
                });
            } else {
                IssueFragment.openNoConnectionDialog(getContext());
            }


        }
        dialogInterface.cancel();
    }

    /**
     * Turns the page set and the downloaded issue into two parallel arrays: urls, the thumbnails
     * to show, and pageIndices, the page each one opens.
     */
    class BookmarkAdapter extends ClickableRecyclerAdapter<BookmarkViewHolder> {

        private final RecyclerView recyclerView;
        /**
         * Never assigned here, so it stays 0 and only position 0 is marked.
         */
        private int selectedPosition;
        private String[] urls;
        private int[] pageIndices;

        BookmarkAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Walks the thumbnails in page order and keeps those whose zero-based index is in
         * bookmarkedPages. With 5 thumbnails and pages {1, 3}, urls gets thumbs 1 and 3, and
         * pageIndices becomes {1, 3}.
         */
        public void loadThumbs(FullIssue fullIssue) {
            urls = new String[bookmarkedPages.size()];
            pageIndices = new int[bookmarkedPages.size()];
            int index = 0;
            int i = 0;
            List<ImageObject> thumbs = fullIssue.issue.getThumbs();
            for (ImageObject pageThumb : thumbs) {
                if (bookmarkedPages.contains(i)) {
                    urls[index] = pageThumb.url;
                    pageIndices[index] = i;
                    index++;
                }
                i++;
            }
            notifyDataSetChanged();
        }

        /**
         * Setting urls to null makes getItemCount return 0, which empties the strip.
         */
        public void clearThumbs() {
            urls = null;
            notifyDataSetChanged();
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
            return new BookmarkViewHolder(v, this);
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            holder.setImage(urls[position]);

            if (position == selectedPosition) holder.setSelectedState(true);
        }


        @Override
        public int getItemCount() {
            return urls == null ? 0 : urls.length;
        }

        @Override
        public void onItemClick(BookmarkViewHolder holder) {
            // Stores the tapped page under a key built from the issue id, then starts the reader
            // with the issue, and the magazine if there is one, as JSON extras.
            SharedPreferencesAPI.saveInt("issue" + BookmarksLayout.this.issue.id + "page", pageIndices[holder.getAdapterPosition()]);
            Intent i = new Intent(getContext(), ReaderActivity.class);
            i.putExtra("issue", new Gson().toJson(issue));
            if (issue.magazine != null) {
                i.putExtra("magazine", new Gson().toJson(issue.magazine));
            }
            getContext().startActivity(i);
        }

        @Override
        public boolean onLongItemClick(BookmarkViewHolder holder) {
            // A long press acts the same as a tap.
            onItemClick(holder);
            return false;
        }
    }

    /**
     * Required by DownloadManager. Without it, the page set still loads but no thumbnails appear.
     */
    BaseFragment hostFragment;

    public void setHostFragment(BaseFragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    private BookmarkAdapter adapter;
    private Set<Integer> bookmarkedPages;
    private IssueObject issue;

    /**
     * The issue is recorded before the request, and the previous issue's pages and thumbnails are
     * dropped, so a failed fetch leaves an empty strip rather than pages of another issue.
     * Thumbnails load only after both the page set and the issue download arrive, and only when
     * hostFragment is set.
     */
    private void loadBookmarkedPages(IssueObject issueObject) {
        // The callbacks use this local copy, so they keep the id this request was made for even if
        // issue changes later.
        final IssueObject object = issueObject;
        issue = object;
        bookmarkedPages = null;
        adapter.clearThumbs();
        FensazoApi.getApi().getBookmarkedPages(object.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Set<Integer>>() {
            @Override
            public void onResponse(Call<Set<Integer>> call, Response<Set<Integer>> response) {
                // Null for a non-2xx reply. Delete confirmation then does nothing, and no
                // thumbnails load.
                bookmarkedPages = response.body();
                if (hostFragment != null && bookmarkedPages != null) {
                    DownloadManager.enqueueIssueDownload(object.id, hostFragment, new DownloadManager.Callback() {
                        @Override
                        public void onSuccess(Object data) {
                            loadIssue((FullIssue) data);
                        }

                        public void loadIssue(FullIssue fullIssue) {
                            adapter.loadThumbs(fullIssue);
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                }

            }

            @Override
            public void onFailure(Call<Set<Integer>> call, Throwable t) {

            }
        });
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        BookmarkedImageView imageView;

        /**
         * A tap on the row is forwarded to the adapter's onItemClick with this holder.
         */
        BookmarkViewHolder(View itemView, ClickableRecyclerAdapter<BookmarkViewHolder> adapter) {
            super(itemView);
            imageView = itemView.findViewById(R.id.bookmark_image_view);
            itemView.setOnClickListener(v -> handleClick(adapter, v));
        }

        private void handleClick(ClickableRecyclerAdapter adapter, View v) {
            adapter.onItemClick(this);
        }

        void setImage(String url) {
            imageView.setImageURI(url);
        }

        void setSelectedState(boolean selected) {
            // Selection is shown through the view's activated state.
            itemView.setActivated(selected);
        }


    }


    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public HorizontalSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Every item except the last gets the spacing on its right. With 3 items, items 0 and
            // 1 get it, so the strip ends without a gap.
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                outRect.right = spacing;
            }
        }
    }
}
