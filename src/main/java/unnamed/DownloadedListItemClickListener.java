/*
 * Plain click listener whose onClick calls IssueViewHolder2.forwardLongClick with the captured
 * holder, the adapter and the clicked view. The alternative listener with the same fields calls
 * forwardClick instead.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.DownloadedListLayout;

public final class DownloadedListItemClickListener implements View.OnClickListener {
  private final DownloadedListLayout.IssueViewHolder2 listener;
  private final ClickableRecyclerAdapter adapter;

  private DownloadedListItemClickListener(DownloadedListLayout.IssueViewHolder2 listener,
      ClickableRecyclerAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public static View.OnClickListener create(DownloadedListLayout.IssueViewHolder2 listener, ClickableRecyclerAdapter adapter) {
    return new DownloadedListItemClickListener(listener, adapter);
  }

  /**
   * Nothing is returned, because View.OnClickListener has no result. Only the long-click listeners
   * report whether they consumed the event.
   */
  @Override
  public void onClick(View view) {
    DownloadedListLayout.IssueViewHolder2.forwardLongClick(listener, adapter, view);
  }
}
