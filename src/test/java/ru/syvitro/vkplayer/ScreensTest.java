/*
 * Checks two small screen pieces under Robolectric. BlockActivity's install button must open, as
 * an ACTION_VIEW intent, the update_url extra it was started with. MyAnimator must leave an
 * ImageView showing the up drawable after opening and the down drawable after closing, each time
 * at zero rotation.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.syvitro.vkplayer.activity.BlockActivity;
import ru.syvitro.vkplayer.animation.MyAnimator;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void blockActivityOpensTheUpdateAddress() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class)
                .putExtra("update_url", "https://example.org/update");
        // setup() takes the activity through create, start and resume, so its views and click
        // listener exist before the button is clicked.
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, start).setup().get();

        activity.findViewById(R.id.btn_install_dialog).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/update", opened.getDataString());
    }

    @Test
    public void myAnimatorTurnsTheArrowAndLeavesUpThenDown() {
        ImageView arrow = new ImageView(RuntimeEnvironment.getApplication());
        MyAnimator animator = new MyAnimator();

        animator.openExtraAnimation(arrow);
        // The assertions run after one second of main-looper time, so they read the state the
        // animation leaves rather than its starting frame.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(R.drawable.up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        assertEquals(0f, arrow.getRotation(), 0f);

        animator.closeExtraAnimation(arrow);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(R.drawable.down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        assertEquals(0f, arrow.getRotation(), 0f);
    }
}
