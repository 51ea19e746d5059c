/*
 * A RelativeLayout that inflates a ThumbSeekBar and a bookmark view, and keeps the thumb's current
 * progress and horizontal position. moveBookmark pins the bookmark at that position, and tapping
 * the bookmark jumps the seek bar back to the pinned progress. The wrapped listener refreshes
 * bookmarkOffset and progress on every change, so moveBookmark pins wherever the thumb last
 * reported. pushed marks a touch or bookmark jump in progress and is passed on as the listener's
 * fromUser flag.
 */
package ru.fensazo.android.view.previewseekbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

public class BookmarkSeekBar extends RelativeLayout
{
	private RelativeLayout bookmarkLayout;
	private ThumbSeekBar seekBar;
	private DiscreteSeekBar.OnProgressChangeListener progressListener;

	/**
	 * Left margin that moveBookmark gives the bookmark. It starts at 12 dp and is replaced by the
	 * thumb centre minus 8 dp after the first progress change or touch release.
	 */
	int bookmarkOffset = AndroidUtils.dpToPxExt(12);
	int progress = 0;

	public int bookmarkPosition = 0;
	public boolean pushed;
	public boolean animationEnd = true;
	public boolean point = false;

	public BookmarkSeekBar(Context context)
	{
		super(context);
		init();
	}

	public BookmarkSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BookmarkSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public void setMax(int maxPosition)
	{
		seekBar.setMax(maxPosition);
	}

	public void setProgressPosition(int position)
	{
		progress = position;
		seekBar.setProgress(position);
	}

	public void setProgressPositionWithBookmark(int position)
	{
		progress = position;
		seekBar.setProgressAndBookmark(position);
	}

	public void moveBookmark()
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bookmarkLayout.getLayoutParams();
		layoutParams.setMargins(bookmarkOffset, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		bookmarkLayout.setLayoutParams(layoutParams);
		// The progress remembered here is what a bookmark tap restores.
		bookmarkPosition = progress;
	}

	public void init()
	{
		inflate(getContext(), R.layout.bookmark_seek_bar, this);

		bookmarkLayout = (RelativeLayout) findViewById(R.id.bookmark);
		seekBar = (ThumbSeekBar) findViewById(R.id.seek_bar);

		bookmarkLayout.setOnClickListener(this::onBookmarkClick);
		bookmarkLayout.setVisibility(GONE);
	}

	private void onBookmarkClick(View v)
	{
		pushed = true;
		animationEnd = false;

		seekBar.setProgress(bookmarkPosition);
		// pushed stays true for 200 ms, so progress events caused by this jump reach the listener
		// as user changes.
		new Handler().postDelayed(this::resetPushed, 200);
	}

	private void resetPushed()
	{
		pushed = false;
	}

	public void setOnSeekBarChangeListener(DiscreteSeekBar.OnProgressChangeListener listener)
	{
		progressListener = listener;
		seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
		{
			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
			{
				// For example, a thumb centred at 300 px with 8 dp = 16 px gives a margin of 284
				// px.
				bookmarkOffset = ((ThumbSeekBar) seekBar).getSeekBarThumb().getBounds().centerX() - AndroidUtils.dpToPxExt(8);
				progress = value;
				if (listener != null)
					listener.onProgressChanged(seekBar, value, pushed);
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar)
			{
				pushed = true;
				animationEnd = false;
				if (listener != null)
					listener.onStartTrackingTouch(seekBar);

			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar)
			{
				bookmarkOffset = ((ThumbSeekBar) seekBar).getSeekBarThumb().getBounds().centerX() - AndroidUtils.dpToPxExt(8);
				pushed = false;
				animationEnd = true;
				if (listener != null)
					listener.onStopTrackingTouch(seekBar);
			}
		});
	}
}
