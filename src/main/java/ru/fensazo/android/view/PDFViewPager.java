package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The reader's page pager, inflated from the reader layout. It pages as a plain ViewPager does.
 */
public class PDFViewPager extends ViewPager {
	public PDFViewPager(Context context) {
		super(context);
	}

	public PDFViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
