package unnamed;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import java.lang.invoke.LambdaForm$Hidden;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Popup menu listener bound to one issue. onMenuItemBridge decides the result.
 */
public final class DownloadedListMenuItemListener implements PopupMenu.OnMenuItemClickListener {
  private final DownloadedListLayout.IssueAdapter listener;
  private final IssueObject issue;

  private DownloadedListMenuItemListener(DownloadedListLayout.IssueAdapter listener, IssueObject issue) {
    this.listener = listener;
    this.issue = issue;
  }

  public static PopupMenu.OnMenuItemClickListener create(DownloadedListLayout.IssueAdapter listener, IssueObject issue) {
    return new DownloadedListMenuItemListener(listener, issue);
  }

  @Override
  @LambdaForm$Hidden
  public boolean onMenuItemClick(MenuItem item) {
    // True tells the menu that the item was handled.
    return DownloadedListLayout.IssueAdapter.onMenuItemBridge(listener, issue, item);
  }
}
