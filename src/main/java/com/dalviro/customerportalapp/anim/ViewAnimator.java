/*
 * Contract for animating one view, or several views staggered by a delay.
 */
package com.dalviro.customerportalapp.anim;

import android.view.View;

/**
 * Interface for View animations.
 */

public interface ViewAnimator {
    void animateMany(long delay, View... views);

    void animateView(View view);
}
