/*
 * Static helpers that build and run view animations: slide-in and slide-out translations by a
 * view's width or height, scale shrink and expand, layout-weight tweens, a circular reveal, and an
 * instant recursive rescale of child views. Factory methods return null for a null view, and the
 * three-argument doAnimation handles a null animator by running both callbacks at once, so the two
 * can be chained without null checks. Sizes are read when an animator is built, so a view that has
 * not been laid out yet gets a width and height of 0.
 */
package de.velravik.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.velravik.util.Log;

public class AnimationHelper
{
    /**
     * runEnd runs when the animation ends or is cancelled; anim and runEnd are used without null
     * checks.
     */
    public static void doAnimation(Animator anim, final Runnable runEnd)
    {
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                runEnd.run();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                runEnd.run();
            }
        });
        anim.start();
    }

    /**
     * Unlike the two-argument form, this accepts a null animator: runStart and runEnd then run
     * immediately, in that order.
     */
    public static void doAnimation(Animator anim, final Runnable runStart, final Runnable runEnd)
    {
        if(anim == null)
        {
            runStart.run();
            runEnd.run();
        }
        else
        {
            anim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    runStart.run();
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    runEnd.run();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    runEnd.run();
                }
            });
            anim.start();
        }
    }
    
    public static ObjectAnimator leftOut(View v)
    {
        return leftOut(v, 0);
    }
    /**
     * Slides left from an offset of -startPos to one full width left of the layout position.
     * Example: a width of 300 and a startPos of 50 animate translationX from -50 to -300.
     */
    public static ObjectAnimator leftOut(View v, float startPos)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -startPos, -v.getWidth());
    }
    /**
     * Starts one width to the left of the layout position and ends back on it.
     */
    public static ObjectAnimator leftIn(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -v.getWidth(), 0);
    }

    public static ObjectAnimator rightOut(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0, v.getWidth());
    }

    public static ObjectAnimator rightIn(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_X, v.getWidth(), 0);
    }

    public static ObjectAnimator topOut(View v)
    {
        return topOut(v, 0);
    }
    /**
     * Same as the horizontal form, on the Y axis. Example: a height of 120 and a startPos of 0
     * animate translationY from 0 to -120.
     */
    public static ObjectAnimator topOut(View v, float startPos)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -startPos, -v.getHeight());
    }
    public static ObjectAnimator topIn(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -v.getHeight(), 0);
    }

    public static ObjectAnimator bottomOut(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0, v.getHeight());
    }

    public static ObjectAnimator bottomIn(View v)
    {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, v.getHeight(), 0);
    }

    /**
     * Undoes what the slide and scale animators leave behind, returning translation to 0 and scale
     * to 1.
     */
    public static void resetTranslation(View v) {
        if (v != null) {
            v.setTranslationX(0);
            v.setTranslationY(0);
            v.setScaleX(1);
            v.setScaleY(1);
        }
    }
    
    /**
     * The layout params are cast to LinearLayout.LayoutParams, so the view must sit in a
     * LinearLayout or the cast throws.
     */
    public static void resetWeight(ViewGroup v, int val) {
        if (v != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            layoutParams.weight = val;
            v.setLayoutParams(layoutParams);
        }
    }

    public static ObjectAnimator xShrink(View v) {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.SCALE_X, 1, 0);
    }

    public static ObjectAnimator xExpand(View v) {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.SCALE_X, 0, 1);
    }

    public static ObjectAnimator yShrink(View v) {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.SCALE_Y, 1, 0);
    }

    public static ObjectAnimator yExpand(View v) {
        return v == null ? null : ObjectAnimator.ofFloat(v, View.SCALE_Y, 0, 1);
    }
    
    public static ValueAnimator weightAnimator(final View view, float from, float to) {
        return weightAnimator(view, from, to, 0);
    }

    /**
     * Tweens the view's LinearLayout weight from from to to, setting the layout params again on
     * each frame so the parent re-measures. The animator is returned unstarted, and a delay of 0
     * or less adds no start delay. The cast in each update requires the view to be in a
     * LinearLayout.
     */
    public static ValueAnimator weightAnimator(final View view, float from, float to, int startDelayMs) {
        final ValueAnimator anim = ValueAnimator.ofFloat(from,to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float weight = (float) valueAnimator.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.weight = weight;
                view.setLayoutParams(layoutParams);
            }
        });
        if(startDelayMs > 0)
        {
            anim.setStartDelay(startDelayMs);
        }

        return anim;
    }

    public static void doCircularRevealAnimation(final View view, boolean show, final Runnable run) {
        if (view == null) return;

        // Before Lollipop there is no circular reveal, so visibility is switched directly and the
        // callback runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            if (run != null) {
                run.run();
            }
        } else {
            Log.i("AnimationHelper", "revealShow " + show);
            try {
                int w = view.getWidth();
                int h = view.getHeight();

                // This is the radius of the circle centred on the view that just reaches its
                // corners, built from the half width and half height. Example: w 200 and h 100
                // give sqrt(10000 + 2500), about 111.8. The squares are divided as ints before the
                // square root is taken.
                float maxRadius = (float) Math.sqrt((w * w) / 4 + (h * h) / 4);

                // Showing makes the view visible and grows the circle from the centre; run is not
                // called on this path.
                if (show) {
                    Animator revealAnimator = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, 0, maxRadius);
                    view.setVisibility(View.VISIBLE);
                    revealAnimator.start();
                } else {
                    // Hiding shrinks the circle to 0, and only then sets GONE and calls run, so
                    // the view stays visible while the animation plays.
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, maxRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                            if (run != null) {
                                run.run();
                            }
                        }
                    });
                    anim.start();
                }
            } catch (Exception ex) {
                // On failure the view's visibility is left as it was, but run still fires so
                // callers waiting on it go on.
                ex.printStackTrace();
                //just in case something was done when the view was not ready
                if (run != null) {
                    run.run();
                }
            }
        }
    }
    
    /**
     * Walks the view tree depth first and scales each non-ViewGroup child that is an instance of
     * classToScale by factor on both axes. Zero-duration animators make the change land at once.
     * Factors of 1 and 0 do nothing. Nested ViewGroups are only recursed into and are never scaled
     * themselves, even if they match classToScale.
     */
    public static void scaleViewSizeDirect(ViewGroup viewGroup, Class classToScale, float factor)
    {
        if(factor != 1 && factor != 0)
        {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View child = viewGroup.getChildAt(i);
                if(child instanceof ViewGroup)
                {
                    scaleViewSizeDirect((ViewGroup)child, classToScale, factor);
                }
                else if(classToScale.isInstance(child))
                {
                    {
                        ValueAnimator animX = ObjectAnimator.ofFloat(child, View.SCALE_X, 1, factor);
                        animX.setDuration(0);
                        animX.start();
                    }
                    {
                        ValueAnimator animY = ObjectAnimator.ofFloat(child, View.SCALE_Y, 1, factor);
                        animY.setDuration(0);
                        animY.start();
                    }
                }
            }
        }
    }
}
