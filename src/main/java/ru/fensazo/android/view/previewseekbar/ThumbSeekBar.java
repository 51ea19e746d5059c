package ru.fensazo.android.view.previewseekbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.fensazo.android.R;

public class ThumbSeekBar extends DiscreteSeekBar
{
	public ThumbSeekBar(Context context)
	{
		super(context);
		// Only the two-argument constructor also paints the track and scrubber white.
		setThumbColor(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
	}

	public ThumbSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setThumbColor(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
		setTrackColor(getResources().getColor(R.color.white));
		setScrubberColor(getResources().getColor(R.color.white));
	}

	public ThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setThumbColor(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
	}

	/**
	 * Lets BookmarkSeekBar read the thumb's bounds to place the bookmark.
	 */
	public Drawable getSeekBarThumb()
	{
		return getThumb();
	}
}
