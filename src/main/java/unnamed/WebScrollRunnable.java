/*
 * Wraps WebScrollView.showButtonFor for one view in a Runnable, so showing the button can be
 * posted or delayed.
 */
package unnamed;

import ru.fensazo.android.view.WebScrollView;

public final class WebScrollRunnable implements Runnable {
    private final WebScrollView view;

    private WebScrollRunnable(WebScrollView view) {
        this.view = view;
    }

    public static Runnable create(WebScrollView view) {
        return new WebScrollRunnable(view);
    }

    @Override
    public void run() {
        WebScrollView.showButtonFor(view);
    }
}
