package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * CustomTextView that tells a callback when its text has been drawn, so long texts can keep a
 * progress indicator up until they are on screen.
 */
public class RerenderCustomTextView extends CustomTextView {

	private DownloadManager.Callback callback;

	public RerenderCustomTextView(Context context) {
		super(context);
	}

	public RerenderCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RerenderCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The callback gets onSuccess once, after the next draw, and is then dropped. Setting it
	 * requests that draw.
	 */
	public void setCallback(DownloadManager.Callback callback) {
		this.callback = callback;
		invalidate();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (callback != null) {
			DownloadManager.Callback drawnCallback = callback;
			callback = null;
			drawnCallback.onSuccess(null);
		}
	}
}
