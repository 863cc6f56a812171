/*
 * Animates the expand/collapse arrow by rotating the view a quarter turn. When the rotation ends,
 * the view's rotation is reset to 0 and its image is swapped for the up or down drawable, so the
 * final look comes from the new image rather than from the rotation. The view must be an ImageView
 * for the swap to work.
 */
package ru.syvitro.vkplayer.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import ru.syvitro.vkplayer.R;

public class MyAnimator {

    public void openExtraAnimation(View icMore){
        icMore.animate()
                .rotation(-90)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The interpolator and the 100 ms duration are set on the running animator
                        // when it starts.
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(100);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Resetting to 0 before the image swap means the next animation starts
                        // from an unrotated view.
                        icMore.setRotation(0);
                        ((ImageView) icMore).setImageResource(R.drawable.up);
                    }
                })
                .start();
    }

    /**
     * Turns the opposite way (+90) from opening (-90) and ends on the down drawable.
     */
    public void closeExtraAnimation(View icMore){
        icMore.animate()
                .rotation(90)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(100);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        icMore.setRotation(0);
                        ((ImageView) icMore).setImageResource(R.drawable.down);
                    }
                })
                .start();
    }
}
