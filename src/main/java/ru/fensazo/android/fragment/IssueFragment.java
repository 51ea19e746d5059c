/*
 * Shows one magazine issue: a paged strip of cover and preview images with page dots, a
 * description that can be expanded, and a read button. The button's label and action depend on
 * purchase, distribution model, login and subscription state, and a menu offers favourites, table
 * of contents, download or delete, and sharing. The issue and magazine arrive as JSON in the
 * arguments (setIssue) and are bound at once. They are then replaced by the server copy that
 * loadServerIssue fetches, after which bindIssueData, refreshButtons and updateDownloadState run
 * in that order. Entry and exit are animated either by growing the MainActivity's shared cover
 * image into place (withAnimation) or by a circular reveal centred on revealX/revealY. The static
 * helpers for buying, opening the reader, gating and queueing downloads and showing no-connection
 * dialogs take the calling fragment or context as a parameter, and the fragment-based
 * no-connection dialog is kept in one static field.
 */
package ru.fensazo.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.CustomTypefaceSpan;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SubscribeButtonLayout;

/**
 * Besides the screen itself, implements pull-to-refresh (onRefresh), a touch listener (onTouch)
 * and back-press handling (onBackPressed).
 */
public final class IssueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, BackPressHandler {

    /**
     * Parsed from the "magazine" argument in onViewCreated; supplies the toolbar title, the
     * categories, the description fallback and the id for the other-issues list.
     */
    private MagazineObject magazine;
    /**
     * Image put on the shared cover view when the exit animation starts.
     */
    Bitmap coverBitmap;
    public static final String REFRESH = "Issue_REFRESH";

    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.description_text_view)
    CustomTextView descTextView;
    @BindView(R.id.button_read)
    Button readButton;
    @BindView(R.id.circles)
    LinearLayout circlesLayout;

    @BindView(R.id.recommended_issues_layout)
    IssuesListLayout recommendedLayout;
    @BindView(R.id.other_issues_layout)
    IssuesListLayout otherLayout;

    @BindView(R.id.progress_view)
    CustomProgressBar progress;
    @BindView(R.id.main_content_layout)
    ScrollView mainContentLayout;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @BindView(R.id.category_name)
    CustomTextView categoryName;
    @BindView(R.id.date_and_number_text_view)
    CustomTextView dateNumText;
    @BindView(R.id.cat_icon)
    ImageView categoryIcon;
    @BindView(R.id.art_icon)
    ImageView artIcon;
    @BindView(R.id.art_text)
    CustomTextView artText;
    @BindView(R.id.issue_download_progress)
    ViewGroup issueDownloadProgress;

  @BindView(R.id.have_articles_icon)
  AppCompatImageView haveArticles;

    protected BroadcastReceiver notificationReceiver;

    /**
     * Number of pages in the preview pager. The PreviewAdapter constructor writes it and
     * buildCircles and highlightPage read it, so an adapter must be built before the dots are.
     */
    private int pageCount = 0;
    /**
     * Created once in the constructor and set on every preview page; opens the full-screen
     * previews at the tapped page.
     */
    private View.OnClickListener previewClickListener;

    /**
     * Starts as the copy parsed from the "issue" argument and is replaced by the server copy in
     * loadServerIssue; most methods dereference it without a null check.
     */
    IssueObject issue;

    /**
     * Favourite state shown in the menu title; set by setIssue and on a restore, and flipped
     * optimistically by flipFavorite.
     */
    private boolean favorite;

    

    /**
     * False until the first bindIssueData finishes. While it is false, each bind builds a new
     * pager adapter, and bindIssueData also loads the recommended and other-issue lists.
     */
    private boolean previewsInitialized;
    /**
     * Download menu item kept from onCreateOptionsMenu so that download state changes can retitle
     * it; null until the menu is created.
     */
    private MenuItem downloadMenuItem;
    /**
     * Non-null only while a progress receiver is registered, from updateDownloadState finding the
     * issue queued until onFinish or onPause.
     */
    private IssueProgressReceiver progressReceiver;
    /**
     * Copied from the "withAnimation" argument in onCreateView and fixed for the life of the view;
     * selects the cover-morph or circular-reveal path on both entry and exit.
     */
    private boolean withAnimation;
    /**
     * Set by the first back press and never cleared.
     */
    private boolean exiting;
    View rootView;
    ImageView removablePreview;
    /**
     * The shared cover's layout params captured on animated entry. Its right and bottom margins
     * stay fixed while the left and top margins move, on entry and on exit.
     */
    FrameLayout.LayoutParams coverLayoutParams;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_issue;
    }

    /**
     * Writes into the existing arguments Bundle, so the arguments must already exist before this
     * is called.
     */
    public void setArticleId(int articleId) {
        Bundle args = getArguments();
        args.putInt("article_id", articleId);
        setArguments(args);
    }

    /**
     * The tapped page's tag is its pager position (set in instantiateItem) and becomes the start
     * index. The URL array is built from the previews alone, falling back to the cover when there
     * are none, so for any position above 0 it shows the same image as the pager.
     */
    private void openPreviewFragment(View v) {
        PreviewsFragment fragment = new PreviewsFragment();

        String urls[];

        if (issue.previews != null && !issue.previews.isEmpty()) {
            urls = new String[issue.previews.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = ImageObject.getProperImage(issue.previews.get(i));
            }
        } else {
            urls = new String[1];
            urls[0] = ImageObject.getProperImage(issue.cover);
        }
        fragment.setArgs((Integer)v.getTag(), magazine.name, urls);

        AndroidUtils.addFragmentWithAnimation(getActivity(), fragment, R.anim.popup_show, R.anim.popup_hide);
    }

    /**
     * Builds the objects the rest of the fragment assumes are non-null: the preview click
     * listener, the load handler bound to the analytics strategy's loadIssue, the animator set,
     * and the three two-element coordinate arrays used by the cover animation.
     */
    public IssueFragment() {
        previewClickListener = view -> openPreviewFragment(view);
        loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::loadIssue);
        animatorSet = new AnimatorSet();
        startPosition = new int[2];
        endPosition = new int[2];
        size = new int[2];
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Latched here from the arguments, so setWithAnimation affects only a view created afterwards.
    withAnimation = getArguments().getBoolean("withAnimation", false);
    // Without the cover animation the whole view is revealed as a growing circle; older platforms
    // skip the reveal because ViewAnimationUtils.createCircularReveal exists only from Lollipop.
    if (!withAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
          // Removes itself first, so the reveal runs only on the first layout, when the view has a
          // size, and not on every later relayout.
          v.removeOnLayoutChangeListener(this);

          final int cx = getArguments().getInt("revealX",
                  AndroidUtils.getScreenSize().x / 2);
          final int cy = getArguments().getInt("revealY",
                  AndroidUtils.getScreenSize().y / 2);

          // The end radius is the larger distance from the centre to the right or bottom edge,
          // plus half the longer screen side. On a 1080 x 1920 screen with the default centre
          // (540, 960), finalRadius = 960 and bubbleRadius = max(540, 960) + 960 = 1920.
          final int finalRadius = Math.max(AndroidUtils.getScreenSize().x, AndroidUtils.getScreenSize().y) / 2;
          int bubbleRadius = Math.max((AndroidUtils.getScreenSize().x - cx), (AndroidUtils.getScreenSize().y - cy)) + finalRadius;
          Animator anim =
                  ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, bubbleRadius);
          anim.setDuration(500);
          anim.start();
        }
      });
    }
    rootView = v;
    removablePreview = v.findViewById(R.id.removable_preview);
    return v;
  }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_issuescreen);

        // Installs the fragment's own toolbar as the activity's action bar; the up arrow then
        // arrives as android.R.id.home in onOptionsItemSelected.
        getBaseActivity().setSupportActionBar(toolbar);

        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Drawable ic_back = getResources().getDrawable(R.drawable.ic_back);

        Drawable drawable = toolbar.getOverflowIcon();
        // The overflow and back icons get the same tint, applied with SRC_ATOP so that only the
        // icon's opaque pixels take the colour.
        drawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setOverflowIcon(drawable);

        ic_back.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(ic_back);

        // This branch binds from the arguments first; the server copy is fetched when the enter
        // animation ends (IssueFragment$2).
        if (withAnimation) {
          // Content starts invisible and fades in as the cover grows; the articles marker stays
          // hidden on this path.
          view.setAlpha(0);
          pager.setAlpha(0);
          haveArticles.setVisibility(View.GONE);
          previewsInitialized = false;
          // The arguments hold the JSON written by setIssue, and Gson parses a fresh copy each
          // time the view is created.
          issue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);
          magazine = new Gson().fromJson(getArguments().getString("magazine"), MagazineObject.class);
          artIcon.setVisibility(issue.has_articles == 1? View.VISIBLE: View.GONE);
          artText.setVisibility(issue.has_articles == 1? View.VISIBLE: View.GONE);

          // The cover being animated belongs to the activity, not to this fragment, so this path
          // needs a MainActivity host with a translation_image view.
          ImageView cover = ((MainActivity)getContext()).findViewById(R.id.translation_image);
          // startPosition and endPosition are kept relative to the cover's parent because they are
          // applied as layout margins in that parent; the parent's window offset is subtracted
          // from both below.
          cover.getLocationInWindow(startPosition);
          int[] appScreenPosition = new int[2];
          ((View)cover.getParent()).getLocationInWindow(appScreenPosition);

          coverLayoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();

          size[0] = coverLayoutParams.width;
          size[1] = coverLayoutParams.height;

          // End point: tablets pin the cover 16 dp from the left and 16 dp under the status and
          // action bars. Phones put it 52 dp under the bars and centre it horizontally for a 200
          // dp wide cover. With a 1080 px screen, the parent at x = 0 and dpToPxExt(200) giving
          // 600 px, x = (1080 - 0 - 600) / 2 = 240 px.
          if (AndroidUtils.isTablet()) {
            endPosition[0] = AndroidUtils.dpToPxExt(16);
            endPosition[1] = AndroidUtils.getActionBarHeight() + AndroidUtils.dpToPxExt(16) + AndroidUtils.getStatusBarHeight() - appScreenPosition[1];
          } else {
            endPosition[1] = AndroidUtils.getActionBarHeight() + AndroidUtils.dpToPxExt(52) + AndroidUtils.getStatusBarHeight() - appScreenPosition[1];
            endPosition[0] = (AndroidUtils.getScreenSize().x - appScreenPosition[0] - AndroidUtils.dpToPxExt(200)) / 2;
          }

          startPosition[1] -= appScreenPosition[1];
          startPosition[0] -= appScreenPosition[0];

          // One value t running from 0 to 1 drives everything: the root view's alpha, the cover's
          // size from its starting size toward the issue_fragment_cover dimensions, and its left
          // and top margins from startPosition to endPosition. With size[0] = 300, a 600 px cover
          // width and t = 0.5, width = 300 + (int)(0.5 * 300) = 450.
          ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1);
          alphaAnimator.addUpdateListener(valueAnimator -> {
            view.setAlpha((float) valueAnimator.getAnimatedValue());
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
            layoutParams.width = size[0] + (int) (((float) valueAnimator.getAnimatedValue()) *
                    (getResources().getDimensionPixelSize(R.dimen.issue_fragment_cover_width) - size[0]));
            layoutParams.height = size[1] + (int) (((float) valueAnimator.getAnimatedValue()) *
                    (getResources().getDimensionPixelSize(R.dimen.issue_fragment_cover_height) - size[1]));
            layoutParams.setMargins(startPosition[0] + (int) (((float) valueAnimator.getAnimatedValue()) *
                    (endPosition[0] - startPosition[0])),
                    startPosition[1] + (int) (((float) valueAnimator.getAnimatedValue()) * (endPosition[1] - startPosition[1])),
                    coverLayoutParams.rightMargin,
                    coverLayoutParams.bottomMargin);
            cover.setLayoutParams(layoutParams);
          });

          // A duration set on an AnimatorSet overrides its children's durations, so the fade and
          // the growth last 500 ms.
          animatorSet.setDuration(500);
          // Header, pager and description are bound from the argument copy before the animation
          // starts, so the content is in place as it fades in.
          bindHeader();
          animatorSet.addListener(new IssueFragment$2(this, cover));
          refreshButtons();

            animatorSet.playTogether(alphaAnimator);

          animatorSet.start();
        } else {
          // Non-animated entry: bind from the arguments, show the pager at once, and fetch the
          // server copy immediately.
          previewsInitialized = false;
          issue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);
          magazine = new Gson().fromJson(getArguments().getString("magazine"), MagazineObject.class);

          artIcon.setVisibility(issue.has_articles == 1? View.VISIBLE: View.GONE);
          artText.setVisibility(issue.has_articles == 1? View.VISIBLE: View.GONE);

          bindHeader();

          // Both outcomes of this ternary are GONE, so the marker is hidden on this path as well.
          haveArticles.setVisibility(issue.has_articles != 1? View.GONE: View.GONE);

          pager.setVisibility(View.VISIBLE);
          removablePreview.setVisibility(View.GONE);
          pager.setAlpha(1);

          if (issue == null) {
            Toast.makeText(getContext(), "issue is null", Toast.LENGTH_SHORT).show();
            return;
          }
          loadServerIssue();
        }

        if (savedInstanceState != null) {
            favorite = (issue.in_favorite == 1);
        }
        TextView title = toolbar.findViewById(android.R.id.title);
        title.setText(magazine.name);

        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Entry set created in the constructor; onBackPressed replaces it with a new set for the exit.
     */
    AnimatorSet animatorSet;
    /**
     * The cover's list position relative to its parent, measured on animated entry; the exit
     * animation ends here.
     */
    public int[] startPosition;
    /**
     * The cover's resting position on this screen, relative to the same parent; onBackPressed
     * recomputes it from the pager's on-screen position.
     */
    public int[] endPosition;
    /**
     * The cover's width and height on entry, taken from its layout params; the exit shrinks it
     * back to this size.
     */
    public int[] size;

    /**
     * Sets the read button's label and enabled state, while onReadClick decides what a tap does.
     * Enabled is reset first because the coming-soon case is the only one that disables it, so a
     * later call after the issue gains an amount re-enables it. Cases: bought gives read with the
     * pink style; free with no login, model 2 or no active subscription gives read_free; model 2
     * with an amount gives read_and_buy formatted with it; model 2 without an amount gives
     * coming_soon, disabled; everything else gives read.
     */
    public void refreshButtons() {
        readButton.setEnabled(true);

        if (issue.isBought()) {
            // Уже куплено, меняем дизайн
            readButton.setText(getResources().getString(R.string.read));
            readButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_pink_button));
            readButton.setTextColor(getResources().getColor(R.color.already_read));
        } else {
            // Бесплатный выпуск без действующей подписки?
            if (FensazoProfileObject.skipAuth || FensazoProfileObject.getDistributionModel() == 2 || !SubscriptionInfoResponse.isSubscriptionActive()) {
                if (issue.free == 1) {
                    readButton.setText(R.string.read_free);
                    return;
                }
            }

            // По умолчанию стоим в режим Купить если серверная модель и Просмотр/Читать во всех остальных случаях
            if (FensazoProfileObject.getDistributionModel() == 2) {
                if (issue.amount != null) {
                    readButton.setText(getResources().getString(R.string.read_and_buy, issue.amount));
                } else {
                    // Нельзя купить, ждем дальше
                    readButton.setText(getResources().getString(R.string.coming_soon));
                    readButton.setEnabled(false);
                }
                return;
            }
            readButton.setText(getResources().getString(R.string.read));
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh re-fetches the server copy, and the spinner stops in the callback's
        // releaseUi.
        loadServerIssue();
    }

    /**
     * Non-null while the fragment-based no-connection dialog is open; the dialog's own dismiss and
     * cancel listeners set it back to null.
     */
    public static AlertDialog noConnectionDialog = null;

    /**
     * Casts the host to BaseMainActivity and locks its drawer closed while this screen is resumed.
     * Button and download state are recomputed on every resume. This is also where a progress
     * receiver dropped in onPause is registered again if the issue is still queued.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseMainActivity)getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        refreshButtons();

        // актуализируем состояние кнопки Удалить/Скачать
        updateDownloadState();
    }

    /**
     * Has three outcomes. If the issue is not fully saved and is queued, progress is shown and one
     * receiver is registered; the null check stops a second registration when this runs again, for
     * example from onResume and then from a server load. If it is not saved and not queued,
     * progress is hidden. Otherwise the menu says remove-stored. That last branch is also the one
     * taken under distribution model 2 when the issue has no amount.
     */
    final void updateDownloadState() {
      if (issue == null) {
        return;
      }

      // Проверяем сохранено ли полностью
        if (!DownloadManager.isIssueSaved(issue.id, true) &&
                (FensazoProfileObject.getDistributionModel() != 2 || issue.amount != null)){
            // Нет, проверяем идет ли сейчас загрузка
            if (DownloadManager.isIssueEnqueued(issue.id)) {
                updateDownloadUi(true);
                // загрузка в очереди, установим приемник для получения сообщения о ходе загрузки
                if (progressReceiver == null) {
                    // Receiver for this issue id. onProgress moves the bar; onFinish hides it,
                    // retitles the menu from queue and save state, unregisters itself and clears
                    // the field so that a later updateDownloadState can register a fresh one.
                    progressReceiver = new IssueProgressReceiver(issue.id) {
                        @Override
                        protected void onFinish() {
                            updateDownloadUi(false);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                            progressReceiver = null;
                        }

                        @Override
                        protected void onProgress(int progress) {
                            showDownloadProgress(progress);
                        }
                    };
                    progressReceiver.register(getActivity());
                }
            } else {
                // Нет и ничего не загружается
                updateDownloadUi(false);
            }
        } else {
            // Есть
            if (downloadMenuItem != null) {
                downloadMenuItem.setTitle(R.string.issues_remove_stored);
                applyFontToMenuItem(downloadMenuItem, typeface);
                updateDownloadUi(false);
            }
        }
    }

    /**
     * The menu title comes from the download manager's state. Queued and not yet saved gives
     * cancel; saved and not queued gives remove stored; neither, or both, gives download. setTitle
     * with a resource drops the styled title, so the font span is reapplied after each change.
     */
    private void updateDownloadUi(boolean progressVisible) {
        if (progressVisible) {
            issueDownloadProgress.setVisibility(View.VISIBLE);
        } else {
            issueDownloadProgress.setVisibility(View.GONE);
        }
        // Корректируем заголовок пункта меню
        if (downloadMenuItem != null) {
            if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                downloadMenuItem.setTitle(R.string.issues_cancel_download);
            }
            else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                downloadMenuItem.setTitle(R.string.issues_remove_stored);
            }
            else {
                downloadMenuItem.setTitle(R.string.issues_download);
            }
            applyFontToMenuItem(downloadMenuItem, typeface);
        }
    }

    /**
     * Expects the first child of issueDownloadProgress to be a CustomProgressBar, and switches the
     * bar from indeterminate to the reported value on the first progress message.
     */
    private void showDownloadProgress(int progress) {
        issueDownloadProgress.setVisibility(View.VISIBLE);

        if (downloadMenuItem != null) {
            downloadMenuItem.setTitle(R.string.cancel_download);
            applyFontToMenuItem(downloadMenuItem, typeface);
        }

        // При закачке покажем полосу прогресса
        CustomProgressBar progressView = (CustomProgressBar) issueDownloadProgress.getChildAt(0);
        progressView.setIndeterminate(false);
        progressView.setProgress(progress);
    }

    @Override
    public void onPause() {
        // Unregistering here, before super, keeps progress callbacks off the views while the
        // fragment is paused; onResume registers again through updateDownloadState.
        if (progressReceiver != null) {
            progressReceiver.unregister(getActivity());
            progressReceiver = null;
        }
        super.onPause();
    }

    /**
     * Created in the constructor; marks the start and the end of the issue load for the analytics
     * strategy.
     */
    private final LoadHandler loadHandler;

    /**
     * Fetches the issue by the current issue's id with the current token. On success the server
     * copy replaces issue, the screen is rebound, the loading spinner gives way to the content,
     * and the buttons and download state are recomputed. On error only the spinner is hidden and
     * the base callback handles the rest; the load handler hears that loading finished only on
     * success.
     */
    final void loadServerIssue() {
        loadHandler.loadingStarted();
        enqueue(FensazoApi.getApi().issue(issue.id, FensazoTokenObject.getCurToken(), 0, 0), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object data) {
                IssueObject issue = (IssueObject) data;
                handleIssue(issue);
            }

            public void handleIssue(IssueObject issue) {
                IssueFragment.this.issue = issue;

                // The rebind comes first because refreshButtons and updateDownloadState read
                // the new issue.
                bindIssueData();
                progress.setVisibility(View.GONE);
                mainContentLayout.setVisibility(View.VISIBLE);
                loadHandler.loadingFinished();
                refreshButtons();
                updateDownloadState();
            }

            @Override
            public void onError(int code, String error) {
                progress.setVisibility(View.GONE);
                super.onError(code, error);
            }

            @Override
            public void releaseUi() {
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * The exit reverses whichever entry was used. With the cover animation, the activity's shared
     * cover is placed over the pager at full size and shrunk back to startPosition and size while
     * the fragment fades. Otherwise the view shrinks in a circle. The back stack is popped when
     * the exit finishes.
     */
    @Override
    public boolean onBackPressed() {
      // A press during the exit animation schedules no second pop.
      if (exiting) return true;
      exiting = true;
      haveArticles.setVisibility(View.GONE);
      ValueAnimator alphaValueAnimator = ValueAnimator.ofFloat(1, 0);

      if (withAnimation) {
        // The shared cover is laid exactly over the pager, with endPosition remeasured from the
        // pager's screen position relative to the cover's parent. It starts transparent and shows
        // coverBitmap.
        ImageView cover = ((MainActivity)getContext()).findViewById(R.id.translation_image);
        cover.setImageBitmap(coverBitmap);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();

        int[] screenPosition = new int[2];
        int[] appScreenPosition = new int[2];

        ((View)cover.getParent()).getLocationOnScreen(appScreenPosition);

        pager.getLocationOnScreen(screenPosition);
        endPosition[0] = screenPosition[0] - appScreenPosition[0];
        endPosition[1] = screenPosition[1] - appScreenPosition[1];

        layoutParams.setMargins(endPosition[0], endPosition[1], layoutParams.rightMargin, layoutParams.bottomMargin);
        cover.setLayoutParams(layoutParams);
        cover.setAlpha(0);
        cover.setVisibility(View.VISIBLE);

        alphaValueAnimator.setDuration(500);
        // If the pager is on the cover page, the cover appears within 1 ms and the shrink starts
        // at once. On any other page the cover first fades in over 500 ms, and the shrink waits
        // those 500 ms before it runs.
        alphaValueAnimator.setStartDelay(pager.getCurrentItem() == 0 ? 1 : 500);

        // Fades the shared cover in, then hides the pager, so that only the cover is seen
        // shrinking.
        ValueAnimator coverHeader = ValueAnimator.ofFloat(0, 1);
        coverHeader.setDuration(pager.getCurrentItem() == 0? 1: 500);
        coverHeader.addUpdateListener(valueAnimator -> setCoverAlpha(cover, valueAnimator));
        coverHeader.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            pager.setVisibility(View.INVISIBLE);
          }
        });

        // Driven from 1 to 0, so animateCoverFrame runs the entry interpolation backwards: the
        // cover moves from endPosition to startPosition and shrinks to size while the fragment
        // fades out.
        alphaValueAnimator.addUpdateListener(valueAnimator -> animateCoverFrame(cover, valueAnimator));

        // A new set replaces the entry set. When it ends, the shared cover is hidden again and
        // this fragment is popped, unless it has already been detached.
        animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (!isDetached()) {
                  cover.setVisibility(View.GONE);
              if (getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
            }
          }
        });
        animatorSet.playTogether(coverHeader, alphaValueAnimator);

        animatorSet.start();
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final int cx = getArguments().getInt("revealX",
                    AndroidUtils.getScreenSize().x / 2);
            final int cy = getArguments().getInt("revealY",
                    AndroidUtils.getScreenSize().y / 2);

            // Same radius as the entry reveal, now shrinking to 0 around the same centre.
            final int finalRadius = Math.max(AndroidUtils.getScreenSize().x, AndroidUtils.getScreenSize().y) / 2;
            int bubbleRadius = Math.max((AndroidUtils.getScreenSize().x - cx), (AndroidUtils.getScreenSize().y - cy)) + finalRadius;
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(getView(), cx, cy, bubbleRadius, 0);
            anim.setDuration(500);
            anim.start();

            Handler handler = new Handler();
            // The pop is posted 450 ms after the start, 50 ms before the 500 ms shrink ends, so
            // the fragment is removed while the circle is still closing.
            handler.postDelayed(() -> goBack(), 500 - 50);
        } else {
          // Without the reveal the fragment is popped at once.
          if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
        }
      }
      // The back press is always consumed. This fragment pops itself once, when its exit animation
      // is done.
      return true;
    }

  /**
   * Driven 0 to 1 by the exit's coverHeader animator, fading the shared cover in over the pager.
   */
  private static void setCoverAlpha(ImageView cover, ValueAnimator valueAnimator) {
    cover.setAlpha((float) valueAnimator.getAnimatedValue());
  }

  /**
   * Uses the same formulas as the entry update listener in onViewCreated. It reads
   * coverLayoutParams, which is set only on animated entry, so it belongs to the withAnimation
   * exit. With t = 0.25, startPosition[0] = 40 and endPosition[0] = 240, the left margin is 40 +
   * (int)(0.25 * 200) = 90.
   */
  final void animateCoverFrame(ImageView cover, ValueAnimator valueAnimator) {
    if (!isDetached()) {
      rootView.setAlpha((float) valueAnimator.getAnimatedValue());
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
      layoutParams.width = size[0] + (int) (((float) valueAnimator.getAnimatedValue()) *
              (getResources().getDimensionPixelSize(R.dimen.issue_fragment_cover_width) - size[0]));
      layoutParams.height = size[1] + (int) (((float) valueAnimator.getAnimatedValue()) *
              (getResources().getDimensionPixelSize(R.dimen.issue_fragment_cover_height) - size[1]));
      layoutParams.setMargins(startPosition[0] + (int) (((float) valueAnimator.getAnimatedValue()) *
                      (endPosition[0] - startPosition[0])),
              startPosition[1] + (int) (((float) valueAnimator.getAnimatedValue()) * (endPosition[1] - startPosition[1])),
              coverLayoutParams.rightMargin,
              coverLayoutParams.bottomMargin);
      cover.setLayoutParams(layoutParams);
    }
  }

  /**
   * Pops only while the fragment still has an activity, since this delayed call can run after it
   * has been detached.
   */
  final void goBack() {
    if (getActivity() != null)
      getActivity().getSupportFragmentManager().popBackStack();

  }

  /**
   * Returns the value latched in onCreateView, not the current argument.
   */
  public boolean isWithAnimation() {
    return withAnimation;
  }

  /**
   * Writes only the argument, so the change applies when the view is next created; the arguments
   * Bundle must already exist.
   */
  public void setWithAnimation(boolean withAnimation) {
    getArguments().putBoolean("withAnimation", withAnimation);
  }
  
  /**
   * Centre of the circular reveal on entry and of the shrink on exit; both coordinates default to
   * the screen centre when unset.
   */
  public void setRevealCenter(int left, int top) {
    getArguments().putInt("revealX", left);
    getArguments().putInt("revealY", top);
  }

    /**
     * Binds the argument copy before the server load: date and number, category, pager,
     * description and dots. The category name and icon are filled in but left GONE in every
     * branch. Unlike bindIssueData it leaves previewsInitialized false, so the first server load
     * builds the pager again and loads the issue lists.
     */
    private void bindHeader() {
        dateNumText.setText(issue.getShortNumAndDate(magazine));
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categories.get(0));
            if (category != null) {
                categoryName.setText(category.name);
                categoryName.setVisibility(View.GONE);
                categoryIcon.setImageResource(category.getResourceByTag(true));
                categoryIcon.setColorFilter(0x80000000);
                categoryIcon.setVisibility(View.GONE);
            } else {
                categoryName.setVisibility(View.GONE);
                categoryIcon.setVisibility(View.GONE);
            }
        } else {
            categoryName.setVisibility(View.GONE);
            categoryIcon.setVisibility(View.GONE);
        }

        if (!previewsInitialized) {
            pager.setAdapter(new PreviewAdapter());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    highlightPage(position);
                }

                // Pull-to-refresh is turned off while the pager is being dragged or is settling,
                // so a horizontal swipe does not start a refresh; it comes back once the pager is
                // idle.
                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        swipeRefresh.setEnabled(true);
                    } else
                        swipeRefresh.setEnabled(false);
                }
            });
        }

        // The adapter set above has already updated pageCount, which buildCircles reads.
        bindDescription();
        buildCircles();
    }

    /**
     * Rebinds from the server copy. The first call after onViewCreated sets a 10 dp page gap,
     * builds a new adapter from the server previews and loads the recommended and other-issue
     * lists. Later calls, for example from pull-to-refresh, keep the adapter and the lists and
     * refresh only the text and the dots.
     */
    private void bindIssueData() {
      haveArticles.setVisibility(issue.has_articles != 1 ? View.GONE : View.GONE);
        dateNumText.setText(issue.getShortNumAndDate(magazine));
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categories.get(0));
            if (category != null) {
                categoryName.setText(category.name);
                categoryName.setVisibility(View.GONE);
                categoryIcon.setImageResource(category.getResourceByTag(true));
                categoryIcon.setColorFilter(0x80000000);
                categoryIcon.setVisibility(View.GONE);
            } else {
                categoryName.setVisibility(View.GONE);
                categoryIcon.setVisibility(View.GONE);
            }
        } else {
            categoryName.setVisibility(View.GONE);
            categoryIcon.setVisibility(View.GONE);
        }

        if (!previewsInitialized) {
            pager.setPageMargin(AndroidUtils.dpToPx(10));
            pager.setAdapter(new PreviewAdapter());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    highlightPage(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        buildCircles();
        bindDescription();
        
        // Both lists are cleared and reloaded for this issue's id, the other-issues list also by
        // the magazine id, only on the first server bind.
        if (!previewsInitialized) {
            if (recommendedLayout != null) {
                recommendedLayout.clear();
                recommendedLayout.loadRecommendedIssues(null, issue.id);
            }
            if (otherLayout != null) {
                otherLayout.clear();
                otherLayout.loadOtherIssuesForMagazine(magazine.id, issue.id);
            }
        }

        previewsInitialized = true;
    }

    /**
     * Picks the issue's text, or the magazine's when the issue has none, in the device language. A
     * text over 200 characters is cut to 200 and followed by the "more" string as a clickable
     * span: for a 350-character text the view shows characters 0 to 199 plus "more", and tapping
     * it shows all 350. An empty result hides the view.
     */
    private void bindDescription() {
        String description = "";
        if (issue.description != null && !issue.description.isEmpty()) {
            description = issue.getLanguageDescription(Locale.getDefault().getLanguage());
        } else if (magazine.description != null && !magazine.description.isEmpty()) {
            description = magazine.getLanguageDescription(Locale.getDefault().getLanguage());
        }

        if (description.length() > 200) {
            // LinkMovementMethod is what routes taps to the ClickableSpan.
            descTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String more = getString(R.string.more);
            SpannableString spannableString = new SpannableString(description.substring(0, 200) + more);
            ClickableSpan clickableSpan = new GreenClickableSpan(description);
            // The span covers only the appended "more" text, from length - more.length() to the
            // end.
            spannableString.setSpan(clickableSpan, spannableString.length() - more.length(), spannableString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            descTextView.setText(spannableString);
            descTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (!description.isEmpty()) {
            descTextView.setText(description);
        } else
            descTextView.setVisibility(View.GONE);
    }

    /**
     * Fills the dot at index and empties the rest; an index at or above pageCount leaves the dots
     * untouched. It assumes circlesLayout holds pageCount ImageViews, as buildCircles leaves it.
     * For pageCount 3 and index 1 the dots read empty, solid, empty.
     */
    private void highlightPage(int index) {
        if (index < pageCount) {
            for (int ii = 0; ii < pageCount; ii++) {
                ImageView child = (ImageView) circlesLayout.getChildAt(ii);
                if (ii == index) {
                    child.setImageResource(R.drawable.circle_black_solid);
                } else {
                    child.setImageResource(R.drawable.circle_black_empty);
                }
            }
        }
    }

    /**
     * Rebuilds the dots from scratch so that their count follows the latest adapter, then
     * re-highlights the pager's current page.
     */
    private void buildCircles() {
        // Делаем кружки по количеству превьюшек
        final float scale = getResources().getDisplayMetrics().density;
        // 2 dp on each side, rounded to pixels: at density 3, (int)(6 + 0.5) = 6 px; at density
        // 1.5, (int)(3 + 0.5) = 3 px.
        int padding = (int)(2.0f * scale + 0.5f);

        circlesLayout.removeAllViews();
        for (int ii = 0; ii < pageCount; ii++) {
            ImageView circle = new ImageView(getActivity());
            circle.setImageResource(R.drawable.circle_black_empty);
            circle.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);

            circlesLayout.addView(circle);
        }
        if (pager != null) {
            highlightPage(pager.getCurrentItem());
        } else {
            highlightPage(0);
        }
    }

    /**
     * Stored as JSON in the arguments so onViewCreated can read them back. favorite is set here and
     * again from the issue when onViewCreated restores a saved state.
     */
    public void setIssue(IssueObject issue, MagazineObject magazine) {
        setArgument("issue", new Gson().toJson(issue));
        setArgument("magazine", new Gson().toJson(magazine));

        favorite = (issue.in_favorite == 1);
    }

    /**
     * Buys the issue on behalf of owner, showing its progress while the request runs. On success,
     * subscription listeners are notified. With a callback (the download path) the subscription is
     * refreshed with that callback, an IssueFragment owner's button is relabelled and a toast
     * confirms. Without one (the read path) the reader opens 2 s later. Transport failures also
     * reach the callback's onError.
     */
    public static void buyIssue(final BaseFragment owner, IssueObject issue, DownloadManager.Callback callback) {

        owner.showProgress();
        FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken()).enqueue(new FragmentResponseCallback(owner) {
            @Override
            public void onSuccess(Object data) {
                SubscriptionInfoResponse.notifyChanges(owner.getActivity(), null);
                if (callback != null) {
                    SubscriptionInfoResponse.refresh(callback);
                    if (owner instanceof IssueFragment) {
                        ((IssueFragment)owner).refreshButtons();
                    }
                    Toast.makeText(owner.getContext(),
                            owner.getString(R.string.issue_bought),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Все ок, чуть-чуть подождем и запустим чтение
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                        owner.hideProgress();
                        // Uses the magazine carried inside the issue object, not a separately
                        // passed one.
                        openReader(owner, issue, issue.magazine);
                    }, 2000);
                }
            }

            @Override
            public void onError(int code, String detail) {
                super.onError(code, detail);
            }

          @Override
          public void onError(Throwable t) {
            super.onError(t);
            if (callback != null) callback.onError(t);
          }
        });
    }

    /**
     * Passes both objects to ReaderActivity as JSON extras under the same keys the arguments use.
     */
    public static void openReader(BaseFragment owner, IssueObject issue, MagazineObject magazine) {
        Intent intent = new Intent(owner.getContext(), ReaderActivity.class);
        intent.putExtra("issue", new Gson().toJson(issue));
        intent.putExtra("magazine", new Gson().toJson(magazine));
        owner.startActivity(intent);
    }

    @Override
    public void internetRefresh() {
        // Reloads the issue the same way pull-to-refresh does.
        loadServerIssue();
    }

    /**
     * Acts only under distribution model 1; under any other model a tap does nothing here. A free
     * issue opens when online, or offline when the user is logged in and the issue is fully saved.
     * A paid issue asks an anonymous user to log in. Otherwise it needs an active subscription,
     * checked after a refresh when online, or from the state already held plus a full local copy
     * when offline.
     */
    @OnClick(R.id.button_read)
    void onReadClick() {
        if (FensazoProfileObject.getDistributionModel() == 1) {

            if (issue.isFree()) {
                if (Connectivity.isConnected() || (!FensazoProfileObject.skipAuth && DownloadManager.isIssueSaved(issue.id, true))) {
                    openReader(this, issue, magazine);
                } else {
                    openNoConnectionDialog(this);
                }
            } else {
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(getActivity());
                } else {
                    if (Connectivity.isConnected()) {
                        // Subscription state is refreshed before deciding; a failed refresh shows
                        // the no-connection dialog.
                        SubscriptionInfoResponse.refresh(new DownloadManager.Callback() {
                            @Override
                            public void onSuccess(Object o) {
                                if (SubscriptionInfoResponse.isSubscriptionActive()) {
                                    openReader(IssueFragment.this, issue, magazine);
                                } else {
                                    SubscribeButtonLayout.openMagazineSubscribeDialog(getActivity());
                                }
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                if (getContext() != null) {
                                    openNoConnectionDialog(getContext());
                                }
                            }
                        });
                    } else {
                        // Нет соединения: читаем, если подписка активна и выпуск сохранен
                        if (SubscriptionInfoResponse.isSubscriptionActive() && DownloadManager.isIssueSaved(issue.id, true)) {
                            openReader(this, this.issue, this.magazine);
                            return;
                        }

                        openNoConnectionDialog(this);
                    }
                }
            }
        }
    }

  /**
   * Applies the same gate as onReadClick, except that a free issue also needs a connection and a
   * login. The callback always receives null, a failed subscription refresh goes to its onError, and
   * outside model 1 it is never called.
   */
  public static void checkDownloadIssue(Context context, IssueObject issue, DownloadManager.Callback callback) {
    if (FensazoProfileObject.getDistributionModel() == 1) {

      if (issue.isFree()) {
        if (Connectivity.isConnected()) {
          if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(context);
          } else {
            callback.onSuccess(null);
          }
        } else {
          openNoConnectionDialog(context);
        }
      } else {
        if (FensazoProfileObject.skipAuth) {
          MainActivity.openLoginDialog(context);
        } else {
          if (Connectivity.isConnected()) {
            SubscriptionInfoResponse.refresh(new DownloadManager.Callback() {
              @Override
              public void onSuccess(Object o) {
                if (SubscriptionInfoResponse.isSubscriptionActive()) {
                  callback.onSuccess(null);
                } else {
                  SubscribeButtonLayout.openMagazineSubscribeDialog(context);
                }
              }
              @Override
              public void onError(Throwable throwable) {
                callback.onError(throwable);
              }
            });
          } else {
            // Нет соединения: разрешаем, если подписка активна и выпуск сохранен
            if (SubscriptionInfoResponse.isSubscriptionActive() && DownloadManager.isIssueSaved(issue.id, true)) {
              callback.onSuccess(null);
              return;
            }

            openNoConnectionDialog(context);
          }
        }
      }
    }
  }

  /**
   * On Wi-Fi the full issue is queued at once. Otherwise a yes/no dialog asks first, and a yes
   * queues it through the overload with the extra true argument and refreshes an IssueFragment
   * owner. The refresh at the end runs as soon as this returns, before any answer, so on the
   * dialog path it still shows the old state.
   */
  public static void downloadIssue(final BaseFragment owner, IssueObject issue, MagazineObject magazine) {
    if (Connectivity.isConnectedWifi(owner.getActivity())){
      DownloadManager.enqueueFullIssueDownload(issue.id, issue.getTitle(magazine));
    } else {
      AlertDialog alertDialog = new AlertDialog.Builder(owner.getActivity())
              .setPositiveButton(owner.getString(R.string.yes), (dialog, which) -> {
                DownloadManager.enqueueFullIssueDownload(issue.id, true, issue.getTitle(magazine));
                if (owner instanceof IssueFragment) {
                    ((IssueFragment)owner).updateDownloadState();
                }
                dialog.cancel();
              })
              .setNegativeButton(owner.getString(R.string.no), (dialog, which) -> dialog.cancel())
              .setView(CustomAlertDialog.getCustomView(
                      R.color.half_gray,
                      R.drawable.ic_wifi_alert_icon,
                      -1,
                      R.string.issue_alert_no_wifi)
              )
              .create();
      alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      alertDialog.show();
    }

    if (owner instanceof IssueFragment) {
        ((IssueFragment)owner).updateDownloadState();
    }
  }

    /**
     * With no callback, a successful queueing shows the article toast instead of calling back.
     */
    public static void downloadArticle(final BaseFragment owner, final IssueObject issue, int btn_id, String extra) {
        downloadArticle(owner, issue, btn_id, extra, null);
    }

    /**
     * Users without login only get the login dialog. For everyone else, subscription state is
     * refreshed first. The toast and the dialogs that follow the refresh show only while the owner
     * is still attached.
     */
    public static void downloadArticle(final BaseFragment owner, final IssueObject issue, int btn_id, String extra, DownloadManager.Callback callback) {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(owner.getContext());
        }
        else {
            //проверяем статус подписки
            SubscriptionInfoResponse.refresh(new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object o) {

                    if (SubscriptionInfoResponse.isSubscriptionActive()) {
                        // Есть платная или пробная, скачиваем статью
                        DownloadManager.enqueueFullIssueOneArticleDownload(issue.id, btn_id, extra);

                        if (callback == null) {
                            if (owner.getContext() != null) {
                                Toast.makeText(owner.getContext(),
                                        owner.getString(R.string.article_download_toast),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            callback.onSuccess(null);
                        }
                    } else if (owner.getContext() != null) {
                        SubscribeButtonLayout.openMagazineSubscribeDialog(owner.getContext());
                    }
                }
              @Override
              public void onError(Throwable t) {
                if (owner.getContext() != null) {
                  openNoConnectionDialog(owner.getContext());
                }
              }
            });
        }
    }

    /**
     * Prefers the fragment-based dialog for the fragment in fragments_layout. Any exception on the
     * way falls back to a plain bottom dialog built on the context: for example a context that is
     * not a FragmentActivity, a fragment that is not a BaseFragment, or no fragment at all while
     * no dialog is open. That dialog is not held in noConnectionDialog, so each fallback call
     * shows its own.
     */
    public static void openNoConnectionDialog(Context context) {
      try {
        openNoConnectionDialog((BaseFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
        } catch (Exception e) {
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DialogSlideAnim)
              .setView(CustomAlertDialog.getCustomErrorView(
                  R.color.red_transparent,
                  R.drawable.ic_no_internet_alert_icon,
                  -1,
                  R.string.no_connection)
              );
          // Only logged-in users get the button, and it just dismisses the dialog.
          AlertDialog.Builder builder = !FensazoProfileObject.skipAuth?
              alertDialogBuilder.setPositiveButton(R.string.go_to_loaded, (dialog, which) -> dialog.dismiss()): alertDialogBuilder;
          AlertDialog alertDialog = builder.create();
          alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          alertDialog.show();
          // Window attributes are changed after show(): full width, content height, anchored to
          // the bottom on a dark background.
          Window window = alertDialog.getWindow();
          WindowManager.LayoutParams wlp = window.getAttributes();
          window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_dark_no_connection));
          wlp.gravity = Gravity.BOTTOM;
          wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
          wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
          window.setAttributes(wlp);
          TextView textView = alertDialog.findViewById(R.id.content);
          textView.setGravity(Gravity.CENTER);

          // The dialog dismisses itself after 10 s; dismissing earlier removes the pending
          // runnable so that it does not fire later.
          Handler handler = new Handler();
          Runnable runnable = () -> dismissDialog(alertDialog);
          alertDialog.setOnDismissListener(dialogInterface -> removeDismissCallback(handler, runnable, dialogInterface));
          handler.postDelayed(runnable, 10_000);
        }
    }

    private static void dismissDialog(AlertDialog dialog) {
        if (dialog.isShowing())
          dialog.dismiss();
    }

    private static void removeDismissCallback(Handler handler, Runnable runnable, DialogInterface dialogInterface) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Shows at most one such dialog: while noConnectionDialog is non-null a call does nothing, and
     * the dismiss and cancel listeners clear it. For logged-in users outside the login and preload
     * screens, the part of the message matching no_connection_shelf_part becomes a link, and the
     * text from there to the end is coloured.
     */
    public static void openNoConnectionDialog(BaseFragment fragment) {

      if (noConnectionDialog == null) {
        String message = fragment.getResources().getString(R.string.no_connection_shelf);
        String part = fragment.getResources().getString(R.string.no_connection_shelf_part);

        SpannableString spannableString = new SpannableString(message);

        // Opens the shelf on its first tab and closes this dialog.
        ClickableSpan clickableSpan = new ClickableSpan() {
          @Override
          public void onClick(View view) {
            MyShelfFragment myShelfFragment = new MyShelfFragment();
            myShelfFragment.setSelectedTab(0);
            AndroidUtils.openFragment(fragment.getBaseActivity(), myShelfFragment);
            if (noConnectionDialog != null) {
              noConnectionDialog.dismiss();
            }
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
          }
        };

      if (!FensazoProfileObject.skipAuth && !(fragment instanceof LoginFragment || fragment instanceof PreloadFragment))
        try {
          int start = message.indexOf(part);
          int end = part.length() + start;
          spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannableString.setSpan(new ForegroundColorSpan(fragment.getResources().getColor(R.color.sign_in_color)), start, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
          e.printStackTrace();
        }

      noConnectionDialog = new AlertDialog.Builder(fragment.getContext(), R.style.DialogSlideAnim)
              .setView(CustomAlertDialog.getCustomErrorView(
                      R.color.red_transparent,
                      R.drawable.ic_no_internet_alert_icon,
                      R.string.no_connection,
                      spannableString)
              )
              .create();
      noConnectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      Handler handler = new Handler();
      Runnable runnable = () -> dismissNoConnectionDialog();
      noConnectionDialog.setOnDismissListener(dialogInterface -> onNoConnectionDismiss(handler, runnable, dialogInterface));
      noConnectionDialog.setOnCancelListener(dialogInterface -> onNoConnectionCancel(handler, runnable, dialogInterface));

      noConnectionDialog.show();
      Window window = noConnectionDialog.getWindow();
      WindowManager.LayoutParams wlp = window.getAttributes();
      window.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.rect_dark_no_connection));
      wlp.gravity = Gravity.BOTTOM;
      wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
      wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(wlp);

      // Auto-dismiss after 10 s, cancelled by either listener if the dialog closes first.
      handler.postDelayed(runnable, 10_000);
    }
  }

  /**
   * Runs only while the field is set, because both listeners remove this runnable before they
   * clear noConnectionDialog.
   */
  private static void dismissNoConnectionDialog() {
    if (noConnectionDialog.isShowing())
      noConnectionDialog.dismiss();
  }

  private static void onNoConnectionDismiss(Handler handler, Runnable runnable, DialogInterface dialogInterface) {
    handler.removeCallbacks(runnable);
    noConnectionDialog = null;
  }

  private static void onNoConnectionCancel(Handler handler, Runnable runnable, DialogInterface dialogInterface) {
    handler.removeCallbacks(runnable);
    noConnectionDialog = null;
  }

  /**
   * Confirmation before buyIssue. A callback means the purchase is for a download, with download
   * wording and the result sent to the callback; no callback means buy and then read. The message
   * view exists only once show() has built the dialog, so it is centred afterwards.
   */
  public static void openBuyDialog(final BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback) {
      AlertDialog alertDialog = new AlertDialog.Builder(
          fragment.getContext(), R.style.LightAlertDialogStyle)
          .setMessage(callback != null ?
                  R.string.buy_dialog_text_download :
                  R.string.buy_dialog_text)
          .setPositiveButton(
              callback != null ? R.string.download:
                      R.string.read,
              (dialog, which) -> buyIssue(fragment, issue, callback))
          .setNegativeButton(
              R.string.cancel_button,
              (dialog, which) -> dialog.dismiss())
          .show();
      TextView text = alertDialog.findViewById(android.R.id.message);
      text.setGravity(Gravity.CENTER);
    }

    private Typeface typeface;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Cleared first so that items from other fragments' menus do not stay alongside this one's.
      menu.clear();

      // Loaded on each menu creation and kept for every later retitle; until then typeface is null
      // and applyFontToMenuItem leaves titles plain.
      typeface = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_ptsans));

      inflater.inflate(R.menu.issue_fragment, menu);

      MenuItem favourite = menu.findItem(R.id.favourite);
      final MenuItem tableContent = menu.findItem(R.id.table_of_contents);
      tableContent.setVisible(issue.has_articles == 1 ? true: false);
      favourite.setTitle(!favorite ? R.string.issues_fav : R.string.issues_unfav);

      downloadMenuItem = menu.findItem(R.id.download);

      for (int ii = 0; ii < menu.size(); ii++) {
        MenuItem menuItem = menu.getItem(ii);
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
          // mutate() gives this item its own drawable state, so the tint does not spread to other
          // users of the same icon resource.
          icon.mutate();
          icon.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        }

        applyFontToMenuItem(menuItem, typeface);
      }

      super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Replaces the title with a copy spanned over its whole length with the given font; a null
     * font leaves it unchanged. Any later setTitle drops the span, so callers reapply it.
     */
    public static void applyFontToMenuItem(MenuItem mi, Typeface font) {
        if (font != null) {
            SpannableString mNewTitle = new SpannableString(mi.getTitle());
            mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(mNewTitle);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Logs each event and returns true, consuming it.
        Log.e("FragmentTouch", motionEvent.toString());
        return true;
    }

    /**
     * Flips the favourite flag and the menu item's title with it.
     */
    private void flipFavorite(MenuItem item) {
        favorite = !favorite;
        item.setTitle(!favorite ? R.string.issues_fav : R.string.issues_unfav);
        applyFontToMenuItem(item, typeface);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the fragment currently in fragments_layout handles menu items; one lying under
        // another added fragment returns false.
        if (((FragmentActivity)getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout) != this) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the activity's back handling.
                getActivity().onBackPressed();
                return true;

            case R.id.favourite:
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(getActivity());
                    return true;
                }
                // The flag and title flip before the request is sent, and onFailure flips them
                // back.
                if (Connectivity.isConnected()) {
                    flipFavorite(item);
                    // After the flip, favorite holds the requested state, which picks the favour
                    // or unfavour request. Retrofit calls onResponse for any HTTP response, so any
                    // status shows the toast, and only a transport failure flips the state back.
                    if (favorite) {
                        enqueue(FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                IssuesListLayout.showToast(getView(), getContext(), R.drawable.star_pressed_pic, R.string.favourite_added);
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                flipFavorite(item);
                            }
                        });
                    } else {
                        enqueue(FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                IssuesListLayout.showToast(getView(), getContext(), R.drawable.star_normal_pic, R.string.favourite_removed);
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                flipFavorite(item);
                            }
                        });
                    }
                } else {
                    openNoConnectionDialog(this);
                }
                return true;
            case R.id.table_of_contents:
                // Opens the article list for this issue, titled with the magazine name.
                IssueArticlesFragment fragment = IssueArticlesFragment.newInstance();
                fragment.setArgument("issueId", issue.id);
                fragment.setArgument("title", magazine.name);
                AndroidUtils.addFragmentWithAnimation(getActivity(), fragment,
                        R.anim.alpha_fade_in, R.anim.alpha_fade_out);
                return true;
            case R.id.download:
                // Проверяем сохранено ли полностью
                if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    AlertDialog alertDialog = alertDialogBuilder.setPositiveButton(getContext().getString(R.string.delete), (dialog, which) -> deleteIssueConfirmed(dialog, which))
                            .setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> cancelDeleteDialog(dialog, which))
                            .setView(CustomAlertDialog.getCustomView(
                                    R.color.half_gray,
                                    R.drawable.ic_warn_alert_icon,
                                    -1,
                                    R.string.deletion_alert_message)
                            ).create();
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.show();
                } else {
                    if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                        DownloadManager.cancelIssue(issue.id);
                        downloadMenuItem.setTitle(R.string.issues_download);
                        applyFontToMenuItem(downloadMenuItem, typeface);
                    } else {
                        checkDownloadIssue(getContext(), issue, new DownloadManager.Callback() {
                            @Override
                            public void onSuccess(Object o) {
                                downloadIssue(IssueFragment.this, issue, magazine);
                                // Set from the queue state once downloadIssue returns; a yes to the
                                // non-Wi-Fi question refreshes it again.
                                downloadMenuItem.setTitle(DownloadManager.isIssueEnqueued(issue.id) ? R.string.issues_cancel_download : R.string.issues_download);
                                applyFontToMenuItem(downloadMenuItem, typeface);
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                if (getContext() != null) {
                                    openNoConnectionDialog(getContext());
                                }
                            }
                        });
                    }
                }
                return true;
            case R.id.share:
                if (Connectivity.isConnected()) {
                    showProgress();
                    // Asks the server for share data, then sends title, description and URL as one
                    // plain-text ACTION_SEND intent, each on its own line. An error hides the
                    // progress and toasts the server's message without calling the base handler.
                    enqueue(FensazoApi.getApi().shareIssue(issue.id, FensazoTokenObject.getCurToken()), new FragmentResponseCallback(this) {
                        @Override
                        public void onSuccess(Object data) {
                            SharedObject share = (SharedObject) data;
                            handleShared(share);
                        }

                        public void handleShared(SharedObject shared) {
                            hideProgress();
                            Intent sent = new Intent();
                            sent.setAction(Intent.ACTION_SEND);
                            sent.putExtra(Intent.EXTRA_SUBJECT, shared.title);
                            sent.putExtra(Intent.EXTRA_TEXT, shared.title + "\n" + shared.description + "\n" + shared.url);
                            sent.setType("text/plain");
                            startActivity(sent);
                        }

                        @Override
                        public void onError(int code, String error) {
                            hideProgress();
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    openNoConnectionDialog(getContext());
                }
                return true;
        }
        return false;
    }

    /**
     * Positive button of the delete confirmation: removes the stored copy and sets the menu back
     * to download.
     */
    final void deleteIssueConfirmed(DialogInterface dialog, int which) {
        DownloadManager.deleteIssue(issue.id);
        downloadMenuItem.setTitle(R.string.issues_download);
        applyFontToMenuItem(downloadMenuItem, typeface);
        dialog.cancel();
    }

    static void cancelDeleteDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Pages of the preview pager, one image view per URL. The constructor also writes the outer
     * pageCount and hides the dots when there is only the cover, so the dots must be rebuilt after
     * an adapter is created.
     */
    class PreviewAdapter extends PagerAdapter {

        private final String[] urls;

        public PreviewAdapter() {
            // With previews, the cover takes index 0 in place of the first preview: 4 previews
            // give [cover, preview 1, preview 2, preview 3], so pageCount = 4.
            if (issue.previews != null && !issue.previews.isEmpty()) {
                urls = new String[issue.previews.size()];
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = ImageObject.getProperImage(issue.previews.get(i));
                }
                urls[0] = ImageObject.getProperImage(issue.cover);
            } else {
                urls = new String[1];
                urls[0] = ImageObject.getProperImage(issue.cover);
                circlesLayout.setVisibility(View.GONE);
            }
            pageCount = urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageProgressView view = new ImageProgressView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setImageURI(urls[position]);
            // The tag is read back by openPreviewFragment as the starting page.
            view.setTag(position);
            view.setCustomScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            view.setOnClickListener(previewClickListener);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key and the view are compared
            // directly.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return urls.length;
        }
    }

        /**
         * Opens the issues list for the magazine's category; an id that matches no known category
         * does nothing.
         */
        @OnClick(R.id.cat_icon)
    void goToCategory() {
        String cat_id = magazine.categoryId();
        CategoryObject category = CategoryObject.findById(cat_id);
        if (category != null) {
            BaseFragment fragment = new IssuesFragment();
            fragment.setArgument("category", category.id);
            AndroidUtils.openFragment(getActivity(), fragment);
        }
    }

    /**
     * The "more" link: a tap replaces the truncated text with the full text held here, which also
     * removes the link. It is drawn in button_green without an underline. The cast in onClick
     * assumes the span sits in a CustomTextView, as it does in bindDescription.
     */
    class GreenClickableSpan extends ClickableSpan {

        String text;

        public GreenClickableSpan(String text) {
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            ((CustomTextView)view).setText(text);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(getActivity(), R.color.button_green));
            ds.setUnderlineText(false);
        }
    }

}
