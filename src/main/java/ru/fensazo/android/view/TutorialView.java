/*
 * Lays out tutorial labels in a vertical column and draws hairlines from some of them to target
 * views elsewhere in the same window. Labels come from a settable LabelFactory, falling back to a
 * shared default, and are appended as children in call order. Each linked label gets a Connector.
 * dispatchDraw paints the children and then every connector on top, and each connector re-reads
 * window positions on every draw, so lines follow targets after layout changes. ElbowConnector
 * first draws a short hook beside the label's centered text, then takes the shared two-segment
 * route.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.TutorialLabelFactory;

public class TutorialView extends LinearLayout {

    /**
     * Shared by all instances and computed once when the class loads; it separates a line's start
     * from the label's right edge.
     */
    private static final int horizontalGap;
    /**
     * Negative, so a line stops short of the target's edge instead of touching it.
     */
    private static final int verticalOffset;
    private static LabelFactory defaultLabelFactory;

    static {
        horizontalGap = AndroidUtils.dpToPx(10);
        verticalOffset = -AndroidUtils.dpToPx(10);
        defaultLabelFactory = TutorialLabelFactory.instance();
    }

    private LabelFactory labelFactory;
    /**
     * One paint for every connector; its color comes from setHairlineColor.
     */
    private Paint linePaint = new Paint();
    /**
     * Filled only by addNode and addCustomNode, in call order, and drawn in that order.
     */
    private List<Connector> connectors = new ArrayList<Connector>();

    public TutorialView(Context context) {
        super(context);
        initOrientation();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOrientation();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOrientation();
    }

    private void initOrientation() {
        setOrientation(VERTICAL);
    }

    /**
     * Adds a large centered text without a connector line.
     */
    public void addBigText(@StringRes int stringId) {
        // Zero height with weight 1 makes the label share leftover vertical space with other
        // weighted children, so several big texts split it equally.
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        TextView text = createLabel();
        text.setText(getContext().getString(stringId));
        text.setTextSize(24);
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    public TextView addNode(@StringRes int textId, View target) {
        AndroidUtils.require(target, "target view cannot be null");
        // Resolves the string resource and delegates, so both overloads build the same
        // wrap-content label with a plain Connector.
        return addNode(getContext().getString(textId), target);
    }


    /**
     * Returns the label so the caller can style it further; the line runs right from the label,
     * then vertically to a point near the target's bottom, centered on it horizontally.
     */
    public TextView addNode(CharSequence text, View target) {
        TextView label = createLabel();
        label.setText(text);
        label.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label);
        connectors.add(new Connector(label, target));
        // Requests a redraw so dispatchDraw paints the new connector even if no layout pass
        // follows.
        invalidate();
        return label;
    }

    /**
     * Adds a full-width centered label connected to the target by an elbow line.
     */
    public void addCustomNode(@StringRes int stringId, View target) {
        AndroidUtils.require(target, "target view cannot be null");
        TextView label = createLabel();
        label.setText(getContext().getString(stringId));
        label.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // ElbowConnector relies on this centering when it works out where the text ends inside
        // this full-width label.
        label.setGravity(Gravity.CENTER);
        addView(label);
        connectors.add(new ElbowConnector(label, target));
        invalidate();

    }

    private TextView createLabel() {
        // A factory set later affects only labels created after it; existing labels are kept.
        return labelFactory == null ? defaultLabelFactory.newLabel(getContext())
                : labelFactory.newLabel(getContext());
    }

    public void setHairlineColor(@ColorInt int hairlineColor) {
        // There is no invalidate here, so the new color shows on the next redraw.
        linePaint.setColor(hairlineColor);
    }

    public void setLabelFactory(LabelFactory labelFactory) {
        this.labelFactory = labelFactory;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so connector lines appear above them.
        super.dispatchDraw(canvas);
        for (Connector connector : connectors) {
            connector.draw(canvas);
        }
    }

    class Connector {
        final View label;
        final View target;
        /**
         * Scratch coordinates in this view's space, rewritten by every measure(); ElbowConnector
         * edits them after measuring, which works because each draw measures again.
         */
        int startX;
        int startY;
        int endX;
        int endY;

        Connector(View label, View target) {
            this.label = label;
            this.target = target;
        }

        void draw(Canvas canvas) {
            measure();
            drawLines(canvas);
        }

        /**
         * Both locations are window coordinates; subtracting this view's own window position turns
         * them into canvas coordinates, so the target may live outside this layout. Example with a
         * gap of 20 px and an offset of -20: a label at (0,100) sized 200x40 gives start
         * (220,120), and a target at (400,600) sized 100x80 gives end (450,660).
         */
        void measure() {
            final int[] rootLocation = new int[2];
            TutorialView.this.getLocationInWindow(rootLocation);

            final int[] loc = new int[2];
            label.getLocationInWindow(loc);
            startX = loc[0] - rootLocation[0] + label.getWidth() + horizontalGap;
            startY = loc[1] - rootLocation[1] + label.getHeight()/2;

            target.getLocationInWindow(loc);
            endX = loc[0] - rootLocation[0] + target.getWidth()/2;
            endY = loc[1] - rootLocation[1] + target.getHeight() + verticalOffset;
        }

        void drawLines(Canvas canvas) {
            // The route is a horizontal run at the label's mid-height to the target's center
            // column, then a vertical run to endY; in the example, (220,120)-(450,120), then
            // (450,120)-(450,660).
            canvas.drawLine(startX, startY, endX, startY, linePaint);
            canvas.drawLine(endX, startY, endX, endY, linePaint);
        }
    }

    /**
     * <label><-------handL
     *                 L-----handT-->
     */
    class ElbowConnector extends Connector {
        ElbowConnector(View label, View target) {
            super(label, target);
        }

        @Override
        void draw(Canvas canvas) {
            measure();

            //шаг 1. ручка к центру label
            Rect textBounds = new Rect();
            // The cast holds because addCustomNode only passes labels made by createLabel.
            TextView textView = (TextView) label;
            textView.getPaint().getTextBounds(textView.getText().toString(), 0,
                    textView.getText().length(), textBounds);
            // This is half the width the centered text leaves unused; subtracting it moves the
            // start from label edge plus gap to text edge plus gap. Example: label width 300 and
            // text width 100 give an offset of 100.
            int offset = (label.getWidth() - textBounds.width()) / 2;
            startX -= offset;

            //шаг 2. ручка
            int handleLength = horizontalGap / 2;
            // The hook is half the gap long and runs right from that start; startX then moves to
            // its end.
            canvas.drawLine(startX, startY, startX+handleLength, startY, linePaint);
            startX += handleLength;

            //шаг 3. опустим ручку до низа label
            int labelBottomY = startY + label.getHeight() - label.getHeight()/2;
            // labelBottomY is the label's bottom: startY is mid-height, and adding height minus
            // half height lands exactly on the bottom, odd heights included.
            canvas.drawLine(startX, startY, startX, labelBottomY, linePaint);

            //шаг 4. тянем ручку к target
            startY = labelBottomY;
            // Moves the end from near the target's bottom to verticalOffset from its top, so the
            // final vertical run stops above the target.
            endY -=  (target.getHeight());

            // The shared route now starts at the hook's lower end.
            drawLines(canvas);
        }
    }

    /**
     * Called once per added label with this view's context.
     */
    public interface LabelFactory {
        TextView newLabel(Context context);
    }
}
