/*
 * Long-click listener for an IssueViewHolder2 and its adapter. The boolean from
 * forwardQueryLongClickHandled is returned directly.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.DownloadedListLayout;

public final class DownloadedListAltLongClickListener implements View.OnLongClickListener {
  private final DownloadedListLayout.IssueViewHolder2 listener;
  private final ClickableRecyclerAdapter adapter;

  private DownloadedListAltLongClickListener(DownloadedListLayout.IssueViewHolder2 listener,
      ClickableRecyclerAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public static View.OnLongClickListener create(DownloadedListLayout.IssueViewHolder2 listener,
      ClickableRecyclerAdapter adapter) {
    return new DownloadedListAltLongClickListener(listener, adapter);
  }

  /**
   * Android treats a true result as consuming the long press. That returned value therefore
   * decides whether the normal click also follows.
   */
  @Override
  public boolean onLongClick(View view) {
    return DownloadedListLayout.IssueViewHolder2.forwardQueryLongClickHandled(listener, adapter, view);
  }
}
