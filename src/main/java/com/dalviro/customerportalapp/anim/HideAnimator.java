package com.dalviro.customerportalapp.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Hides views by playing an animation resource, the counterpart of ShowAnimator. Each view stays
 * VISIBLE while its animation plays and is made GONE when the animation ends.
 */
public class HideAnimator implements ViewAnimator {

    private final Context context;
    private final int animResId;

    public HideAnimator(Context context, int animResId) {
        this.context = context;
        this.animResId = animResId;
    }

    @Override
    public void animateMany(long delay, View... views) {
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            // Each view gets its own Animation because each one needs its own start offset and
            // listener.
            Animation animation = AnimationUtils.loadAnimation(context, this.animResId);
            // With a delay of 250 and three views, the offsets are 0, 250 and 500 ms.
            animation.setStartOffset(i * delay);
            animation.setAnimationListener(new GoneAtEnd(view));
            view.startAnimation(animation);
        }
    }

    @Override
    public void animateView(View view) {
        // Only a visible view is animated, so hiding an already hidden view does not play the
        // animation again.
        if (view.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(context, animResId);
            animation.setAnimationListener(new GoneAtEnd(view));
            view.startAnimation(animation);
        }
    }

    /**
     * Makes its view GONE once the animation has finished.
     */
    private static final class GoneAtEnd implements Animation.AnimationListener {

        private final View view;

        GoneAtEnd(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
