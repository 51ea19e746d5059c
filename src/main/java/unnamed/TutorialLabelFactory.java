/*
 * A shared, stateless LabelFactory for TutorialView: each newLabel call builds a fresh
 * AppCompatTextView on the given context, so no label instance is ever shared.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.widget.TextView;

import ru.fensazo.android.view.TutorialView;

public final class TutorialLabelFactory implements TutorialView.LabelFactory {
    private static final TutorialLabelFactory INSTANCE = new TutorialLabelFactory();

    private TutorialLabelFactory(){}

    public static TutorialView.LabelFactory instance() {
        return INSTANCE;
    }

    @Override
    public TextView newLabel(Context context) {
        return new AppCompatTextView(context);
    }
}
