/*
 * Text view that takes its typeface from app assets and can paint its text with a horizontal
 * three-color gradient. It can also fade out and back in when its text changes, and can trim
 * overflowing text word by word behind an ellipsis. Outside the layout editor, each constructor
 * sets the font. Only the three-argument constructor reads the gradient attribute; setGradient
 * applies the same shader from code.
 */
package ru.fensazo.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

public class CustomTextView extends AppCompatTextView {
	private boolean ellipsizeOverflow = false;

	public CustomTextView(Context context) {
		super(context);
		// Instances built in code use font_ptsans in normal style. Instances inflated from XML use
		// font_avenir_next with the XML textStyle.
		setCustomFont(context, getResources().getString(R.string.font_ptsans), Typeface.NORMAL);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttribute(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttribute(context, attrs);
		applyGradientAttribute(context, attrs);
	}

	private void applyGradientAttribute(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		// Index 1 of the CustomTextView styleable, false when absent.
		boolean gradient = a.getBoolean(1, false);
		if (gradient) {
			// The gradient runs 150 dp from the left edge, with its start, center and end colors
			// placed at 0, 0.5 and 1. CLAMP gives any text past 150 dp the end color.
			LinearGradient linearGradient = new LinearGradient(0, 0, AndroidUtils.dpToPx(150), 0,
					new int[]{getResources().getColor(R.color.start_gradient), getResources().getColor(R.color.center_gradient), getResources().getColor(R.color.end_gradient)},
					new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
			TextPaint textPaint = this.getPaint();
			textPaint.setShader(linearGradient);
		}
		a.recycle();
	}

	public void setTint(int color) {
	}

	/**
	 * false leaves any existing shader in place; only true installs one.
	 */
	public void setGradient(boolean gradient) {
		if (gradient) {
			LinearGradient linearGradient = new LinearGradient(0, 0, AndroidUtils.dpToPx(150), 0,
					new int[]{getResources().getColor(R.color.start_gradient), getResources().getColor(R.color.center_gradient), getResources().getColor(R.color.end_gradient)},
					new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
			TextPaint textPaint = this.getPaint();
			textPaint.setShader(linearGradient);
		}
	}

	private void applyFontAttribute(Context context, AttributeSet attrs) {
		if (this.isInEditMode()) {
			// custom fonts are not applied in the layout editor
			return;
		}

		// Reads android:textStyle directly from the XML attributes, falling back to NORMAL. A
		// value such as bold|italic arrives as combined flags.
		int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
		setCustomFont(context, getResources().getString(R.string.font_avenir_next), style);
	}

	/**
	 * Returns false and keeps the current typeface if the asset fails to load. The style goes to
	 * setTypeface, which fakes bold or italic when the font itself lacks them.
	 */
	public boolean setCustomFont(Context context, String asset, int style) {
		Typeface tf;
		try {
			if (asset != null) {
				tf = Typeface.createFromAsset(context.getAssets(), asset);
			} else {
				tf = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_ptsans));
			}
		} catch (Exception e) {
			return false;
		}
		setTypeface(tf, style);
		return true;
	}

	public void setEllipsizeOverflow(boolean ellipsize) {
		this.ellipsizeOverflow = ellipsize;
	}

	/**
	 * Takes alpha from 0 to 1 over 200 ms, starting after a 300 ms delay.
	 */
	public void animateViewFadeIn(AnimatorListenerAdapter listener) {
		final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
		anim.setDuration(200);
		anim.setStartDelay(300);
		anim.start();
	}

	public void animateViewFadeOut(AnimatorListenerAdapter listener) {
		final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
		anim.setDuration(200);
		if (listener != null) {
			anim.addListener(listener);
		}
		anim.start();
	}

	/**
	 * Does nothing when the text is unchanged. Otherwise the fade-out ends at 200 ms and its
	 * callback swaps the text then, and the fade-in begins at 300 ms. The new text therefore only
	 * becomes visible as alpha rises again.
	 */
	public void animateText(final String text) {
		if (!(getText().toString().equals(text))) {
			animateViewFadeOut(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					CustomTextView.this.setText(text);
				}
			});
			animateViewFadeIn(null);
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onDraw(Canvas canvas) {
		// drop the last word and append an ellipsis while the text overflows the view
		if (ellipsizeOverflow && getLayout().getHeight() > getHeight()) {
			// Each pass drops one trailing word and invalidates, and the next draw checks the
			// height again. This repeats until the text fits or no space is left. For example,
			// "one two three" becomes "one two…" and then "one…".
			int lastSpace = getText().toString().lastIndexOf(' ');
			if (lastSpace >= 0) {
				setText(getText().subSequence(0, lastSpace) + "…");
				invalidate();
			}
		}
		super.onDraw(canvas);
	}
}
