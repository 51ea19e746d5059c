/*
 * Attaches one issue to a popup menu. Each selected MenuItem is passed, with the adapter and the
 * issue, to the static forwardMenuItemSelected, and its boolean goes back to PopupMenu.
 */
package unnamed;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;


import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Popup menu listener bound to one issue. forwardMenuItemSelected decides the result.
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

  /**
   * PopupMenu reads true as meaning the item was handled, and the result is passed back without
   * change.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return DownloadedListLayout.IssueAdapter.forwardMenuItemSelected(listener, issue, item);
  }
}
