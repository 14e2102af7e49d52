/*
 * Plays an animation resource on one view or on a row of views, making each target visible from
 * its animation listener. animateMany staggers the views, starting each one later by its index
 * times the given delay. animateView animates a single view, but only when that view is not
 * already visible. Both methods load a fresh Animation for every view from the stored context and
 * resource id, so each view gets its own start offset and listener.
 */
package com.dalviro.customerportalapp.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ShowAnimator implements ViewAnimator {

    /**
     * Used only to load the animation resource each time an animation is played.
     */
    private final Context context;
    private final int animResId;

    public ShowAnimator(Context context, int animResId) {
        this.context = context;
        this.animResId = animResId;
    }

    @Override
    public void animateMany(long delay, View... views) {
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            Animation animation = AnimationUtils.loadAnimation(context, this.animResId);
            // The start offset grows with the position in the array; with delay 250 and three
            // views, they start at 0, 250 and 500 ms.
            animation.setStartOffset(i * delay);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible from the listener rather than up front, so callers
                    // can pass views that start out hidden.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            view.startAnimation(animation);
        }
    }

    @Override
    public void animateView(View view) {
        // Views that are already visible are skipped, so repeated calls don't replay the animation
        // on them.
        if (view.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(context, animResId);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            view.startAnimation(animation);
        }
    }
}
