/*
 * Shows issue cover cards in a RecyclerView, built from an issue list fetched from the API and
 * merged with locally cached downloads. Construction sets up the layout managers, the adapter and
 * the item spacing. It then fills the shared issues list: online, the server items come first and
 * cached issues with unseen ids are appended on any outcome; offline, only the cache is used. The
 * inner adapter binds each card, shows download progress pushed by a receiver that exists only
 * while the view is attached, and runs a per-card popup menu whose actions call the API and
 * DownloadManager and may remove the card.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;
import ru.fensazo.android.util.SelfVisibilityChecker;

import unnamed.DownloadedListUpdateTask;
import unnamed.DownloadedListItemClickListener;
import unnamed.DownloadedListItemAltClickListener;
import unnamed.DownloadedListLongClickListener;
import unnamed.DownloadedListAltLongClickListener;
import unnamed.DownloadedListMenuItemListener;
import unnamed.DownloadedListDialogClickListener;
import unnamed.DownloadedListDefaultDialogClickListener;
import unnamed.DownloadedIssueDialogListener;
import unnamed.DownloadedDialogDismissListener;

public class DownloadedListLayout extends LinearLayout implements SelfVisibilityChecker {

    /**
     * No code in this class assigns it, so the grid manager is the one installed and the grid
     * width formula is the one used.
     */
    private boolean gridMode = true;
    private final int actionBarHeight = AndroidUtils.getActionBarHeight();
    private final int minTouchSize = AndroidUtils.dpToPx(48);
    /**
     * One 16 dp value used three ways: the RecyclerView's left and top padding, the right and
     * bottom gap after each card, and the width subtracted per gap in contentWidth.
     */
    private final int padding = AndroidUtils.dpToPx(16);
    /**
     * Width left for cards once spanCount + 1 gaps are removed. It is computed once in initLayout
     * and not recomputed afterwards.
     */
    private int contentWidth;
    private int screenHeight;
    /**
     * Read from resources in initLayout. Nothing else in this class uses it.
     */
    int mainPadding;
    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    LinearLayoutManager linearLayoutManager;
    /**
     * The same list object is stored as issuesResponse.items, so the adapter and magazine lookups
     * see one collection. Server items are added first and cached items after them.
     */
    ArrayList<IssueObject> issues;
    /**
     * Index by issue id used to skip duplicates when cached issues are merged. Entries are added
     * here but never removed, including when a card leaves the list.
     */
    LongSparseArray<IssueObject> issuesById;
    /**
     * Serves as the source of magazines for getMagazineById. Its magazines list grows with each
     * server response and each cached issue merged.
     */
    private IssuesResponse issuesResponse;
    IssueAdapter adapter;
    /**
     * Stored by the setter but never called anywhere in this class.
     */
    ItemDeletionListener itemDeletionListener;
    private IssueProgressReceiver progressReceiver;

    /**
     * Defaults to 2 and is replaced in updateSpanCount before contentWidth is computed from it.
     */
    private int spanCount = 2;

    public interface ItemDeletionListener {
        void onItemDeletion(IssueObject item);
    }

    public void setItemDeletionListener(ItemDeletionListener listener) {
        this.itemDeletionListener = listener;
    }

    public DownloadedListLayout(Context context) {
        super(context);
        initLayout();
    }

    public DownloadedListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DownloadedListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * The four-argument super constructor with defStyleRes exists only from API 21, hence the
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DownloadedListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
        setOrientation(LinearLayout.VERTICAL);
        Resources res = getResources();
        mainPadding = res.getDimensionPixelOffset(R.dimen.main_padding);
        issuesById = new LongSparseArray<>();
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // Must run before the contentWidth line, which divides the screen by spanCount + 1 gaps.
        updateSpanCount();
        // Example: on a 1080 px wide screen with padding of 48 px and 2 spans, contentWidth is
        // 1080 - 48 * 3 = 936.
        contentWidth = AndroidUtils.getScreenSize().x - padding * (spanCount + 1);
        screenHeight = AndroidUtils.getScreenSize().y;
        recyclerView = new RecyclerView(getContext());
        // The first argument is stored as horizontalSpacing, but the decoration only applies the
        // second one (padding) to each card's right and bottom.
        recyclerView.addItemDecoration(new CustomSpaceItemDecoration(AndroidUtils.dpToPxExt(16), padding));
        // Right padding is 0 because each card already gets a right offset from the decoration.
        // The extra action bar height on top keeps the first row clear of the bar.
        recyclerView.setPadding(padding, padding + AndroidUtils.getActionBarHeight(), 0, 0);
        adapter = new IssueAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
        // Lets cards scroll into the padded top area under the action bar instead of being clipped
        // at the padding edge.
        recyclerView.setClipToPadding(false);
        this.addView(recyclerView);
        issuesById.clear();
        issues = new ArrayList<>();
        // On a freshly constructed view this field is still null, so the holder is always created
        // here, with its items pointing at the live issues list.
        if (issuesResponse == null) {
            issuesResponse = new IssuesResponse();
            issuesResponse.items = issues;
            issuesResponse.magazines = new ArrayList<>();
        }
        // Offline, only the cache fills the list. Online, the cache is merged after the request
        // finishes, so server items keep their order ahead of cached ones.
        if (!Connectivity.isConnected()) {
            loadCachedIssues();
        } else {
            // Requests up to 100 issues (limit 100, offset 0) with the current token. The other
            // positional arguments are passed through exactly as written.
            FensazoApi.getApi().issues(
                    "issue.list",
                    100, 0, null, 1, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null
            ).enqueue(new Callback<IssuesResponse>() {
                @Override
                public void onResponse(Call<IssuesResponse> call, Response<IssuesResponse> response) {
                    // This local shadows the field of the same name, which is why the magazines
                    // merge below names the field through DownloadedListLayout.this.
                    IssuesResponse issuesResponse = response.body();
                    // A response with no body, for example an error status, falls back to the
                    // cache alone, just like a network failure.
                    if (issuesResponse == null) {
                        loadCachedIssues();
                        return;
                    }
                    // Each server item is indexed by id before the cache merge runs, so a cached
                    // copy of the same issue is skipped and the server version is the one shown.
                    for (IssueObject item : issuesResponse.items) {
                        issuesById.put(item.id, item);
                        issues.add(item);
                    }
                    DownloadedListLayout.this.issuesResponse.magazines.addAll(issuesResponse.magazines);
                    // The cache merge is also what notifies the adapter and runs checkVisibility,
                    // so server items appear only once this call completes.
                    loadCachedIssues();
                }

                @Override
                public void onFailure(Call<IssuesResponse> call, Throwable t) {
                    loadCachedIssues();
                }
            });
        }
    }

    private void updateSpanCount() {
        // A landscape tablet gets 6 columns, any other tablet 4, and a phone 2.
        spanCount = AndroidUtils.isLandTablet() ? 6 : AndroidUtils.isTablet() ? 4 : 2;
        gridLayoutManager.setSpanCount(spanCount);
    }

    /**
     * Appends cached issues whose ids are not yet in issuesById, then refreshes the adapter and
     * may hide the view if the list ended up empty. It can run from initLayout directly or from a
     * network callback.
     */
    private void loadCachedIssues() {
        Iterable<IssueResponseEx> cachedIssues = DownloadManager.getCachedIssues(true);
        ArrayList<IssueObject> realIssues = new ArrayList<>();

        // Only reached as null if called before initLayout has created the holder. It mirrors the
        // setup there.
        if (issuesResponse == null) {
            issuesResponse = new IssuesResponse();
            issuesResponse.items = issues;
            issuesResponse.magazines = new ArrayList<>();
        }

        for (IssueResponseEx i : cachedIssues) {
            // Each id is indexed as soon as it is accepted, so a duplicate inside the cache itself
            // is also skipped after its first occurrence.
            if (issuesById.indexOfKey(i.issue.id) < 0) {
                issuesById.put(i.issue.id, i.issue);
                realIssues.add(i.issue);
                // The magazine is added once per accepted issue, so the same magazine can be added
                // more than once when several cached issues share it.
                issuesResponse.magazines.add(i.magazine);
            }
        }

        // Cached issues are appended in one batch after the server items, and the adapter is
        // refreshed as a whole.
        issues.addAll(realIssues);
        adapter.notifyDataSetChanged();
        checkVisibility();
    }

    @Override
    public void checkVisibility() {
        // Only hides the layout. Nothing here makes it visible again when issues are added later.
        if (issues.size() == 0) {
            setVisibility(GONE);
        }
    }

    public void addCustomScrollListener(RecyclerView.OnScrollListener l) {
        recyclerView.addOnScrollListener(l);
    }

    public boolean isInGridMode() {
        return gridMode;
    }

    public void switchMode() {

    }

    /**
     * A visible row fades first; its list entry is dropped and the adapter told later.
     * Off-screen rows are removed and reported immediately.
     */
    public void removeIssue(IssueObject issueObject) {
        // indexOf matches with equals, and the resulting position is captured before any removal
        // so it still addresses the on-screen row.
        int pos = issues.indexOf(issueObject);
        if (recyclerView.findViewHolderForLayoutPosition(pos) != null) {
            recyclerView.findViewHolderForLayoutPosition(pos)
                    .itemView
                    .animate()
                    .alpha(0f)
                    .setDuration(500l)
                    .start();
            // The entry stays in the list until then, so the position still indexes the on-screen
            // row. It is removed and the adapter notified after 400 ms, while the 500 ms fade is
            // still running.
            new Handler().postDelayed(DownloadedListUpdateTask.create(this, pos), 400);
        } else {
            // No row is bound to this position, so the entry is dropped at once with no animation.
            issues.remove(issueObject);
            adapter.notifyItemRemoved(pos);
        }
    }

    private void notifyIssueRemovedAt(int pos) {
        // The size check matters because the list can shrink during the 400 ms delay, for example
        // through removeAllIssues or another removal. A position past the end then does nothing.
        if (pos < issues.size()) {
            issues.remove(pos);
            adapter.notifyItemRemoved(pos);
        }
    }

    public void removeAllIssues() {
        issues.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds the issues list to cards and routes card clicks to opening an issue and long clicks to
     * the popup menu. It also remembers the last download progress reported for each issue id.
     */
    public class IssueAdapter extends ClickableRecyclerAdapter {

        private int lastAnimatedPosition = 0;
        private int lastClickedPosition = 0;

        /**
         * Holds the last progress reported for each issue id. A null value means finished or
         * unknown and hides the bar. Entries stay in the map after a card leaves the list.
         */
        private final Map<Integer, Integer> progressByIssueId = new HashMap<Integer, Integer>();

        private IssueAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIssue((IssueViewHolder2) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIssueViewHolder(parent, viewType);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            openIssue((IssueViewHolder2) holder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
            return showIssueMenu((IssueViewHolder2)holder);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public IssueViewHolder2 createIssueViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
            ViewGroup.LayoutParams lp = view.getLayoutParams();

            // Example: with contentWidth 936 and 2 spans, a grid card is 936 / 2 = 468 px wide,
            // while the horizontal linear formula would give 936 / 1.5 = 624 px. Both use
            // spanCount as it stood at initLayout.
            lp.width = (int)(gridMode ? contentWidth / spanCount : contentWidth / (spanCount * 0.75f));
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
            return new IssueViewHolder2(this, view);
        }

        public void bindIssue(IssueViewHolder2 holder, int position) {
            // Skips positions past the end, which can happen while a delayed removal has not yet
            // caught up.
            if (position < issues.size()) {
                MagazineObject curIssueMag = issuesResponse.getMagazineById(issues.get(position).magazineId);
                holder.bindIssue(issues.get(position), curIssueMag);

                IssueObject issue = issues.get(position);
                // A queued download shows the bar as indeterminate. Otherwise the stored progress
                // is used, and an id with no stored value yields null, which hides the bar.
                if(DownloadManager.isIssueEnqueued(issue.id)) {
                    holder.setDownloadProgress(-1);
                } else {
                    holder.setDownloadProgress(progressByIssueId.get(issue.id));
                }
            }
        }

        void updateProgress(int issueId, Integer status) {
            // Storing the value first lets a card that is bound later, after scrolling or
            // recycling, show the current state through bindIssue.
            progressByIssueId.put(issueId, status);
            for(int i = 0; i < issues.size(); i++) {
                IssueObject issue = issues.get(i);
                if(issueId == issue.id) {
                    // Only a card currently bound on screen is updated directly. Off-screen cards
                    // pick up the stored value when they are next bound, with no adapter
                    // notification needed.
                    IssueViewHolder2 holder = (IssueViewHolder2) recyclerView.findViewHolderForAdapterPosition(i);
                    if(holder != null) {
                        holder.setDownloadProgress(status);
                    }
                    // Stops at the first card with this id.
                    break;
                }
            }
        }


        @Override
        public int getItemCount() {
            return issues == null ? 0 : issues.size();
        }

        public void openIssue(IssueViewHolder2 holder) {
            // NO_POSITION is returned for a holder that is being removed or is not yet laid out,
            // so such clicks are ignored.
            int pos = recyclerView.getChildAdapterPosition(holder.itemView);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            IssueObject issue = issues.get(pos);
            MagazineObject magazine = issuesResponse.getMagazineById(issues.get(pos).magazineId);
            if (issue != null) {
                Intent intent = new Intent(getContext(), ReaderActivity.class);
                // The issue travels to ReaderActivity as JSON under the key "issue", and its
                // magazine under "magazine" only when one was found.
                intent.putExtra("issue", new Gson().toJson(issue));
                if (magazine != null) {
                    intent.putExtra("magazine", new Gson().toJson(magazine));
                }
                getContext().startActivity(intent);
            }
        }

        public boolean showIssueMenu(IssueViewHolder2 holder) {
            int pos = recyclerView.getChildAdapterPosition(holder.itemView);
            if (pos == RecyclerView.NO_POSITION) {
                return false;
            }
            // The issue is final so the menu listener built below can hold it.
            final IssueObject issue = issues.get(pos);

            // The popup is anchored to the card's menu button, even when it was opened by a long
            // press on the cover or the card.
            PopupMenu popupMenu = new PopupMenu(getContext(), holder.menuButton);
            popupMenu.inflate(R.menu.issue_item_menu);

            // Item 0 reads "cancel" when the issue is only queued, "remove stored" when it is only
            // saved, and "download" when it is neither. When it is both queued and saved, the
            // title from the menu resource is left as it is. Items are addressed by index, so
            // these lookups depend on the order in issue_item_menu.
            if (DownloadManager.isIssueEnqueued(issue.id) || DownloadManager.isIssueSaved(issue.id, true)) {
                if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                    popupMenu.getMenu().getItem(0).setTitle(R.string.issues_cancel_download);
                } else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                    popupMenu.getMenu().getItem(0).setTitle(R.string.issues_remove_stored);
                }
            } else {
                popupMenu.getMenu().getItem(0).setTitle(R.string.issues_download);
            }

            // Item 2 is shown only when the issue has an entry in the bookmarked issues list.
            if (IssuesResponse.getBookmarkedIssues().getIssueById(issue.id) == null) {
                popupMenu.getMenu().getItem(2).setVisible(false);
            } else {
                popupMenu.getMenu().getItem(2).setVisible(true);
            }

            // Item 3 toggles its label by the issue's current favourite flag, which the favourite
            // action's callbacks update.
            if (issue.in_favorite == 1) {
                popupMenu.getMenu().getItem(3).setTitle(R.string.issues_unfav);
            } else {
                popupMenu.getMenu().getItem(3).setTitle(R.string.issues_fav);
            }

            popupMenu.setOnMenuItemClickListener(DownloadedListMenuItemListener.create(this, issue));
            popupMenu.show();
            // Returning true marks the long click as consumed.
            return true;
        }

        /**
         * Always returns false, including from the early return after a download is started. The
         * download action acts on the same queued and saved states that set the menu title.
         */
        private boolean onMenuItemSelected(final IssueObject issue, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.download_item:
                    if (!DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                        // The magazine is needed for the download title. A null magazines list or
                        // no magazine with the issue's magazineId raises an exception instead of
                        // starting a download.
                        if(issuesResponse.magazines == null) {
                            throw new NullPointerException("'magazines' is null.");
                        }
                        for (MagazineObject curIssueMag : issuesResponse.magazines) {
                            if (curIssueMag.id == issue.magazineId) {
                                IssuesFragment.fullDownloadProcess(getContext(), issue, issue.getTitle(curIssueMag));
                                return false;
                            }
                        }
                        throw new NoSuchElementException("Required magazine has not been found.");
                    } else if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                        DownloadManager.cancelIssue(issue.id);
                    } else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setPositiveButton(getContext().getString(R.string.delete), DownloadedListDialogClickListener.create(this, issue))
                                .setNegativeButton(getContext().getString(R.string.cancel), DownloadedListDefaultDialogClickListener.getInstance())
                                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.deletion_alert_message)).create();
                        // Requested on the built dialog before show, because a window feature
                        // cannot be requested once the window is showing.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                    }
                    break;
                case R.id.remove_bookmark_item:
                    // Removing bookmarks also goes through a confirmation dialog. Its positive
                    // button leads to removeBookmark.
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.bookmarks_deletion_alert_message))
                            .setPositiveButton(getContext().getResources().getString(R.string.delete), DownloadedIssueDialogListener.create(this, issue))
                            .setNegativeButton(getContext().getResources().getString(R.string.cancel), DownloadedDialogDismissListener.instance()).create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                    break;
                case R.id.share_item:
                    if (Connectivity.isConnected()) {
                        // Asks the server for share data and sends it as plain text. The subject
                        // is the title, and the body is the title, description and url on three
                        // lines.
                        FensazoApi.getApi().shareIssue(issue.id, FensazoTokenObject.getCurToken()).enqueue(new Callback<SharedObject>() {
                            @Override
                            public void onResponse(Call<SharedObject> call, Response<SharedObject> response) {
                                Intent intent = new Intent();
                                SharedObject shared = response.body();
                                // A response without a body, such as an error status, is dropped
                                // without telling the user.
                                if (shared == null) {
                                    return;
                                }
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_SUBJECT, shared.title);
                                intent.putExtra(Intent.EXTRA_TEXT, shared.title + "\n" + shared.description + "\n" + shared.url);
                                intent.setType("text/plain");

                                getContext().startActivity(intent);
                            }

                            @Override
                            public void onFailure(Call<SharedObject> call, Throwable t) {
                                // A network failure shows the exception message as a short toast.
                                Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                    break;
                case R.id.favourite_item:
                    // When authentication was skipped, the login dialog is opened instead of
                    // changing the favourite state.
                    if (FensazoProfileObject.skipAuth) {
                        MainActivity.openLoginDialog(getContext());
                    } else {
                        if (issue.in_favorite == 1) {
                            FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    // The local flag changes only after a successful response, so
                                    // a failed call leaves the menu label and the list unchanged.
                                    // Failures are ignored silently.
                                    if (!response.isSuccessful()) {
                                        return;
                                    }
                                    issue.in_favorite = 0;
                                    // Unfavouring drops the card unless the issue is still saved.
                                    // deleteDownloadedIssue follows the same rule in reverse, so a
                                    // card stays while the issue is saved or is a favourite.
                                    if (!DownloadManager.isIssueSaved(issue.id, true)) {
                                        removeIssue(issue);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                }
                            });
                        } else {
                            FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    if (!response.isSuccessful()) {
                                        return;
                                    }
                                    // Favouring never adds or removes a card. It only flips the
                                    // flag, which changes item 3's label the next time the menu
                                    // opens.
                                    issue.in_favorite = 1;
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                }
                            });
                        }
                    }
                    break;
            }

            return false;
        }

        private void deleteDownloadedIssue(IssueObject issueObject, DialogInterface dialog, int which) {
            // Deletes the stored copy first. The card is then removed only if the issue is not a
            // favourite, matching the unfavourite branch.
            DownloadManager.deleteIssue(issueObject.id);
            if (issueObject.in_favorite == 0) {
                removeIssue(issueObject);
            }
            dialog.dismiss();
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private void removeBookmark(final IssueObject issueObject, DialogInterface dialog, int which) {
            if (Connectivity.isConnected()) {
                FensazoApi.getApi().getBookmarkedPages(issueObject.id, FensazoTokenObject.getInstance().getToken())
                        .enqueue(new EmptyCallback<Set<Integer>>() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                // The body is cast because the raw callback signature gives an
                                // untyped response. A missing body ends the chain, and no bookmark
                                // is removed.
                                Set<Integer> pages = (Set<Integer>) response.body();
                                if (pages == null) {
                                    return;
                                }
                                String pagesStr = "";

                                // Builds a comma-terminated list in the set's iteration order.
                                // Pages {3, 7} give "3,7,", and an empty set sends "".
                                for (Integer page : pages) {
                                    pagesStr += page + ",";
                                }

                                FensazoApi.getApi()
                                        .removeBookmark(issueObject.id, pagesStr, FensazoTokenObject.getInstance().getToken()).enqueue(new EmptyCallback<Object>() {
                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        // The local bookmark entry is removed only after the
                                        // server call returns a response, and the menu reads that
                                        // entry to decide whether item 2 is shown.
                                        IssuesResponse.getBookmarkedIssues().removeIssueById(issueObject.id);
                                    }
                                });
                            }
                        });
            } else {
                IssueFragment.openNoConnectionDialog(getContext());
            }
            // The dialog is closed right away, without waiting for either request and whatever the
            // connection state.
            dialog.cancel();
        }

        private static void cancelDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        // Static accessors used by the listener classes
        public static void forwardDismiss(DialogInterface dialog, int which) {
            dismissDialog(dialog, which);
        }

        public static void forwardDeleteDownloadedIssue(IssueAdapter adapter, IssueObject issueObject, DialogInterface dialog, int which) {
            adapter.deleteDownloadedIssue(issueObject, dialog, which);
        }

        public static boolean forwardMenuItemSelected(IssueAdapter adapter, IssueObject issue, MenuItem item) {
            return adapter.onMenuItemSelected(issue, item);
        }

        public static void forwardCancel(DialogInterface dialog, int which) {
            cancelDialog(dialog, which);
        }

        public static void forwardRemoveBookmark(IssueAdapter adapter, IssueObject issueObject, DialogInterface dialog, int which) {
            adapter.removeBookmark(issueObject, dialog, which);
        }
    }

    /**
     * One issue card with its cover, magazine name, date and number, article and free markers,
     * menu button, and a dim layer with a progress bar for downloads.
     */
    public class IssueViewHolder2 extends RecyclerView.ViewHolder {

        private final TextView magazineNameView;
        private final TextView dateNumberView;
        private final ImageProgressView coverView;
        private final ImageView haveArticlesIcon;
        private final View freeImageView;
        View dimLayout;
        CustomProgressBar progressBar;

        /**
         * null hides the bar and the dim layer; -1 shows it indeterminate; any
         * other value is passed to setProgress.
         */
        public void setDownloadProgress(Integer status) {
            if(status == null) {
                dimLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                dimLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if(status == -1) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(status);
                }
            }
        }

        private final ImageView menuButton;

        /**
         * Wires four listeners: the menu button click, the cover click and long click, and the
         * long click on the whole card. Each is built from this holder and the adapter.
         */
        public IssueViewHolder2(final ClickableRecyclerAdapter<? super IssueViewHolder2> adapter, View itemView) {
            super(itemView);
            magazineNameView = (TextView) itemView.findViewById(R.id.magazin_name_text_view);
            dateNumberView = (TextView) itemView.findViewById(R.id.date_and_number_text_view);
            coverView = (ImageProgressView) itemView.findViewById(R.id.issue_cover_view);
            haveArticlesIcon = (ImageView) itemView.findViewById(R.id.have_articles_icon);
            freeImageView = itemView.findViewById(R.id.free_image_view);
            dimLayout = itemView.findViewById(R.id.dim_picture_layout);
            progressBar = (CustomProgressBar) itemView.findViewById(R.id.issue_download_progress);
            // Cast to a custom image view type but stored as a plain ImageView, because only click
            // handling and the popup anchor are needed here.
            menuButton = (PreventScrollImageView) itemView.findViewById(R.id.menu_button);
            menuButton.setOnClickListener(DownloadedListItemClickListener.create(this, adapter));
            coverView.setOnClickListener(DownloadedListItemAltClickListener.create(this, adapter));
            coverView.setOnLongClickListener(DownloadedListLongClickListener.create(this, adapter));
            itemView.setOnLongClickListener(DownloadedListAltLongClickListener.create(this, adapter));
        }

        /**
         * The magazine must be non-null, because its name and number format are read directly.
         */
        public void bindIssue(IssueObject issue, MagazineObject magazine) {
            coverView.setImageURI(issue.getLargeImageUrl());
            magazineNameView.setText(magazine.name);
            dateNumberView.setText(issue.getShortNumAndDate(magazine));
            // has_articles and free are treated as flags, where only the value 1 shows the
            // matching marker.
            haveArticlesIcon.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
            freeImageView.setVisibility(issue.free == 1 ? View.VISIBLE : View.GONE);
        }

        private void notifyLongClick(ClickableRecyclerAdapter adapter, View view) {
            // The adapter's boolean result is discarded here, while the query variants below
            // return it to the caller.
            adapter.onLongItemClick(this);
        }

        private void notifyClick(ClickableRecyclerAdapter adapter, View view) {
            adapter.onItemClick(this);
        }

        private boolean queryLongClick(ClickableRecyclerAdapter adapter, View view) {
            return adapter.onLongItemClick(this);
        }

        private boolean queryLongClickHandled(ClickableRecyclerAdapter adapter, View view) {
            return adapter.onLongItemClick(this);
        }

        /**
         * Static bridges so the listener classes in the other package can reach these private
         * methods.
         */
        public static void forwardLongClick(IssueViewHolder2 holder, ClickableRecyclerAdapter adapter, View view) {
            holder.notifyLongClick(adapter, view);
        }

        public static void forwardClick(IssueViewHolder2 holder, ClickableRecyclerAdapter adapter, View view) {
            holder.notifyClick(adapter, view);
        }

        public static boolean forwardQueryLongClick(IssueViewHolder2 holder, ClickableRecyclerAdapter adapter, View view) {
            return holder.queryLongClick(adapter, view);
        }

        public static boolean forwardQueryLongClickHandled(IssueViewHolder2 holder, ClickableRecyclerAdapter adapter, View view) {
            return holder.queryLongClickHandled(adapter, view);
        }
    }

    /**
     * Adds a right and bottom gap after each card. Together with the RecyclerView's left and top
     * padding, this gives even spacing around the grid.
     */
    public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalSpacing;
        private final int verticalSpacing;

        public CustomSpaceItemDecoration(final int horizontalSpacing, final int verticalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            // Only verticalSpacing is applied, to both the right and bottom edges. With padding as
            // that value, the gaps equal the list padding that contentWidth accounts for.
            outRect.set(0, 0, this.verticalSpacing, this.verticalSpacing);
        }
    }

    private void unregisterProgressReceiver() {
        // Setting the field to null lets the next onAttachedToWindow register a fresh receiver.
        if (progressReceiver != null) {
            progressReceiver.unregister(getContext());
            progressReceiver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check prevents a second registration if the view is attached again without a
        // detach in between.
        if (progressReceiver == null) {
            progressReceiver = new IssueProgressReceiver() {
                @Override
                protected void onFinish(int issueId) {
                    // A finished download passes null, which clears the stored progress and hides
                    // the bar and the dim layer on the card.
                    adapter.updateProgress(issueId, null);
                }

                @Override
                protected void onProgress(int issueId, int progress) {
                    // Each progress update is stored and pushed to the bound card for this issue
                    // id, if one is on screen.
                    adapter.updateProgress(issueId, progress);
                }
            };
            progressReceiver.register(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterProgressReceiver();
    }

    /**
     * Static entry point that removes and reports the issue at a position captured earlier.
     */
    public static void notifyRemovedAtPosition(DownloadedListLayout downloadedListLayout, int fiPos) {
        // Delegates to the private method, whose size check makes a position that has become too
        // large do nothing.
        downloadedListLayout.notifyIssueRemovedAt(fiPos);
    }
}
