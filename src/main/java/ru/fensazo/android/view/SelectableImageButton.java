/*
 * Turns an image button into a Checkable whose checked state is the view's selected state, drawing
 * one of two drawables through a StateListDrawable. The drawables and the dontToggle flag come
 * from styled attributes. Every constructor puts a shared listener into the framework's click
 * slot, and setOnClickListener only stores the caller's listener in a field. handleClick toggles
 * the state unless toggling is off, then calls the stored listener.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

import ru.fensazo.android.R;

import unnamed.SelectableButtonClickListener;

/**
 * Image button with the ability to react to pressing
 * and which preserves its state.
 */
@SuppressWarnings("deprecation")
public class SelectableImageButton extends ImageButton implements Checkable {
    /**
     * Internal listener that toggles the state and forwards the click
     */
    private static final OnClickListener NO_OP_CLICK_LISTENER = SelectableButtonClickListener.instance();
    /**
     * Listener that will be called when clicked
     */
    OnClickListener clickListener;

    /**
     * Drawable resource for checked status
     */
    private Drawable checkedDrawable;

    /**
     * Drawable resource for an unchecked status
     */
    private Drawable uncheckedDrawable;

    /**
     * should state toggling?
     */
    private boolean dontToggle = false;

    /**
     * Stores the listener that is called after toggling
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The framework's slot keeps the internal listener, and passing null only clears the
        // stored one.
        clickListener = listener;
    }

    @Override
    public boolean hasOnClickListeners() {
        // Answers from the stored field, because the framework's slot always holds the internal
        // listener once a constructor has finished.
        return clickListener != null;
    }

    public SelectableImageButton(Context context) {
        super(context);
        // Without attributes no StateListDrawable is built, and the image is whatever the base
        // class set.
        initFromAttributes(null);
    }

    public SelectableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initFromAttributes reads indexes 0, 1 and 2 by position: unchecked drawable, checked
        // drawable, then dontToggle. The styleable's attribute order must match that.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectableImageButton);
        initFromAttributes(typedArray);
    }

    public SelectableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectableImageButton, defStyle, 0);
        initFromAttributes(typedArray);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectableImageButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectableImageButton, defStyle, defStyleRes);
        initFromAttributes(typedArray);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public boolean isChecked() {
        // Because checked means selected, state_selected in the StateListDrawable follows
        // setChecked and toggle.
        return isSelected();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    public void setDontToggle(boolean dontToggle) {
        this.dontToggle = dontToggle;
    }

    @Override
    public void toggle() {
        // When dontToggle is set, clicks still reach the stored listener but leave the state
        // unchanged. setChecked still changes it.
        if (!dontToggle) {
            setSelected(!isSelected());
        }
    }


    private void initFromAttributes(TypedArray typedArray) {
        if (typedArray != null) {
            uncheckedDrawable = typedArray.getDrawable(0);
            checkedDrawable = typedArray.getDrawable(1);
            dontToggle = typedArray.getBoolean(2, false);
            // The array is recycled only after all three reads and must not be used again.
            typedArray.recycle();
            updateStateDrawable();
        }
        // The call goes to super, bypassing the override that would only store the listener.
        super.setOnClickListener(NO_OP_CLICK_LISTENER);
    }


    private void updateStateDrawable() {
        StateListDrawable d = new StateListDrawable();
        // The unselected drawable matches whenever state_selected is absent, and the selected one
        // when it is present.
        d.addState(new int[]{-android.R.attr.state_selected}, uncheckedDrawable);
        d.addState(new int[]{android.R.attr.state_selected}, checkedDrawable);
        setImageDrawable(d);
    }


    private static void performToggleClick(View v) {
        SelectableImageButton button = (SelectableImageButton) v;
        // The cast assumes v is a SelectableImageButton. The state flips before the stored
        // listener runs, so that listener sees the new state.
        button.toggle();
        if (button.clickListener != null) {
            button.clickListener.onClick(v);
        }
    }

    public static void handleClick(View v) {
        performToggleClick(v);
    }
}
