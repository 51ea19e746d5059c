/*
 * Pairs an issue with its table of contents and can cut a single-article copy from it.
 * getCroppedIssue finds the article in toc.items and builds a new issue and toc that hold only
 * that article's page range, its issue and its magazine.
 */
package ru.fensazo.android.api.download;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.MagazineObject;

public class FullIssue {
    public final IssueResponseEx issue;
    public final ArticlesResponse toc;

    FullIssue(final IssueResponseEx issue, ArticlesResponse toc) {

        this.issue = issue;
        this.toc = toc;
    }

    public FullIssue getCroppedIssue(final int articleId) {

        // Linear search: the first item whose id matches wins, and null is returned when none
        // does.
        for (final ArticleObject articleObject : toc.items) {
            if (articleObject.id != articleId) {
                continue;
            }
            final IssueResponseEx newIssue = new IssueResponseEx();
            final ArticlesResponse newToc = new ArticlesResponse();
            // The Gson round-trip yields a separate IssueObject, so setting its magazine below
            // leaves the source issue unchanged.
            newIssue.issue = new Gson().fromJson(new Gson().toJson(issue.issue), new TypeToken<IssueObject>() {
            }.getType());

            // Assumes pages is non-empty; its first and last entries bound the range, e.g. pages
            // {12,13,14} passes 12 and 14 to getPartOfContent.
            newIssue.content = issue.getPartOfContent(articleObject.pages[0], articleObject.pages[articleObject.pages.length-1]);
            newIssue.issue.magazine = issue.magazine != null ? issue.magazine : issue.issue.magazine;
            // tocPages is the same reference as in the source issue, not a copy.
            newIssue.tocPages = issue.tocPages;

            newToc.items = new ArrayList<ArticleObject>() {{
                add(articleObject);
            }};
            newToc.issues = new ArrayList<IssueObject>() {{
                add(newIssue.issue);
            }};
            newToc.magazines = new ArrayList<MagazineObject>() {{
                add(newIssue.issue.magazine);
            }};
            newToc.count = 1;

            return new FullIssue(newIssue,newToc);
        }
        return null;
    }
}
