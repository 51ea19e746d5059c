/*
 * Reacts to an issue being chosen in an IssuesListLayout by passing that issue, with the captured
 * BookmarksLayout, to delegateLoadBookmarkedPages.
 */
package unnamed;


import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.IssuesListLayout;

public final class BookmarksIssueSelectListener implements IssuesListLayout.ItemSelectListener {
  private final BookmarksLayout layout;

  private BookmarksIssueSelectListener(BookmarksLayout layout) {
    this.layout = layout;
  }

  public static IssuesListLayout.ItemSelectListener create(BookmarksLayout layout) {
    return new BookmarksIssueSelectListener(layout);
  }

  /**
   * The issue arrives exactly as the list supplies it, and no null check is made here.
   */
  @Override
  public void onSelect(IssueObject issue) {
    BookmarksLayout.delegateLoadBookmarkedPages(layout, issue);
  }
}
