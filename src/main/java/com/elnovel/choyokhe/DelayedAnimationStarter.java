package com.elnovel.choyokhe;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the View weakly, so a pending run doesn't keep it alive. The animation is skipped if the
 * View was collected or is GONE.
 */
final class DelayedAnimationStarter implements Runnable {
	private final WeakReference viewRef;
	private final Animation animation;

	public DelayedAnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = (View)viewRef.get();
		Animation animation = this.animation;

		/*
		 * Verify the View is still valid and that none of the relevant objects
		 * have been released.
		 */
		if (view != null && animation != null) {
			int visibility = View.GONE;

			if (view != null) {
				visibility = view.getVisibility();
			}
			if (visibility != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}
}
