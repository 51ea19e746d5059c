/*
 * Robolectric tests of the subscription screen that MainActivity opens from its drawer. Each test
 * signs in its own account string, starts the activity, opens the screen and checks what it shows
 * against the test server (`server`) and the billing state. The billing state is the purchase
 * given to IabHelper.setOwnedForTest. One test sets that purchase, and ownNothing clears it after
 * every test. tap drives clicks and then lets the main looper run. find searches a dialog's view
 * tree.
 */
package ru.fensazo.android.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.fragment.CancelSubscriptionFragment;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.util.iab.IabHelper;
import ru.fensazo.android.util.iab.Purchase;

public class SubscriptionTest extends AppTestBase {

    /**
     * The purchase set through IabHelper.setOwnedForTest is held outside the test object, so it is
     * reset after each test; otherwise a later test would start already owning a purchase,
     * whatever order the tests run in.
     */
    @After
    public void ownNothing() {
        IabHelper.setOwnedForTest(null);
    }

    private static View openSubscription(MainActivity activity) {
        return openFromDrawer(activity, R.id.subscription_item, SubscriptionFragmentController.class).getView();
    }

    /**
     * performClick runs only the click listener. Idling the main looper for 100 ms also runs the
     * work the click posts or delays within that time, such as fragment commits and dialogs,
     * before the test asserts.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE give false.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheStoreSubscriptionsAndAPurchaseFlowLeavesThemUnpaid() throws Exception {
        signIn("77010000301");
        MainActivity activity = startMain();
        View view = openSubscription(activity);
        RecyclerView list = view.findViewById(R.id.subscriptions);
        // The rows arrive after the screen opens, so the test polls until the adapter is set and
        // all three rows are laid out before reading them.
        waitFor("subscriptions", () -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals(Arrays.asList("1", "month", "RUB299.00 / month", "RUB299.00"), texts(list.getChildAt(0)));
        // The per-month figure is the total spread over the months: 2,690.00 / 12 = 224.1666…,
        // shown as 224.17. For the first row, 299.00 / 1 stays 299.00.
        assertEquals(Arrays.asList("12", "months", "RUB224.17 / month", "RUB2,690.00"), texts(list.getChildAt(2)));
        assertTrue(!shown(view.findViewById(R.id.active_sub_layout)));

        // Right after the tap on the middle row, the latest dialog is the progress dialog of the
        // purchase flow. It is already showing without any idling.
        list.getChildAt(1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("purchase flow ended", () -> !progress.isShowing());
        // Once the flow ends with no purchase recorded, the plan list is still shown and the
        // subscribed layout stays hidden.
        assertTrue(shown(view.findViewById(R.id.scroll_view)));
        assertTrue(!shown(view.findViewById(R.id.active_sub_layout)));
    }

    @Test
    public void aPromoCodeIsRefusedWithItsMessage() throws Exception {
        signIn("77010000302");
        MainActivity activity = startMain();
        View view = openSubscription(activity);
        waitFor("subscriptions", () -> ((RecyclerView) view.findViewById(R.id.subscriptions)).getChildCount() == 3);

        tap(view.findViewById(R.id.subscription_promocode));
        // tap idled the looper, so the dialog fragment's transaction has committed and the
        // fragment can be found under its tag.
        DialogFragment promo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PromocodeDialogFragment");
        AlertDialog dialog = (AlertDialog) promo.getDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("SPRING2020");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The identity check keeps the still-open promo dialog from counting, so the wait ends
        // only when a new dialog is showing.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        // android.R.id.message is the TextView that holds an AlertDialog's message.
        assertEquals("Invalid promo code", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aStorePurchaseShowsTheSubscribedViewOnceTheServerConfirmsIt() throws Exception {
        String token = signIn("77010000303");
        // The app's billing helper now reports an owned half-year subscription, so opening the
        // screen starts the verification behind the progress dialog.
        IabHelper.setOwnedForTest(new Purchase("subs", "subscription.halfyear", "", true));
        MainActivity activity = startMain();
        View view = openSubscription(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("verification", () -> !progress.isShowing());
        assertTrue(!shown(view.findViewById(R.id.active_sub_layout)));
        // The server does not yet hold the subscription as active, so the screen shows neither the
        // subscribed layout nor any plan rows.
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.subscriptions)).getChildCount());

        activity.onBackPressed();
        // Idling completes the back navigation before the screen is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        // This marks the subscription active on the server under the token that signIn returned,
        // so the second opening finds it.
        server.setSubscriptionActive(token, true);
        View again = openSubscription(activity);
        // The checks use the view of the new opening, not the first view.
        waitFor("subscribed view", () -> shown(again.findViewById(R.id.active_sub_layout)));
        assertTrue(!shown(again.findViewById(R.id.scroll_view)));
        assertEquals("Days left: 30", ((TextView) again.findViewById(R.id.sub_days)).getText().toString());
    }

    @Test
    public void anActiveSubscriptionShowsItsDaysAndHowToCancel() throws Exception {
        // Here the subscription is set active before sign-in, so the first opening already shows
        // the subscribed layout and no wait is needed.
        server.setSubscriptionActive("77010000304", true);
        signIn("77010000304");
        MainActivity activity = startMain();
        View view = openSubscription(activity);
        assertTrue(shown(view.findViewById(R.id.active_sub_layout)));
        assertEquals("Days left: 30", ((TextView) view.findViewById(R.id.sub_days)).getText().toString());
        // Only the prefix is asserted. The rest of the text is not fixed by the test.
        assertTrue(((TextView) view.findViewById(R.id.sub_upto)).getText().toString().startsWith("Active until "));

        tap(view.findViewById(R.id.how_to_cancel));
        Fragment cancel = current(activity);
        assertTrue(cancel instanceof CancelSubscriptionFragment);
        assertEquals(activity.getString(R.string.cancel_subscription_text),
                ((TextView) cancel.getView().findViewById(R.id.terms_text_view)).getText().toString());
    }

    @Test
    public void theEmailLinkWritesToSupportOrShowsTheAddress() throws Exception {
        signIn("77010000305");
        MainActivity activity = startMain();
        View view = openSubscription(activity);

        tap(view.findViewById(R.id.send_email));
        // By default Robolectric records the intent as started even though no app resolves it, so
        // the first tap yields the mail intent. The @ in the address appears as %40 in the data
        // string.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support%40mailbox.example?subject=Feedback"));

        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves, so the second tap takes the fallback that writes the address into
        // the feedback text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(view.findViewById(R.id.send_email));
        assertEquals("No mail app found. Write to support@mailbox.example",
                ((TextView) view.findViewById(R.id.feedback)).getText().toString());
    }

    /** The first shown view under root that matches, depth first. */
    private static View find(View root, Predicate<View> matches) {
        // A hidden view hides its whole subtree, so no match is looked for below it.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches.test(root)) {
            return root;
        }
        // Children are searched in order and the first match found is returned. A leaf that does
        // not match ends this branch with null.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
