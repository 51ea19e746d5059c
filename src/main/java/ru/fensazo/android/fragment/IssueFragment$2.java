/*
 * Swaps an animated cover ImageView for the issue screen when its animation ends. The cover's
 * bitmap is copied into removablePreview, and both views are then removed on staggered timers. The
 * pager is shown, and the issue is loaded from the server once an issue object is present.
 */
package ru.fensazo.android.fragment;

import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.Toast;

class IssueFragment$2 extends AnimatorListenerAdapter {
	final IssueFragment fragment;
	final android.widget.ImageView view;

	IssueFragment$2(IssueFragment issueFragment, android.widget.ImageView imageView) {
		
		super();
		fragment = issueFragment;
		view = imageView;
	}
	
	@Override
	public void onAnimationEnd(android.animation.Animator animator) {
		super.onAnimationEnd(animator);
		fragment.haveArticles.setVisibility((fragment.issue.has_articles == 1) ? View.GONE : View.GONE);
		fragment.pager.setVisibility(View.VISIBLE);
		fragment.removablePreview.setVisibility(View.VISIBLE);
		try {
			// If the view has no drawable, getBitmap throws NullPointerException; the empty catch
			// skips the preview handoff, and the pager stays visible at its current alpha.
			fragment.coverBitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
			fragment.removablePreview.setImageBitmap(fragment.coverBitmap);
			// Staggered hide: the source view goes after 50 ms, while its copy in removablePreview
			// stays until the 1000 ms timer.
			view.postDelayed(() -> IssueFragment$2.hideView(view), 50);
			fragment.removablePreview.postDelayed(this::hideImage, 1000);
			fragment.pager.setAlpha(1f);
		} catch (NullPointerException e) {
		}
		if(fragment.issue == null) {
			Toast.makeText(fragment.getContext(), "issue is null", Toast.LENGTH_SHORT).show();
		} else {
			fragment.loadServerIssue();
		}
	}
	
	static void hideView(android.widget.ImageView imageView) {
		imageView.setVisibility(View.GONE);
	}
	
	final void hideImage() {
		// Checked because this runs a second later, when the field may have changed.
		if (fragment.removablePreview != null) {
			fragment.removablePreview.setVisibility(View.GONE);
		}
	}
}
