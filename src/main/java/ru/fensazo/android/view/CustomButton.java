/*
 * Loads a typeface from the app's assets onto the button. The one-argument constructor uses the
 * asset named by the font_ptsans string, and the attribute constructors read the path from layout
 * attributes. setCustomFont falls back to that same asset when the path is null.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import ru.fensazo.android.R;

/**
 * Button with an asset font, set the same way as on CustomEditText.
 */
public class CustomButton extends AppCompatButton {
	public CustomButton(Context context) {
		super(context);
		setCustomFont(context, getResources().getString(R.string.font_ptsans));
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttribute(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFontAttribute(context, attrs);
	}

	private void applyFontAttribute(Context context, AttributeSet attrs) {
		// Index 0 of the CustomTextView styleable is the font asset path; without one, PT Sans.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		String customFont = a.getString(0);
		setCustomFont(context, customFont);
		a.recycle();
	}

	/**
	 * Returns false and keeps the current typeface when loading throws, as for a path that names
	 * no asset; otherwise it applies the font and returns true.
	 */
	public boolean setCustomFont(Context context, String asset) {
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
		// Keeps the style, such as bold or italic, of the typeface already set; with none set yet,
		// the style is normal.
		setTypeface(tf, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
		return true;
	}
}
