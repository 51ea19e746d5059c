/*
 * Click listener that calls IssueViewHolder2.forwardClick with the captured holder, its
 * ClickableRecyclerAdapter and the clicked view. It pairs with DownloadedListItemClickListener,
 * which holds the same two objects but calls forwardLongClick instead.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.DownloadedListLayout;

public final class DownloadedListItemAltClickListener implements View.OnClickListener {
  private final DownloadedListLayout.IssueViewHolder2 listener;
  private final ClickableRecyclerAdapter adapter;

  private DownloadedListItemAltClickListener(DownloadedListLayout.IssueViewHolder2 listener,
      ClickableRecyclerAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public static View.OnClickListener create(DownloadedListLayout.IssueViewHolder2 listener, ClickableRecyclerAdapter adapter) {
    return new DownloadedListItemAltClickListener(listener, adapter);
  }

  @Override
  public void onClick(View view) {
    DownloadedListLayout.IssueViewHolder2.forwardClick(listener, adapter, view);
  }
}
