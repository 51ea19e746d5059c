/*
 * Binds MainFragment's three annotated views from a source through Butter Knife's Finder. Each
 * view is fetched with findRequiredView and cast to its field type. The returned InnerUnbinder
 * later nulls those same fields.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class MainFragment$$ViewBinder<T extends MainFragment> implements ViewBinder<T> {
	
	@Override
	public butterknife.Unbinder bind(Finder finder, T target, Object source) {
		// The unbinder holds the target so it can clear the fields set below.
		MainFragment$$ViewBinder.InnerUnbinder unbinder = new InnerUnbinder<>(target);
		target.testImage = (ImageView) (finder.castView((View) finder.findRequiredView(source, R.id.test_image, "field 'testImage'"), R.id.test_image, "field 'testImage'"));
		target.toolbar = (Toolbar) (finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'"));
		target.mainContentLayout = (RelativeLayout) (finder.castView((View) finder.findRequiredView(source, R.id.main_content_layout, "field 'mainContentLayout'"), R.id.main_content_layout, "field 'mainContentLayout'"));
		return (Unbinder) unbinder;
	}
	
	/**
	 * One-shot unbinder: a second unbind finds target null and throws IllegalStateException.
	 */
	public static final class InnerUnbinder<T extends MainFragment> implements butterknife.Unbinder {
		private T target;
		
		protected InnerUnbinder(T target) {
			super();
			this.target = target;
		}

		@Override
		public final void unbind() {
			if (target == null) {
				throw new IllegalStateException("Bindings already cleared.");
			} else {
				target.testImage = null;
				target.toolbar = null;
				target.mainContentLayout = null;
				// Dropping the target reference marks the bindings as cleared.
				target = null;
			}
		}
	}
}
