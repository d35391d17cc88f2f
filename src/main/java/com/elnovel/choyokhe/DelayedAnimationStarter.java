package com.elnovel.choyokhe;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the View weakly, so a pending run doesn't keep it alive. The animation is skipped if the
 * View was collected or is GONE.
 */
final class DelayedAnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public DelayedAnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();

		/*
		 * Verify the View is still valid and that none of the relevant objects
		 * have been released.
		 */
		if (view != null && animation != null) {
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}
}
