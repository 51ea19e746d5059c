/*
 * Holds a page of issues with the magazines they belong to, and keeps one instance as the shared
 * bookmarked issues. getBookmarkedIssues loads that instance lazily from shared preferences and
 * falls back to an empty response, so callers never get null. saveAsBookmarked replaces it both in
 * memory and on disk. Lookups scan the lists in order and return null when nothing matches or the
 * list is null.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;

import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * A page of issues: {"count":120,"items":[IssueObject, ...],"magazines":[MagazineObject, ...]}.
 * The answer of issue.bookmarked (the issues with bookmarked pages) is kept as the bookmarked
 * issues, also across restarts.
 */
public class IssuesResponse extends FensazoResponse {
    private static final String BOOKMARKED_ISSUES = "bookmarkedIssues";

    private static IssuesResponse bookmarkedIssues;

    public int count;
    public ArrayList<IssueObject> items;
    public ArrayList<MagazineObject> magazines;

    public static IssuesResponse getBookmarkedIssues() {
        if (bookmarkedIssues == null) {
            bookmarkedIssues = (IssuesResponse) SharedPreferencesAPI.getObject(BOOKMARKED_ISSUES, IssuesResponse.class);
        }
        // Nothing saved yet: the empty response has null lists, which the lookups treat as no
        // match.
        if (bookmarkedIssues == null) {
            bookmarkedIssues = new IssuesResponse();
        }
        return bookmarkedIssues;
    }

    public void saveAsBookmarked() {
        bookmarkedIssues = this;
        SharedPreferencesAPI.saveObject(BOOKMARKED_ISSUES, this);
    }

    public IssueObject getIssueById(int id) {
        if (items != null) {
            for (IssueObject issue : items) {
                if (issue.id == id) {
                    return issue;
                }
            }
        }
        return null;
    }

    public MagazineObject getMagazineById(int id) {
        if (magazines != null) {
            for (MagazineObject magazine : magazines) {
                if (magazine.id == id) {
                    return magazine;
                }
            }
        }
        return null;
    }

    public void removeIssueById(int id) {
        final IssueObject issue = getIssueById(id);
        if (issue != null) {
            items.remove(issue);
            // Only the shared bookmarked instance is written back; removing from any other
            // response changes memory alone.
            if (this == bookmarkedIssues) {
                SharedPreferencesAPI.saveObject(BOOKMARKED_ISSUES, this);
            }
        }
    }
}
