/*
 * Builds custom header and body views for alert dialogs, each inflated from a layout with the
 * application context rather than an activity context. Each static builder fills the view it
 * inflated from resource ids and returns it with no parent, for the caller to hand to a dialog. A
 * title id of -1 hides the title row instead of loading a string. The dialog class itself only
 * forwards its constructors to the support AlertDialog.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;

public class CustomAlertDialog extends AlertDialog {
	protected CustomAlertDialog(Context context) {
		super(context);
	}

	protected CustomAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Both ints are resource ids, not raw values: the color id is resolved to a background color
	 * for the inflated header, and the drawable id becomes the icon image.
	 */
	public static View getCustomTitle(int color, int icon_ref) {
		LayoutInflater li = (LayoutInflater) FensazoApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom_header = li.inflate(R.layout.alert_header, null);
		custom_header.setBackgroundColor(FensazoApp.getAppContext().getResources().getColor(color));
		ImageView icon = (ImageView) custom_header.findViewById(R.id.icon);
		icon.setImageDrawable(FensazoApp.getAppContext().getResources().getDrawable(icon_ref));
		return custom_header;
	}

	public static View getCustomView(int color, int icon, int title, int content) {
		Resources res = FensazoApp.getAppContext().getResources();
		LayoutInflater li = (LayoutInflater) FensazoApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom_view = li.inflate(R.layout.alert_view, null);
		TextView custom_title = (TextView) custom_view.findViewById(R.id.title);
		// -1 means no title. The title view is set to GONE so it takes no space, and Resources is
		// never asked for a string that does not exist.
		if (title != -1) {
			custom_title.setText(res.getString(title));
		} else {
			custom_title.setVisibility(View.GONE);
		}
		TextView custom_content = (TextView) custom_view.findViewById(R.id.content);
		custom_content.setText(res.getString(content));
		return custom_view;
	}

	public static View getCustomErrorView(int color, int icon, int title, int content) {
		Resources res = FensazoApp.getAppContext().getResources();
		LayoutInflater li = (LayoutInflater) FensazoApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom_view = li.inflate(R.layout.alert_error_view, null);
		TextView custom_content = (TextView) custom_view.findViewById(R.id.content);
		custom_content.setText(res.getString(content));
		return custom_view;
	}

	/**
	 * This variant takes styled text, so spans such as links survive on the content view.
	 * LinkMovementMethod is what makes link spans respond to taps.
	 */
	public static View getCustomErrorView(int color, int icon, int title, SpannableString content) {
		Resources res = FensazoApp.getAppContext().getResources();
		LayoutInflater li = (LayoutInflater) FensazoApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom_view = li.inflate(R.layout.alert_error_view, null);
		TextView custom_title = (TextView) custom_view.findViewById(R.id.title);
		if (title != -1) {
			custom_title.setText(res.getString(title));
		} else {
			custom_title.setVisibility(View.GONE);
		}
		LinearLayout content_layout = (LinearLayout) custom_view.findViewById(R.id.content_layout);
		TextView custom_content = (TextView) custom_view.findViewById(R.id.content);
		// The cast holds only while content_layout sits inside a LinearLayout in alert_error_view;
		// its layout params are then LinearLayout ones.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content_layout.getLayoutParams();
		// Copies the top margin to the bottom, so the content block gets equal space above and
		// below it.
		lp.bottomMargin = lp.topMargin;
		content_layout.setLayoutParams(lp);
		custom_content.setText(content);
		custom_content.setMovementMethod(LinkMovementMethod.getInstance());
		return custom_view;
	}

}
