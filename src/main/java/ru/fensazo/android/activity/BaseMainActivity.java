/*
 * Hosts the app's main screen: a navigation drawer whose rows close the drawer and, after a short
 * delay, swap fragments into the fragments_layout container, plus static helpers that fetch issues
 * and articles over the API and open them in a fragment or the reader. The static
 * FensazoProfileObject.skipAuth flag is read from the launch intent and decides where profile rows
 * lead and how a 403 on an article is answered. onCreate builds the drawer, opens the first
 * fragment and routes a notification tap to an issue or article, and onStart refreshes bookmarked
 * issues. A broadcast receiver registered in onCreate and removed in onDestroy handles Cancel and
 * Reload actions from download notifications, and every back-stack change both counts a trip and
 * tells the top fragment it has resumed.
 */
package ru.fensazo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.SearchDialog;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.BaseNotificationUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.SubscribeButtonLayout;

/**
 * Subclasses can override the hooks onNavigationDrawersBehaviour, setDrawerScrollViewWidth,
 * logoutPositive and initItems; the static showCategory, showArticle, showIssue and
 * openLoginDialog helpers work with any BaseActivity.
 */
public class BaseMainActivity extends BaseActivity {

    public DrawerLayout drawerLayout;
    protected LinearLayout drawerList;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Milliseconds between closing the drawer and running a delayed navigation action: with 250,
     * the drawer starts closing first and the fragment opens a quarter of a second later.
     */
    protected int delay = 250;
    /**
     * Counts back-stack changes since creation; each push or pop adds one through the listener
     * added at the end of onCreate, and getTrips exposes the count.
     */
    protected int trips = 0;
    protected BroadcastReceiver notificationReceiver;
    public Fragment currentFragment;
    /**
     * initItems gives this one listener to every direct child of drawerList, so all drawer rows
     * pass the offline check in onDrawerItemSelected first.
     */
    protected View.OnClickListener onItemClick = view -> onDrawerItemSelected(view);

    /**
     * Runs first on every navigation click; the base version ignores id and closes every drawer,
     * so the delayed actions start only after the drawer has begun to close.
     */
    protected void onNavigationDrawersBehaviour(final int id) {
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The fragment in the container gets the first chance at the home button; if it
                // consumes the item, the drawer is left untouched.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
                if (fragment != null && fragment.onOptionsItemSelected(item)) {
                    res = true;
                    break;
                } else {
                    // No break follows, so after the drawer is toggled control falls into default
                    // and the superclass also receives the home item.
                    toggleDrawer();
                }
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    protected void onNavigationItemClick(final int id) {

        onNavigationDrawersBehaviour(id);
        // Built up front for both the header rows and the logout row, but only started when
        // skipAuth is set.
        final Intent intent = new Intent(this, LoginActivity.class);

        switch (id) {
            case R.id.header_items:
                // All three header targets share one action: after the delay, signed-in users get
                // the profile fragment, and with authentication skipped LoginActivity starts.
                new android.os.Handler().postDelayed(() -> openProfileOrIntent(intent),
                        delay);
                break;
            case R.id.user_name_text_view:
                new android.os.Handler().postDelayed(() -> openProfileOrIntent(intent),
                        delay);
                break;
            case R.id.mail_phone:
                new android.os.Handler().postDelayed(() -> openProfileOrIntent(intent),
                        delay);
                break;
            case R.id.logout_image: {
                // In skipped mode this row shows a login icon (see initSkippedProfile), so a tap
                // opens login at once instead of asking to log out.
                if (FensazoProfileObject.skipAuth) {
                    startActivity(intent);
                } else {
                    // Yes reaches logoutPositive through onLogoutConfirmed; No has no listener and
                    // only dismisses the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.yes, (dialogInterface, which) -> onLogoutConfirmed(dialogInterface, which))
                            .setNegativeButton(R.string.no, null)
                            .setView(CustomAlertDialog.getCustomView(R.color.already_read, R.drawable.ic_account_alert_icon, -1, R.string.confirm_exit)).create();
                    // requestWindowFeature must run before the dialog is shown, because a window
                    // cannot change its features once content is added.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                }
            }
            break;
            case R.id.journals_item:
                // Opens the issues list for the category last saved in preferences.
                new Handler().postDelayed(() -> showSavedCategory(), delay);
                break;
            case R.id.articles_item:
                Debug.info("Click on menu item articles_item");
                // The static instance is reset before the delayed openArticles call reaches
                // ArticlesFragment.newInstance.
                ArticlesFragment.instance = null;
                new Handler().postDelayed(() -> openArticles(), delay);
                break;
            case R.id.my_shelf_item:
                new Handler().postDelayed(() -> openShelf(), delay);
                break;
            default:
                break;
        }
    }




    /**
     * Signed-in users get ProfileFragment under the tag profile; with skipAuth set, the given
     * LoginActivity intent starts instead.
     */
    private void openProfileOrIntent(final Intent intent) {
        if(!FensazoProfileObject.skipAuth) {
            AndroidUtils.openFragment(this, new ProfileFragment(), "profile");
        } else {
            startActivity(intent);
        }
    }

    private void showSavedCategory() {
        // When no category has been saved, -3 is passed unchanged to IssuesFragment as its
        // category argument.
        showCategory(SharedPreferencesAPI.getInt("issues.selectedCategoryId", -3));
    }

    private void openArticles() {
        AndroidUtils.openFragment(this, ArticlesFragment.newInstance(), "articles");
    }

    private void openShelf() {
        AndroidUtils.openFragment(this, new MyShelfFragment(), "shelf");
    }

    /**
     * Connects the dialog's button callback to the overridable logoutPositive; the dialog and the
     * button index are ignored.
     */
    private void onLogoutConfirmed(final DialogInterface dialog, final int which) {
        logoutPositive();
    }

    /**
     * Pops the whole back stack, then rebuilds a single root screen chosen by the name of the
     * bottom entry: shelf reopens MyShelfFragment, and any other name returns to MainFragment
     * tagged root. getBackStackEntryAt(0) needs at least one entry with a name, and the name is
     * read before the pop because the entry no longer exists afterwards.
     */
    public void clearBSToMain() {
        final FragmentManager fm = getSupportFragmentManager();
        final String tag = fm.getBackStackEntryAt(0).getName();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (tag.equals("shelf")) {
            AndroidUtils.openFragment(this, new MyShelfFragment(), tag);
        } else {
            AndroidUtils.openFragment(this, new MainFragment(), "root");
        }
    }

    /**
     * The base version hands this activity to AndroidUtils.logout; being protected, it lets
     * subclasses add steps around logout.
     */
    protected void logoutPositive() {
        AndroidUtils.logout(this);
    }

    private void onDrawerItemSelected(final View view) {
        // While offline, only the user name, logout and shelf rows go on; every other row,
        // including header_items and mail_phone, closes the drawer and shows the no-connection
        // dialog.
        if (!Connectivity.isConnected()) { // show no internet connection dialog
            switch (view.getId()) {
                case R.id.user_name_text_view:
                case R.id.logout_image:
                case R.id.my_shelf_item:
                    break;
                default:
                    drawerLayout.closeDrawers();
                    IssueFragment.openNoConnectionDialog(BaseMainActivity.this);
                    return;
            }
        }
        onNavigationItemClick(view.getId());
    }


    /**
     * Lets other code learn how many back-stack changes have happened; see trips.
     */
    public int getTrips() {
        return trips;
    }

    /**
     * Empty hook, called in onCreate right after drawerLayout is found and before the drawer list
     * and toggle are set up.
     */
    protected void setDrawerScrollViewWidth() {

    }

    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return () -> resumeCurrentFragment();
    }

    /**
     * Runs after every back-stack change. Only a BaseFragment or SearchDialog on top gets
     * onFragmentResume; any other fragment type, an empty container or a null manager is skipped.
     */
    private void resumeCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentById(R.id.fragments_layout);
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onFragmentResume();
                } else if (fragment instanceof SearchDialog) {
                    ((SearchDialog) fragment).onFragmentResume();
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Marks the tutorial as seen each time the main screen is created.
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        // Set from the launch intent's skipped extra, false when that extra is absent; this
        // happens before super.onCreate and before the drawer's profile rows are set up, so every
        // later check of skipAuth sees this value.
        FensazoProfileObject.skipAuth = getIntent().getBooleanExtra("skipped", false);
        super.onCreate(savedInstanceState);
        // Registered before the first fragment is opened below, so any back-stack change from that
        // transaction already reaches resumeCurrentFragment.
        getSupportFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setDrawerScrollViewWidth();

        drawerList = (LinearLayout) findViewById(R.id.drawer_list);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close);
        // The toggle still follows drawer slides but shows no hamburger indicator; the home button
        // reaches toggleDrawer through onOptionsItemSelected instead.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
        if(!FensazoProfileObject.skipAuth) {
            initProfile();
        } else {
            initSkippedProfile();
        }
        // Fragments are created only on a fresh start; after recreation the fragment manager
        // restores the previous ones, and opening another here would add a duplicate.
        if (savedInstanceState == null) {
            // The extra defaults to true, so only a launcher that passes withInternet as false
            // lands on the shelf's first tab instead of the main screen.
            if (getIntent().getBooleanExtra("withInternet", true)) {
                AndroidUtils.openFragment(this, new MainFragment(), "root");
                // A notification tap opens a second screen over root: kzissue opens issue pushId,
                // and kzarticle opens article pushId inside issue pushIssueId. A missing id reads
                // as 0, and any other type leaves only the main fragment.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromPush")) {    //handle notifications click
                    String push_type = getIntent().getExtras().getString("fromPush");
                    int push_id = getIntent().getExtras().getInt("pushId");
                    if (push_type != null && push_type.equals("kzissue")) {
                        showIssue(push_id);
                    } else if (push_type != null && push_type.equals("kzarticle")) {
                        showArticle(push_id, getIntent().getExtras().getInt("pushIssueId"), this);
                    }
                }
            } else {
                final MyShelfFragment fragment = new MyShelfFragment();
                fragment.setSelectedTab(0);
                AndroidUtils.openFragment(this, fragment, "shelf");
            }
        }
        initItems();
        registerNotificationReceiver();
        // A second back-stack listener, registered after the one from createBackStackListener;
        // each change increments trips.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> incrementTrips());
        // Log the broadcast receivers registered for incoming SMS
        final Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        final List<ResolveInfo> receivers = getPackageManager().queryBroadcastReceivers(
                intent, 0);
        for (final ResolveInfo info : receivers) {
            Log.e("Receivers", "Receiver name:" + info.activityInfo.name
                    + "; priority=" + info.priority);
        }
    }

    private void incrementTrips() {
        trips++;
    }

    /**
     * Listens for Cancel and Reload broadcasts. NotificationID names the notification to replace
     * and NotificationExtID the issue whose download is affected; both are -1 when missing.
     */
    private void registerNotificationReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("Cancel");
        filter.addAction("Reload");
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                final BaseNotificationUtils notificationUtils = NotificationUtils.getInstance();
                final int notificationId = intent.getIntExtra("NotificationID", -1);
                switch (action) {
                    case "Cancel":
                        notificationUtils.cancel(notificationId);
                        // The same notification id is posted again with NotificationMessage as its
                        // text, and only then is the issue download cancelled.
                        notificationUtils.createNotification(
                                intent.getStringExtra("NotificationMessage"), notificationId, 0,
                                null, -1, -1);
                        DownloadManager.cancelIssue(intent.getIntExtra("NotificationExtID", -1));
                        break;
                    case "Reload":
                        notificationUtils.cancel(notificationId);
                        // Reload removes the notification and queues a new full download of the
                        // issue, passing the message along.
                        DownloadManager.enqueueFullIssueDownload(
                                intent.getIntExtra("NotificationExtID", -1),
                                intent.getStringExtra("NotificationMessage"));
                        break;
                    default:
                        break;
                }
            }
        };
        // Stays registered for the activity's whole lifetime; unregisterNotificationReceiver
        // undoes it in onDestroy.
        registerReceiver(notificationReceiver, filter);
    }

    private void unregisterNotificationReceiver() {
        // The null check and reset make a second call harmless, since unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // One-shot flag, cleared before the dialog opens so the next resume does not show the
        // dialog again.
        if (FensazoApp.showSubscriptionDialog) {
            FensazoApp.showSubscriptionDialog = false;
            SubscribeButtonLayout.openArticleSubscribeDialog(this);
        }
    }

    protected void showCategory(final int category) {
        showCategory(category, this);
    }

    /**
     * Static so any BaseActivity can open the issues list; the category travels as the category
     * argument of a new IssuesFragment tagged issues.
     */
    public static void showCategory(final int category, final BaseActivity baseActivity) {
        final IssuesFragment fragment = new IssuesFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("category", category);
        fragment.setArguments(bundle);
        AndroidUtils.openFragment(baseActivity, fragment, "issues");
    }

    /**
     * Without a parent issue, -1 is passed as parent_id.
     */
    protected void showArticle(int id) {
        showArticle(id, -1, this);
    }

    protected void showArticle(int id, int parent_id) {
        showArticle(id, parent_id, this);
    }

    /**
     * Offline, only the no-connection dialog appears. With distribution model 2 the parent issue
     * is fetched: a bought issue opens in the reader at article id, any other opens IssueFragment
     * aimed at that article, and a null body does nothing. Any other model downloads the article
     * itself and branches on the HTTP status. Every callback on both paths calls hideProgress
     * first.
     */
    public static void showArticle(final int id, final int parent_id, final BaseActivity baseActivity) {
        if (Connectivity.isConnected()) {
            if (FensazoProfileObject.getDistributionModel().intValue() == 2) {
                FensazoApi.getApi().issue(parent_id, FensazoTokenObject.getCurToken(), 1, 1).enqueue(new Callback<IssueObject>() {
                    @Override
                    public void onResponse(Call<IssueObject> call, Response<IssueObject> response) {
                        baseActivity.hideProgress();
                        final IssueObject body = response.body();
                        if (body == null) {
                            return;
                        }
                        if (body.isBought()) {
                            Articles.openInReader(baseActivity, body, id, body.magazine);
                        } else {
                            final IssueFragment fragment = new IssueFragment();
                            fragment.setIssue(body, body.magazine);
                            fragment.setArticleId(id);
                            AndroidUtils.openFragment(baseActivity, fragment);
                        }
                    }

                    @Override
                    public void onFailure(Call<IssueObject> call, Throwable t) {
                        baseActivity.hideProgress();
                    }
                });
            } else {
                FensazoApi.getApi().downloadArticle(id, FensazoTokenObject.getCurToken(), 1).enqueue(new Callback<ArticleObject>() {
                    @Override
                    public void onResponse(Call<ArticleObject> call, Response<ArticleObject> response) {
                        baseActivity.hideProgress();
                        // 200 opens the reader with the issue, id and magazine from the article
                        // body, and a null body does nothing. 403 opens login when authentication
                        // was skipped, the subscribe dialog when no subscription is active, and
                        // otherwise the generic error. Any other status shows the generic error.
                        switch (response.raw().code()) {
                            case 200:
                                if (response.body() != null)
                                    Articles.openInReader(baseActivity, response.body().issue, response.body().id, response.body().magazine);
                                break;
                            case 403:
                                if (FensazoProfileObject.skipAuth) {
                                    openLoginDialog(baseActivity);
                                } else if (!SubscriptionInfoResponse.isSubscriptionActive()) {
                                    SubscribeButtonLayout.openArticleSubscribeDialog(baseActivity);
                                } else {
                                    Toast.makeText(baseActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                Toast.makeText(baseActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ArticleObject> call, Throwable t) {
                        // Network or parsing failures are reported as article not found, while an
                        // error status arrives in onResponse and is handled there.
                        baseActivity.hideProgress();
                        Toast.makeText(baseActivity, R.string.article_not_found, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            IssueFragment.openNoConnectionDialog(baseActivity);
        }
    }

    protected void showIssue(final int id) {
        showIssue(id, this);
    }

    public static void showIssue(final int id, final BaseActivity baseActivity) {
        // The reveal is centred on the screen: on a 1080 by 1920 screen, for example, x is 540 and
        // y is 960.
        showIssue(id, baseActivity, AndroidUtils.getScreenSize().x / 2,
                AndroidUtils.getScreenSize().y / 2);
    }

    /**
     * x and y become the fragment's reveal origin, and the fragment is added through addFragment
     * rather than openFragment. A null body does nothing, while a failed call hides progress and
     * shows issue not found.
     */
    public static void showIssue(final int id, final BaseActivity baseActivity, final int x, final int y) {
        if (Connectivity.isConnected()) {
            FensazoApi.getApi().issue(id, FensazoTokenObject.getCurToken(), 1, 1).enqueue(new Callback<IssueObject>() {
                @Override
                public void onResponse(Call<IssueObject> call, Response<IssueObject> response) {
                    if (response.body() != null) {
                        final IssueFragment fragment = new IssueFragment();
                        fragment.setRevealCenter(x, y);
                        fragment.setIssue(response.body(), response.body().magazine);
                        AndroidUtils.addFragment(baseActivity, fragment);
                    }
                }

                @Override
                public void onFailure(Call<IssueObject> call, Throwable t) {
                    baseActivity.hideProgress();
                    Toast.makeText(baseActivity, R.string.issue_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            IssueFragment.openNoConnectionDialog(baseActivity);
        }
    }

    /**
     * Each direct child of drawerList gets onItemClick, so a new row needs only an id handled in
     * onNavigationItemClick.
     */
    protected void initItems() {
        for (int i = 0; i < drawerList.getChildCount(); i++) {
            drawerList.getChildAt(i).setOnClickListener(onItemClick);
        }
    }

    /**
     * Drawer for skipped mode: the logout row shows the login icon, and the user name and shelf
     * rows are hidden.
     */
    public void initSkippedProfile() {
        final ImageView logoutImageView = (ImageView) findViewById(R.id.logout_image);
        logoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.login_icon));
        final TextView userNameTextView = (TextView) findViewById(R.id.user_name_text_view);
        userNameTextView.setVisibility(View.GONE);
        userNameTextView.setClickable(false);
        View view = findViewById(R.id.my_shelf_item);
        view.setVisibility(View.GONE);
        view.setClickable(false);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The status bar is hidden again each time the window regains focus, as well as in
        // onStart.
        if (hasFocus) {
            AndroidUtils.hideStatusBar(this, false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        AndroidUtils.hideStatusBar(this, false);

        // Only signed-in users refresh bookmarks. The issue.bookmarked query runs on every start,
        // a non-null body is stored through saveAsBookmarked, and failures are ignored.
        if (!FensazoProfileObject.skipAuth) {
            FensazoApi.getApi().issues("issue.bookmarked", 100, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).
                    enqueue(new Callback<IssuesResponse>() {
                        @Override
                        public void onResponse(Call<IssuesResponse> call, Response<IssuesResponse> response) {
                            if (response.body() != null) {
                                response.body().saveAsBookmarked();
                            }
                        }

                        @Override
                        public void onFailure(Call<IssuesResponse> call, Throwable t) {

                        }
                    });
        }
    }


    /**
     * Drawer for signed-in users: only the logout icon is set, and the rows stay as the layout
     * defines them.
     */
    public void initProfile() {

        final ImageView logoutImageView = (ImageView)findViewById(R.id.logout_image);
        logoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.logout_icon));


    }

    /**
     * Opens the left drawer when it is closed and closes it when it is open; the home button
     * reaches it through onOptionsItemSelected.
     */
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle in line with the drawer state restored during creation.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update the parts of its state that depend on the
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        // The receiver is removed before the superclass teardown.
        unregisterNotificationReceiver();
        super.onDestroy();
    }

    /**
     * Static and built on a plain Context, so callback code such as showArticle's 403 branch can
     * use it; Yes starts LoginActivity from that context, and No only closes the dialog.
     */
    public static void openLoginDialog(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                .setNegativeButton(R.string.no, (dialogInterface, which) -> onDialogDismissed(dialogInterface, which))
                .setPositiveButton(R.string.yes, (dialogInterface, which) -> startLoginActivity(context, dialogInterface, which))
                .setView(CustomAlertDialog.getCustomView(R.color.already_read, R.drawable.ic_account_alert_icon, R.string.login_dialog_header, R.string.login_dialog_text)).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Does nothing; the AlertDialog closes by itself after any button press.
     */
    private static void onDialogDismissed(DialogInterface dialog, int whichButton) {

    }

    /**
     * Starts LoginActivity from the context given to openLoginDialog; the dialog and button index
     * are unused.
     */
    private static void startLoginActivity(Context context, DialogInterface dialog, int whichButton) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}
