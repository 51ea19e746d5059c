/*
 * Drives the home screen's search on a started MainActivity. Each test signs in or enters as a
 * guest, opens the search dialog from the toolbar item and types a query into the dialog's edit
 * text. It then checks the suggestion list, the SearchResultsFragment that takes the home screen's
 * place, and what a chosen result opens. The helpers depend on a fixed order: openSearch waits for
 * MainFragment's view before it touches the toolbar, and shownDialog returns the dialog tagged
 * "FensazoSearchDialog" only once that dialog has a view. Results are recognised by their two tab
 * labels, built from R.string.issues_n and R.string.articles_n with the expected counts.
 */
package ru.fensazo.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.SearchResultsFragment;

/**
 * Search from the home screen against the stand-in: the dialog's suggestions, the results on
 * their two tabs, and what a result opens.
 */
public class SearchTest extends AppTestBase {

    @Test
    public void suggestionOpensResultsWithTheIssueAndArticleAndTheIssueOpens() throws Exception {
        // The sign-in happens before MainActivity starts, so the home screen opens for a signed-in
        // user.
        signIn("77010000201");
        MainActivity activity = startMain();
        DialogFragment dialog = openSearch(activity);
        type(dialog, "startups");
        RecyclerView suggestions = dialog.getView().findViewById(R.id.search_recycler_view);
        // The suggestion list fills some time after the text is set, so the test waits for one
        // known title before it asserts the other one is there too.
        waitFor("suggestions", () -> texts(suggestions).contains("Startups of the year"));
        assertTrue(texts(suggestions).contains("How startups raise money"));
        rowWith(suggestions, "Startups of the year").performClick();

        // This wait needs the results fragment to be current and to show both tab labels for
        // exactly 1 issue and 1 article.
        View results = waitForResults(activity, 1, 1);
        // A null lookup by the dialog's tag shows that choosing a suggestion also removed the
        // dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FensazoSearchDialog"));
        RecyclerView list = results.findViewById(R.id.results_recycler_view);
        // The issues tab opens first: the issue of stub-data.json whose description holds the words.
        TextView issueText = rowWith(list, "Startups of the year and how they raised money.").findViewById(R.id.issue_text);
        // assertHighlighted accepts only a single background-colour span, and that span must cover
        // the matched words, compared ignoring case.
        assertHighlighted(issueText, "Startups of the year");

        // Both tabs share results_recycler_view, so the same list reference now holds the article
        // rows.
        results.findViewById(R.id.articles_tab).performClick();
        TextView heading = rowWith(list, "Startups of the year").findViewById(R.id.article_heading);
        assertHighlighted(heading, "Startups of the year");

        results.findViewById(R.id.issues_tab).performClick();
        rowWith(list, "Market Weekly").performClick();
        // The fragment can be current before its view exists, so the condition checks the view for
        // null before it reads the issue description's text.
        waitFor("issue 3", () -> current(activity) instanceof IssueFragment && current(activity).getView() != null
                && texts(current(activity).getView()).contains("Startups of the year and how they raised money."));
    }

    @Test
    public void suggestionsKeepTheServersOrder() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        DialogFragment dialog = openSearch(activity);
        type(dialog, "of");
        RecyclerView suggestions = dialog.getView().findViewById(R.id.search_recycler_view);
        // More than two items means the list has filled past a partial state; settle then lets
        // later updates finish before the count is read.
        waitFor("suggestions", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() > 2);
        settle();
        int count = suggestions.getAdapter().getItemCount();
        // The expected list comes from calling searchAutocomplete synchronously with the same
        // query, the shown count and the current token. Because list equality goes element by
        // element, any reordering by the app fails the test.
        assertEquals(new ArrayList<>(FensazoApi.getApi().searchAutocomplete("of", count, FensazoTokenObject.getCurToken()).execute().body()),
                texts(suggestions));
    }

    @Test
    public void doneSearchesTheTypedTextButNotASingleLetter() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        DialogFragment dialog = openSearch(activity);
        // The returned EditText is kept so that the second query goes into the same field.
        EditText edit = type(dialog, "d");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(200);
        // After 200 ms the dialog is still added and MainFragment is still current, which shows
        // that "done" on a one-letter query starts no search.
        assertTrue(dialog.isAdded());
        assertTrue(current(activity) instanceof MainFragment);

        type(dialog, "desert");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Issue 7 ("Telescopes in the desert and robots that walk.") and article 14.
        View results = waitForResults(activity, 1, 1);
        // The results screen carries the submitted query in its own search field.
        assertEquals("desert", ((EditText) results.findViewById(R.id.search_edit_text)).getText().toString());
    }

    @Test
    public void articleResultsAskToSubscribeOrOpenTheReader() throws Exception {
        signIn("77010000203");
        MainActivity activity = startMain();
        DialogFragment dialog = openSearch(activity);
        type(dialog, "startups").onEditorAction(EditorInfo.IME_ACTION_DONE);
        View results = waitForResults(activity, 1, 2);
        results.findViewById(R.id.articles_tab).performClick();
        RecyclerView list = results.findViewById(R.id.results_recycler_view);

        // Article 5 is paid: the server answers 403 and a user without a subscription is asked to
        // subscribe.
        rowWith(list, "Startups of the year").performClick();
        // getLatestDialog returns the most recently created dialog, so it is checked both for null
        // and for showing.
        waitFor("subscribe dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed so that it does not cover the next row tap.
        ShadowDialog.getLatestDialog().dismiss();

        // Article 6 is free: the reader opens on it.
        rowWith(list, "How startups raise money").performClick();
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity below consumes
        // it.
        waitFor("reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The default of -1 makes a missing articleId extra fail the assertion rather than pass by
        // chance.
        assertEquals(6, shadowOf(activity).getNextStartedActivity().getIntExtra("articleId", -1));
    }

    @Test
    public void resultsGoBackToTheDialogAndRefreshKeepsTheTab() throws Exception {
        signIn("77010000204");
        MainActivity activity = startMain();
        type(openSearch(activity), "desert").onEditorAction(EditorInfo.IME_ACTION_DONE);
        View results = waitForResults(activity, 1, 1);

        // A pull on the articles tab: the spinner turns until the results are back, on the same tab.
        results.findViewById(R.id.articles_tab).performClick();
        SwipeRefreshLayout swipe = results.findViewById(R.id.swipe_refresh);
        // The spinner is set first and onRefresh is called directly, as a pull would do. The wait
        // below then shows that the fragment turns the spinner off when results return.
        swipe.setRefreshing(true);
        ((SearchResultsFragment) current(activity)).onRefresh();
        waitFor("refreshed", () -> !swipe.isRefreshing());
        RecyclerView list = results.findViewById(R.id.results_recycler_view);
        idleFor(50);
        // The article heading is present and the issue description is absent, so after the refresh
        // the list still shows the articles tab.
        assertTrue(texts(list).contains("Telescopes in the desert"));
        assertFalse(texts(list).contains("Telescopes in the desert and robots that walk."));

        // Focus on the query: the dialog again, with the query and its suggestions.
        results.findViewById(R.id.search_edit_text).requestFocus();
        DialogFragment again = shownDialog(activity);
        assertEquals("desert", ((EditText) again.getView().findViewById(R.id.search_edit_text)).getText().toString());
        waitFor("suggestions", () -> texts(again.getView().findViewById(R.id.search_recycler_view)).contains("Telescopes in the desert"));
        // The dialog is dismissed and the looper idled so that the clear button opens a fresh
        // dialog; otherwise shownDialog could find the old one by its tag.
        again.dismiss();
        idleFor(100);

        // The clear button: the dialog with no query.
        results.findViewById(R.id.clear_button).performClick();
        DialogFragment empty = shownDialog(activity);
        // The reopened dialog's field is empty, unlike the dialog reopened by focus, which kept
        // "desert".
        assertEquals("", ((EditText) empty.getView().findViewById(R.id.search_edit_text)).getText().toString());
    }

    /** Opens the search dialog with the home screen's search item. */
    private static DialogFragment openSearch(MainActivity activity) {
        waitFor("home screen", () -> current(activity) instanceof MainFragment && current(activity).getView() != null);
        // The toolbar belongs to MainFragment's view, which is why the wait above also requires
        // that view to exist.
        Toolbar toolbar = current(activity).getView().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when some handler took the search item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.search, 0));
        return shownDialog(activity);
    }

    private static DialogFragment shownDialog(MainActivity activity) {
        // Callers call getView().findViewById on the result straight away, so the dialog must
        // exist and have a view before the wait ends.
        waitFor("search dialog", () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FensazoSearchDialog");
            return dialog != null && dialog.getView() != null;
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FensazoSearchDialog");
    }

    private static EditText type(DialogFragment dialog, String text) {
        // The text is set directly, with no key events, so only the dialog's text listeners see
        // the change.
        EditText edit = dialog.getView().findViewById(R.id.search_edit_text);
        edit.setText(text);
        return edit;
    }

    /** Waits for the results screen with the given numbers of issues and articles. */
    private static View waitForResults(MainActivity activity, int issues, int articles) {
        // Both labels come from the app's own format strings with the expected counts, so the
        // match follows any change to their wording.
        String issuesTab = activity.getString(R.string.issues_n, issues);
        String articlesTab = activity.getString(R.string.articles_n, articles);
        // containsAll checks every text in the fragment's view, so both tab labels must be shown
        // at the same moment.
        waitFor("results", () -> current(activity) instanceof SearchResultsFragment && current(activity).getView() != null
                && texts(current(activity).getView()).containsAll(Arrays.asList(issuesTab, articlesTab)));
        return current(activity).getView();
    }

    /** The row of a list that shows the given text. */
    private static View rowWith(RecyclerView list, String text) {
        // The short idle lets the list bind its rows. Only rows that are laid out are searched, so
        // an off-screen row is reported as missing, along with the texts that are visible.
        idleFor(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child whose texts include the given text is returned, even if a later row
            // also shows it.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    private static void assertHighlighted(TextView view, String match) {
        Spanned text = (Spanned) view.getText();
        // All BackgroundColorSpan objects over the whole text are collected; exactly one means
        // that one match was highlighted.
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // The span's start and end cut out the highlighted part, which is lower-cased on both
        // sides so that "startups" in the text still matches "Startups".
        assertEquals(match.toLowerCase(), text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().toLowerCase());
    }
}
