/*
 * A RecyclerView holder for one issue card. The constructor fills its views through Butter Knife,
 * and bind copies an IssueObject and its MagazineObject into them and decides whether the "free"
 * badge shows. Favorite toggles reach updateFavorite, which either reverts the box for guests or
 * calls the favor or unfavor API; any response refreshes MyShelfFragment when it is the current
 * fragment. Clicks, long clicks and the menu button are forwarded to the adapter, and setProgress
 * drives the download bar and dim layer.
 */
package ru.fensazo.android.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.MyShelfFragment;

import unnamed.IssueCheckedChangeListener;

public class IssueViewHolder extends RecyclerView.ViewHolder {

    /**
     * The cast requires the item view's context to be a FragmentActivity; the refresh runs only
     * when the fragment in fragments_layout is a MyShelfFragment.
     */
    EmptyCallback<Integer> favoriteCallback = new EmptyCallback<Integer>() {
        @Override
        public void onResponse(Call call, Response response) {
            super.onResponse(call, response);
            Fragment fragment = ((FragmentActivity) itemView.getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
            if (fragment instanceof MyShelfFragment) {
                ((MyShelfFragment) fragment).update(false);
            }
        }
    };

    @BindView(R.id.read_later_layout)
    View readLaterLayout;

    @BindView(R.id.dim_picture_layout)
    View dimLayout;

    @BindView(R.id.magazin_name_text_view)
    TextView magazineName;

    @BindView(R.id.favourite_check_box)
    CheckBox favorite;

    @BindView(R.id.date_and_number_text_view)
    TextView dateText;

    @BindView(R.id.coming_soon_layout)
    View comingSoonLayout;

    @BindView(R.id.have_articles_icon)
    ImageView articles;

    @BindView(R.id.free_image_view)
    View freeImageView;

    @BindView(R.id.menu_button)
    public PreventScrollImageView menuButton;

    @BindView(R.id.issue_download_progress)
    CustomProgressBar progressBar;

    @BindView(R.id.issue_cover_view)
    public ImageProgressView issueCoverView;

    private final IssuesListLayout.IssuesAdapter adapter;

    public IssueViewHolder(IssuesListLayout.IssuesAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Must run before any other method, since every bound field is null until then.
        ButterKnife.bind(this, itemView);
    }

    public void bind(IssueObject issue, MagazineObject magazineObject, boolean isGridView) {
        // The grid layout uses the large cover image and the list uses the regular one.
        issueCoverView.setImageURI(isGridView ? issue.getLargeImageUrl() : issue.getImageUrl());
        // Set before the new listener is installed, so restoring the state does not reach the new
        // listener.
        favorite.setChecked(issue.in_favorite == 1);
        favorite.setOnCheckedChangeListener(IssueCheckedChangeListener.create(this, issue));
        articles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
        magazineName.setText(magazineObject.name);
        dateText.setText(issue.getShortNumAndDate(magazineObject));
        int visibility = View.VISIBLE;
        // With model 2 the badge shows only for a free issue when the token status is 0. With any
        // other model, && binds tighter than ||, so the badge hides for a non-free issue or for a
        // signed-in user with an active subscription. For example, a guest viewing a free issue
        // sees it.
        int modelId = FensazoProfileObject.getDistributionModel();
        if (modelId != 2) {
            if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive() || issue.free != 1) {
                visibility = View.GONE;
            }
        } else if (issue.free != 1 || FensazoTokenObject.getStatus() != 0) {
            visibility = View.GONE;
        }
        freeImageView.setVisibility(visibility);
        // Each bind resets the bar; only setProgress shows it again.
        progressBar.setVisibility(View.GONE);
    }

    private void updateFavorite(IssueObject issue, CompoundButton buttonView, boolean isChecked) {
        // Guests get the login dialog instead, and the checkbox returns to its previous state.
        if (FensazoProfileObject.skipAuth) {
            // The listener is detached while the box is reverted so that undoing the change does
            // not call this method again, and it is then reattached.
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(IssueCheckedChangeListener.create(this, issue));
            MainActivity.openLoginDialog(itemView.getContext());
        } else {
            if (isChecked) {
                FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken())
                        .enqueue(favoriteCallback);
            } else {
                FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken())
                        .enqueue(favoriteCallback);
                // The adapter is told at once, without waiting for the API response.
                adapter.onUnfavored(this);
            }
        }
    }

    public void setProgress(Integer progress) {
        // A null value hides only the bar; the dim layer keeps whatever visibility it had.
        if (progress == null) {
            progressBar.setVisibility(View.GONE);
        } else {
            dimLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // -1 means the progress is unknown
            if (progress == -1) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Clears only the checkbox listener; the binder's Unbinder is not involved.
     */
    public void unbind() {
        favorite.setOnCheckedChangeListener(null);
    }

    @OnLongClick({R.id.issue_card_view, R.id.issue_cover_view})
    boolean longClick() {
        return adapter.onLongItemClick(this);
    }

    @OnClick({R.id.issue_card_view, R.id.issue_cover_view})
    void click() {
        adapter.onItemClick(this);
    }

    @OnClick(R.id.menu_button)
    void menuClick() {
        // The menu button uses the adapter's long-click handler, and its boolean result is
        // discarded.
        adapter.onLongItemClick(this);
    }

    /**
     * A static entry point to the private updateFavorite for code outside this class.
     */
    public static void updateFavoriteOf(IssueViewHolder holder, IssueObject issue, CompoundButton buttonView, boolean isChecked) {
        holder.updateFavorite(issue, buttonView, isChecked);
    }

}
