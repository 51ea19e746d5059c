package ru.fensazo.android.view.previewseekbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewParent;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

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

	/**
	 * Moves the thumb to progress and pins the enclosing BookmarkSeekBar's bookmark at the thumb's
	 * new place, so a tap on the bookmark comes back to this progress.
	 */
	public void setProgressAndBookmark(int progress)
	{
		setProgress(progress);
		ViewParent parent = getParent();
		while (parent != null && !(parent instanceof BookmarkSeekBar))
			parent = parent.getParent();
		if (parent != null)
		{
			BookmarkSeekBar bookmarkSeekBar = (BookmarkSeekBar) parent;
			// Same place as BookmarkSeekBar takes on progress changes: 8 dp left of the thumb centre.
			bookmarkSeekBar.bookmarkOffset = getSeekBarThumb().getBounds().centerX() - AndroidUtils.dpToPxExt(8);
			bookmarkSeekBar.moveBookmark();
		}
	}
}
