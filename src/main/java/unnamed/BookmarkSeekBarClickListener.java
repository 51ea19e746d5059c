package unnamed;

import android.view.View;

import ru.fensazo.android.view.previewseekbar.BookmarkSeekBar;

/**
 * Click handler bound to one bar. Both the bar and the clicked view go to bookmarkClickOf.
 */
public final class BookmarkSeekBarClickListener implements View.OnClickListener {
    private final BookmarkSeekBar bar;

    private BookmarkSeekBarClickListener(BookmarkSeekBar bar) {
        this.bar = bar;
    }

    /**
     * Creates a new {@code View.OnClickListener} that passes clicks on to the given bar.
     *
     * @param bar the bar that handles the clicks
     * @return a new {@code View.OnClickListener} bound to {@code bar}
     */
    public static View.OnClickListener create(BookmarkSeekBar bar) {
        return new BookmarkSeekBarClickListener(bar);
    }

    @Override
    public void onClick(View view) {
        BookmarkSeekBar.bookmarkClickOf(bar, view);
    }
}
