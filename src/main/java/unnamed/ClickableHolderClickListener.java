/*
 * Pairs a ClickableViewHolder with a ClickableRecyclerAdapter. On each click it calls
 * ClickableViewHolder.handleClick with both of them and the clicked view.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.ClickableViewHolder;

public final class ClickableHolderClickListener implements View.OnClickListener {
  /**
   * Both references are fixed at creation, so the listener points at the same holder and adapter
   * for its whole life.
   */
  private final ClickableViewHolder holder;
  private final ClickableRecyclerAdapter adapter;

  private ClickableHolderClickListener(ClickableViewHolder holder,
      ClickableRecyclerAdapter adapter) {
    this.holder = holder;
    this.adapter = adapter;
  }

  public static View.OnClickListener create(ClickableViewHolder holder, ClickableRecyclerAdapter adapter) {
    return new ClickableHolderClickListener(holder, adapter);
  }

  @Override
  public void onClick(View view) {
    ClickableViewHolder.handleClick(holder, adapter, view);
  }
}
