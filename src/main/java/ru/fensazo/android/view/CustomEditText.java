/*
 * Edit text that loads its typeface from app assets and routes error messages to an enclosing
 * TextInputLayout. Instances built in code use the font named by font_ptsans. Instances inflated
 * from XML read the font path from index 0 of the CustomTextView styleable, and use font_ptsans
 * when it is absent.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import ru.fensazo.android.R;

public class CustomEditText extends AppCompatEditText {
	public CustomEditText(Context context) {
		super(context);
		setCustomFont(context, getResources().getString(R.string.font_ptsans));
		setupCursor();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttribute(context, attrs);
		setupCursor();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFontAttribute(context, attrs);
		setupCursor();
	}

	private void setupCursor() {
		setCursorVisible(true);
	}

	private void applyFontAttribute(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		// Index 0 is the first attribute of the CustomTextView styleable. getString returns null
		// when the XML omits it, and setCustomFont treats null as a request for the default font.
		String customFont = a.getString(0);
		setCustomFont(context, customFont);
		// recycle returns the TypedArray to the shared pool, so it must come after the last read.
		a.recycle();
	}

	/**
	 * Returns false and keeps the current typeface if the asset cannot be loaded, for example when
	 * the path is wrong. Returns true once the typeface is applied.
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
		setTypeface(tf);
		return true;
	}

	/**
	 * The error goes to the parent TextInputLayout, not to this view. From JELLY_BEAN on, the
	 * layout is the parent of the frame it keeps this field in, or the cast throws. Below that,
	 * any failure is swallowed.
	 */
	public void setError(@StringRes int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			TextInputLayout parentInputTextLayout = (TextInputLayout) getParent().getParent();
			parentInputTextLayout.setError(getContext().getString(resId));
		} else {
			try {
				TextInputLayout parentInputTextLayout = (TextInputLayout) getParent();
				parentInputTextLayout.setError(getContext().getString(resId));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses the same parent routing as the resource-id overload, passing the text straight through.
	 * Passing null clears the error shown on the TextInputLayout.
	 */
	@Override
	public void setError(CharSequence error) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			TextInputLayout parentInputTextLayout = (TextInputLayout) getParent().getParent();
			parentInputTextLayout.setError(error);
		} else {
			try {
				TextInputLayout parentInputTextLayout = (TextInputLayout) getParent();
				parentInputTextLayout.setError(error);
			} catch (Exception e) {
			}
		}
	}
}
