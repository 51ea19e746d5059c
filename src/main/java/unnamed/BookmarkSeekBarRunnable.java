/*
 * Defers BookmarkSeekBar.resetPushedOf for one bar: create binds the bar, and each run of the
 * returned Runnable calls the static reset with it.
 */
package unnamed;

import ru.fensazo.android.view.previewseekbar.BookmarkSeekBar;

public final class BookmarkSeekBarRunnable implements Runnable {
    private final BookmarkSeekBar bar;

    private BookmarkSeekBarRunnable(BookmarkSeekBar bar) {
        this.bar = bar;
    }

    public static Runnable create(BookmarkSeekBar bar) {
        return new BookmarkSeekBarRunnable(bar);
    }

    @Override
    public void run() {
        BookmarkSeekBar.resetPushedOf(bar);
    }
}
