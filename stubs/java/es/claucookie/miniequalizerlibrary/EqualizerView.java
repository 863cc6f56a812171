// Stand-in for the miniequalizerlibrary (no registry serves it): three bars that animateBars()
// sets moving and stopBars() stills.
package es.claucookie.miniequalizerlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {
    private final Paint paint = new Paint();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour and the 600 ms bar cycle are fixed in this stub; the library reads its own
        // colour and duration attributes from the layout, which here go only to View.
        paint.setColor(Color.rgb(0x4A, 0x76, 0xA8));
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(a -> invalidate());
    }

    public void animateBars() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopBars() {
        animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float phase = (Float) animator.getAnimatedValue();
        float w = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            float level = 0.3f + 0.7f * Math.abs((float) Math.sin((phase + i / 3f) * Math.PI));
            canvas.drawRect(w * 2 * i, getHeight() * (1 - level), w * (2 * i + 1), getHeight(), paint);
        }
    }
}
