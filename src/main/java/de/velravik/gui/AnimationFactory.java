/*
 * Builds a two-phase horizontal squash used as a card flip and applies it to the next child switch
 * of a ViewAnimator.
 */
package de.velravik.gui;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Animations for view animators: a card flip to the next or previous child.
 */
public class AnimationFactory {

	private static final int FLIP_HALF_DURATION = 150;

	/**
	 * LEFT_RIGHT flips to the next child, RIGHT_LEFT to the previous one.
	 */
	public enum FlipDirection {
		LEFT_RIGHT,
		RIGHT_LEFT
	}

	/**
	 * Shrinks the shown child to an edge and grows the next one out of it.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		// LEFT_RIGHT: the old child collapses toward its left edge and the new one grows from its
		// right edge; RIGHT_LEFT mirrors this with pivot 1.0.
		float pivot = (dir == FlipDirection.LEFT_RIGHT) ? 0.0f : 1.0f;

		Animation out = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(FLIP_HALF_DURATION);

		Animation in = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f - pivot, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(FLIP_HALF_DURATION);
		// Delayed by one half so the new child grows only after the old one has vanished, 300 ms
		// in all.
		in.setStartOffset(FLIP_HALF_DURATION);

		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		if (dir == FlipDirection.LEFT_RIGHT)
			viewAnimator.showNext();
		else
			viewAnimator.showPrevious();
	}
}
