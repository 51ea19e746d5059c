package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of ArticlesPagerLayout. It pages as a plain ViewPager does.
 */
public class SmartViewPager extends ViewPager {
	public SmartViewPager(Context context) {
		super(context);
	}

	public SmartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
