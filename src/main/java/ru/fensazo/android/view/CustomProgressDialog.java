/*
 * Full-screen progress dialog in the light theme with a transparent window. It shows the
 * dialog_custom_progress layout in place of the standard progress content.
 */
package ru.fensazo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import ru.fensazo.android.R;

public class CustomProgressDialog extends ProgressDialog {

	/**
	 * Takes effect only if set before the dialog is first created. On KitKat and later, true also
	 * hides the status bar.
	 */
	public boolean sbIsHided;

	public CustomProgressDialog(Context context) {
		super(context, android.R.style.Theme_Light);
	}

	public static CustomProgressDialog create(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes the window itself invisible, so only the layout's own drawing shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().getDecorView().setSystemUiVisibility(sbIsHided
					? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					: View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// Called after super.onCreate, so it replaces the content ProgressDialog has just built.
		setContentView(R.layout.dialog_custom_progress);
	}
}
