/*
 * Button subtype that only forwards the three standard view constructors to CustomButton and adds
 * no behavior of its own.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;

public class CustomGradientButton extends CustomButton {
	public CustomGradientButton(Context context) {
		super(context);
	}

	public CustomGradientButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGradientButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
