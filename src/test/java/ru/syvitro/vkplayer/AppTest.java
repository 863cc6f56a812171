/*
 * Base for the app's Robolectric tests. Before each test it nulls static singletons through
 * reflection, starts VkStub and stores its token and user id as if signed in. After each test it
 * tears down the activities it launched, the service and the stub. Its helpers launch screens,
 * deliver queued service starts and step the main looper. await polls a condition for up to ten
 * seconds.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.syvitro.vkplayer.activity.MainActivity;
import ru.syvitro.vkplayer.activity.PlayerActivity;
import ru.syvitro.vkplayer.service.MusicService;
import vkstub.VkStub;

/**
 * Signed in through VkStub; the host's part: the app's statics start clean, started services run,
 * and the main looper is idled until the SDK's answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected VkStub stub;
    protected Application app;
    /**
     * Filled by launch and destroyed in stop, in launch order.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Built by runServices on the first started-service intent, so one instance then handles every
     * later command of the test.
     */
    private ServiceController<MusicService> service;

    @Before
    public void signIn() throws Exception {
        // Nulls static fields by name so a singleton or cached adapter from an earlier test cannot
        // carry over. A renamed class or field makes forName or getDeclaredField throw, which
        // fails every test.
        for (String[] f : new String[][]{{"helper.Helper", "instance"}, {"helper.PlaylistHolder", "instance"},
                {"db.DBContext", "INSTANCE"}, {"fragment.MyMusicFragment", "musicAdapter"}, {"service.MusicService", "mediaPlayer"}}) {
            Field field = Class.forName("ru.syvitro.vkplayer." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        stub = VkStub.start();
        app = RuntimeEnvironment.getApplication();
        // commit, not apply, writes synchronously, so the values are stored before any activity
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ACCESS_TOKEN", stub.token).putString("USER_ID", stub.userId).commit();
    }

    @After
    public void stop() throws Exception {
        // Pause, stop, destroy follow the Android lifecycle order.
        for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
        if (service != null) service.destroy();
        stub.stop();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives create, start and resume; idle then runs the work those steps posted to the
        // main thread.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    protected MainActivity main() {
        return launch(MainActivity.class, null);
    }

    /** Opens the player screen bound to the running service, as the notification does; onBind answers once it has started. */
    protected PlayerActivity player() {
        // Started commands run first so the binder wraps the same service instance the app
        // started.
        MusicService running = runServices();
        // Makes a bindService call for the MusicService component receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                running.new MusicServiceBinder());
        PlayerActivity activity = launch(PlayerActivity.class, new Intent(app, PlayerActivity.class).setAction("main"));
        running.onBind(new Intent(app, MusicService.class));
        idle();
        return activity;
    }

    /** Shows page i of the main screen's tabs and returns its list once it has rows. */
    protected RecyclerView page(MainActivity activity, int i, int list) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i, false);
        View page = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(i);
        RecyclerView rv = page.findViewById(list);
        // Rows must exist both in the adapter and as laid-out child views before text can read
        // them.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0);
        return rv;
    }

    protected static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Runs the service commands that the app started, as Android would. */
    protected MusicService runServices() {
        Intent intent;
        // Drains every queued startService intent, each delivered as an onStartCommand to the
        // single service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
        // null when the app started no service.
        return service == null ? null : service.get();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void await(BooleanSupplier condition) {
        // Each round advances the looper by 50 ms, checks the condition, then sleeps 20 ms so
        // background threads can deliver their results.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            // Fails only after a false check past the deadline, so a condition true at the last
            // check still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitToast(int text) {
        String expected = app.getString(text);
        // A toast with this text already shown earlier satisfies the wait at once, which is why
        // DownloadsTest resets ShadowToast before waiting for the same text again.
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
