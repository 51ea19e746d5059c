/*
 * Starts ReaderActivity for an article, passing the issue, and optionally the magazine and a fully
 * downloaded issue, as Gson JSON strings plus the article id. A null issue shows an unknown-error
 * toast and starts nothing.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;

public abstract class Articles {

    /**
     * Private and throwing, so the class cannot be created even through reflection; it only holds
     * static methods.
     */
    private Articles() {
        throw new AssertionError();
    }

    /**
     * Extras are keyed "magazine", "issue" and "articleId"; the magazine extra is left out
     * entirely when magazine is null.
     */
    public static void openInReader(Context context, IssueObject issue, int articleId,
                                    MagazineObject magazine) {
        if (issue == null) {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, ReaderActivity.class);
        if (magazine != null)
            intent.putExtra("magazine", new Gson().toJson(magazine));
        intent.putExtra("issue", new Gson().toJson(issue));
        intent.putExtra("articleId", articleId);
        context.startActivity(intent);
    }

    /**
     * Same as openInReader, but adds a "fullIssue" JSON extra when one is given.
     */
    public static void openInReaderOffline(Context context, IssueObject issue, FullIssue fullIssue,
                                           int articleId, MagazineObject magazine) {
        if (issue == null) {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, ReaderActivity.class);
        if (magazine != null)
            intent.putExtra("magazine", new Gson().toJson(magazine));
        intent.putExtra("issue", new Gson().toJson(issue));
        if (fullIssue != null)
            intent.putExtra("fullIssue", new Gson().toJson(fullIssue));
        intent.putExtra("articleId", articleId);
        context.startActivity(intent);
    }

}
