/*
 * Counterpart of WebScrollRunnable: a Runnable that calls WebScrollView.hideButtonFor on the view
 * captured by create, so hiding can be posted or delayed.
 */
package unnamed;

import ru.fensazo.android.view.WebScrollView;

public final class WebScrollTaskRunnable implements Runnable {
    private final WebScrollView view;

    private WebScrollTaskRunnable(WebScrollView view) {
        this.view = view;
    }

    public static Runnable create(WebScrollView view) {
        return new WebScrollTaskRunnable(view);
    }

    @Override
    public void run() {
        WebScrollView.hideButtonFor(view);
    }
}
