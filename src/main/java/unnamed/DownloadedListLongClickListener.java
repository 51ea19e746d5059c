/*
 * Long-click listener holding an IssueViewHolder2 and its adapter. It returns whatever
 * forwardQueryLongClick returns, which tells Android whether the long press was consumed. Its twin
 * forwards to forwardQueryLongClickHandled instead.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.DownloadedListLayout;

public final class DownloadedListLongClickListener implements View.OnLongClickListener {
  private final DownloadedListLayout.IssueViewHolder2 listener;
  private final ClickableRecyclerAdapter adapter;

  private DownloadedListLongClickListener(DownloadedListLayout.IssueViewHolder2 listener,
      ClickableRecyclerAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public static View.OnLongClickListener create(DownloadedListLayout.IssueViewHolder2 listener, ClickableRecyclerAdapter adapter) {
    return new DownloadedListLongClickListener(listener, adapter);
  }

  @Override
  public boolean onLongClick(View view) {
    return DownloadedListLayout.IssueViewHolder2.forwardQueryLongClick(listener, adapter, view);
  }
}
