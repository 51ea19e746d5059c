/*
 * Hooks a ViewTreeObserver scroll callback to one WebScrollView, so that each scroll change in
 * that tree runs WebScrollView.checkBottom for the captured view.
 */
package unnamed;

import android.view.ViewTreeObserver;

import ru.fensazo.android.view.WebScrollView;

public final class WebScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    private final WebScrollView view;

    private WebScrollChangedListener(WebScrollView view) {
        this.view = view;
    }

    public static ViewTreeObserver.OnScrollChangedListener create(WebScrollView view) {
        return new WebScrollChangedListener(view);
    }

    @Override
    public void onScrollChanged() {
        WebScrollView.checkBottom(view);
    }
}
