package ru.fensazo.android.activity;

import android.os.Bundle;

import com.google.gson.Gson;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Hosts ReaderFragment in fragments_layout. The starters' extras ("issue", "magazine",
 * "articleId", "fullIssue") become the fragment's arguments, plus the "title" it shows.
 * Back goes to the fragment first (BaseActivity.onBackPressed).
 */
public class ReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle(getIntent().getExtras());
            IssueObject issue = new Gson().fromJson(arguments.getString("issue"), IssueObject.class);
            MagazineObject magazine = new Gson().fromJson(arguments.getString("magazine"), MagazineObject.class);
            arguments.putString("title", magazine == null ? "" : magazine.name + " " + issue.getShortNumAndDate(magazine));
            ReaderFragment fragment = new ReaderFragment();
            fragment.setArguments(arguments);
            AndroidUtils.openFragment(this, fragment, "reader");
        }
    }
}
