/*
 * Text view that fires its click listener from its own touch listener when the finger lifts, and
 * drops to half opacity while disabled. A view whose background is a StateListDrawable gets
 * neither behavior.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomClickableTextView extends CustomTextView {

	private OnClickListener clickListener;

	public CustomClickableTextView(Context context) {
		super(context);
		initTouch();
	}

	public CustomClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}

	public CustomClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initTouch();
	}

	private void initTouch() {
		setTransformationMethod(null);
		// Only backgrounds that are not StateListDrawables get the alpha dimming and the touch
		// listener.
		if (!(getBackground() instanceof StateListDrawable)) {
			dimmable = true;
			setOnTouchListener(touchListener);
		}
	}

	boolean dimmable = false;


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (dimmable) {
			if (enabled) {
				setAlpha(1.0f);
			} else {
				setAlpha(0.5f);
			}
		}
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (clickListener != null) {
						clickListener.onClick(v);
					}
					break;
			}
			// Returning true consumes the touch, so the view's own onTouchEvent does not also
			// deliver the click to the listener. With no listener set, the touch falls through to
			// normal handling.
			return (clickListener != null);
		}
	};

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		clickListener = l;
	}
}
