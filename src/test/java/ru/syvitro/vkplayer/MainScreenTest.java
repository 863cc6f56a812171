/*
 * Tests the main screen's tabs. The my music tab covers rows, the empty state, pull to refresh,
 * the playing highlight and removal through the bottom sheet. The popular tab is tested with and
 * without the is_kohne_user flag, including its genre tag and group banner. The playlists tab
 * covers opening a playlist and going back. Each test starts from AppTest's signed-in state and
 * reads what VkStub serves.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.syvitro.vkplayer.activity.MainActivity;
import ru.syvitro.vkplayer.fragment.MyMusicFragment;
import ru.syvitro.vkplayer.service.MusicService;

public class MainScreenTest extends AppTest {

    /**
     * Unlike AppTest.page, returns the page view at once without waiting for rows.
     */
    private static View page(MainActivity activity, int i) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(i);
    }

    @Test
    public void showsTheUsersTracks() {
        RecyclerView rv = page(main(), 0, R.id.rv_my_music);
        // Three rows; the first is Aurora by Nordic Lights, 185 s shown as 03:05.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Aurora", text(rv, 0, R.id.item_title));
        assertEquals("Nordic Lights", text(rv, 0, R.id.item_artist));
        assertEquals("03:05", text(rv, 0, R.id.item_duration));
    }

    @Test
    public void aWrongTokenEndsInTheEmptyText() {
        // Replaces the stored token, so loading fails, the empty image shows and no rows appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ACCESS_TOKEN", "wrong").commit();
        MainActivity activity = main();
        View empty = page(activity, 0).findViewById(R.id.empty_image);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) page(activity, 0).findViewById(R.id.rv_my_music)).getChildCount());
    }

    @Test
    public void aPullAtTheTopReloadsMyMusic() {
        MainActivity activity = main();
        page(activity, 0, R.id.rv_my_music);
        // Added on the stub only after the first load, so the count reaching 4 proves the pull
        // reloaded.
        stub.myTracks.add("2002_6");
        View layout = page(activity, 0).findViewById(R.id.refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A down at y 10, moves in 30 px steps to 900, then an up make a downward drag from the
        // list's top.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // Reads the static adapter, which AppTest nulls before each test.
        await(() -> MyMusicFragment.musicAdapter.getItemCount() == 4);
    }

    /**
     * A row counts as highlighted when its title is drawn in colorPrimary.
     */
    private boolean highlighted(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.item_title)).getCurrentTextColor()
                == app.getResources().getColor(R.color.colorPrimary);
    }

    @Test
    public void tappingARowPlaysAndHighlightsIt() {
        MainActivity activity = main();
        RecyclerView rv = page(activity, 0, R.id.rv_my_music);
        // Row 1 plays first; playNext must move both the highlight and the equalizer to row 2 and
        // clear row 1's.
        rv.getChildAt(1).findViewById(R.id.audio).performClick();
        MusicService service = runServices();
        await(() -> highlighted(rv, 1));
        service.playNext();
        await(() -> highlighted(rv, 2));
        assertEquals(View.VISIBLE, rv.getChildAt(2).findViewById(R.id.equalizer_view_item).getVisibility());
        assertFalse(highlighted(rv, 1));
        assertEquals(View.INVISIBLE, rv.getChildAt(1).findViewById(R.id.equalizer_view_item).getVisibility());

        // Waits for playback to start, then pausing must stop it while row 2 stays highlighted.
        await(MusicService::isPlaying);
        service.pauseMusic();
        idle();
        assertFalse(MusicService.isPlaying());
        assertTrue(highlighted(rv, 2));
    }

    @Test
    public void theBottomSheetRemovesARowFromMyMusic() {
        MainActivity activity = main();
        RecyclerView rv = page(activity, 0, R.id.rv_my_music);
        // A long press opens the bottom sheet tagged "dialog"; for a track in my music, the add
        // row is gone and remove is offered.
        rv.getChildAt(1).findViewById(R.id.audio).performLongClick();
        idle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View remove = sheet.getDialog().findViewById(R.id.rl_remove_from_my_music);
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.rl_add_to_my_music).getVisibility());
        remove.performClick();
        awaitToast(R.string.message_music_removed);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The removal reaches VkStub: two rows remain and the ref is gone from stub.myTracks.
        assertFalse(stub.myTracks.contains("-51_3"));
    }

    @Test
    public void popularShowsAMessageToOtherUsers() {
        MainActivity activity = main();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        // Without the flag, the popular tab shows the empty image and hides the list.
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.empty_image_).getVisibility());
        assertEquals(View.GONE, page(activity, 1).findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void popularListsAGenreAndItsBannerJoinsTheGroup() {
        // With the flag set, the popular tab lists five rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_kohne_user", true).commit();
        MainActivity activity = main();
        RecyclerView rv = page(activity, 1, R.id.rv_my_music);
        assertEquals(5, rv.getAdapter().getItemCount());
        page(activity, 1).findViewById(R.id.tag_rock).performClick();
        // tag_rock reloads the list with four rows, Aurora first and First Demo third.
        await(() -> rv.getAdapter().getItemCount() == 4 && rv.getChildCount() > 0);
        assertEquals("Aurora", text(rv, 0, R.id.item_title));
        assertEquals("First Demo", text(rv, 2, R.id.item_title));

        View banner = page(activity, 1).findViewById(R.id.follow_group);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.follow).performClick();
        awaitToast(R.string.txt_successful);
        // After joining, the banner hides and the group id is in stub.groups.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(stub.groups.contains("130168900"));
    }

    @Test
    public void aJoinAnsweredAfterTheScreenClosedIsStillStored() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_kohne_user", true).commit();
        // Built directly rather than through launch, so AppTest.stop does not destroy it a second
        // time.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        page(controller.get(), 1, R.id.rv_my_music);
        page(controller.get(), 1).findViewById(R.id.follow).performClick();
        // The screen is destroyed before the join answer arrives, yet is_followed_group must still
        // be stored.
        controller.pause().stop().destroy();
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_followed_group", false));
        assertTrue(stub.groups.contains("130168900"));
    }

    @Test
    public void playlistsOpenOneAndGoBack() {
        MainActivity activity = main();
        RecyclerView rv = page(activity, 2, R.id.rv_my_playlist);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Road trip", text(rv, 0, R.id.playlist_name));
        assertEquals("Evening", text(rv, 1, R.id.playlist_name));

        rv.getChildAt(0).performClick();
        // Opening playlist 0 replaces the rows with its two tracks, Fjord first.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2
                && text(rv, 0, R.id.item_title).equals("Fjord"));
        View head = page(activity, 2).findViewById(R.id.head);
        assertEquals(View.VISIBLE, head.getVisibility());

        // Back hides the head and restores the two playlist rows.
        page(activity, 2).findViewById(R.id.back).performClick();
        await(() -> head.getVisibility() == View.GONE && rv.getChildCount() == 2
                && rv.getChildAt(0).findViewById(R.id.playlist_name) != null);

        rv.getChildAt(1).performClick();
        await(() -> rv.getChildCount() == 1 && rv.getChildAt(0).findViewById(R.id.item_title) != null);
        // System back must also leave the second playlist rather than finish the activity.
        activity.onBackPressed();
        await(() -> head.getVisibility() == View.GONE && rv.getChildCount() == 2);
        assertFalse(activity.isFinishing());
    }
}
