package ru.fensazo.android.api.object;

import java.util.ArrayList;

/**
 * A page of articles: {"count":57,"items":[ArticleObject, ...],"issues":[IssueObject, ...],
 * "magazines":[MagazineObject, ...]}. count is the total on the server; issues and magazines are
 * those the articles belong to (an article names its issue by issue_id, an issue its magazine by
 * magazine_id). DownloadManager keeps it as JSON (the issue's table of contents).
 */
public class ArticlesResponse extends FensazoResponse {
    public int count;
    public ArrayList<ArticleObject> items;
    public ArrayList<IssueObject> issues;
    public ArrayList<MagazineObject> magazines;

    public IssueObject getIssueById(String id) {
        if (issues != null && id != null) {
            for (IssueObject issue : issues) {
                if (Integer.toString(issue.id).equals(id)) {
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
}
