/*
 * CustomTextView subtype in which each constructor calls the init hook after the parent
 * constructor has finished. The hook currently does nothing.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;

public class CustomGradientTextView extends CustomTextView {
	public CustomGradientTextView(Context context) {
		super(context);
		init();
	}

	public CustomGradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomGradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void init() {
	}
}
