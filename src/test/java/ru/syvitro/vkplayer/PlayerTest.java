/*
 * Runs the music player end to end under Robolectric. Most tests start a track by clicking a row
 * of the rv_my_music list on page 0 of the main screen. They then work it through the
 * notification, the player screen or the list's bottom sheet. Results are checked through
 * MusicService's static isPlaying, PlaylistHolder's last-playing title, the track list held by
 * stub, and the toasts shown. The helpers below share the steps these tests repeat: starting a
 * row, clicking inside the notification, pressing a view for a set time and reading a share
 * chooser.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.syvitro.vkplayer.activity.MainActivity;
import ru.syvitro.vkplayer.activity.PlayerActivity;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.service.MusicService;
import vkstub.VkStub;

public class PlayerTest extends AppTest {

    /**
     * Clicks the row's audio view, runs the services that the click started, then awaits
     * MusicService.isPlaying, so callers receive the service with playback already under way.
     */
    private MusicService playRow(int row) {
        page(main(), 0, R.id.rv_my_music).getChildAt(row).findViewById(R.id.audio).performClick();
        MusicService service = runServices();
        await(MusicService::isPlaying);
        return service;
    }

    /**
     * The player's notification is looked up by id 102, and every notification check in this class
     * goes through this call.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
    }

    /**
     * Inflates a fresh copy of the notification's RemoteViews and clicks one button in it.
     * runServices afterwards lets the service handle what the click sent before the caller asserts
     * on play state.
     */
    private void tapInNotification(int button) {
        notification().contentView.apply(app, null).findViewById(button).performClick();
        runServices();
    }

    /**
     * The title of PlaylistHolder's last-playing track, which the tests treat as the track now
     * playing.
     */
    private static String playing() {
        return PlaylistHolder.getInstance().getLastPlaying().getTitle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and then an up at (5,5). A positive holdMillis sleeps in real time between
     * them, which a press on next turns into seeking (at least 2 s for 800 ms), while 0 gives a
     * plain tap that skips.
     */
    private static void touch(View view, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (holdMillis > 0) {
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test rather than silently shortening the hold.
                throw new AssertionError(e);
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * The next activity started must be a chooser, and the returned text is the EXTRA_TEXT of the
     * intent wrapped inside it.
     */
    private String share(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theNotificationShowsTheTrackAndItsButtonsAct() {
        MusicService service = playRow(0);
        assertEquals("channel_player", notification().getChannelId());
        View view = notification().contentView.apply(app, null);
        assertEquals("Aurora", ((TextView) view.findViewById(R.id.title_status)).getText());
        assertEquals("Nordic Lights", ((TextView) view.findViewById(R.id.artist_status)).getText());

        // Row 0 is Aurora and row 1 is Summer Pop, so sb_next must move to Summer Pop.
        tapInNotification(R.id.sb_next);
        assertEquals("Summer Pop", playing());
        // The next track has to be playing again before the pause and play toggles are checked.
        await(MusicService::isPlaying);
        tapInNotification(R.id.sb_play);
        assertFalse(MusicService.isPlaying());
        tapInNotification(R.id.sb_play);
        assertTrue(MusicService.isPlaying());
        // sb_close must both stop playback and make the service stop itself.
        tapInNotification(R.id.sb_close);
        assertFalse(MusicService.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void thePlayerScreenShowsWhatPlaysAndControlsIt() {
        MusicService service = playRow(0);
        // The notification's content intent must open PlayerActivity.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        PlayerActivity player = player();
        // Waits for the title and a non-zero elapsed time, so the position checks below start from
        // a track that is running.
        await(() -> text(player, R.id.player_title).equals("Aurora") && !text(player, R.id.currentDuration).equals("00:00"));
        assertEquals("Nordic Lights", text(player, R.id.player_artist));
        // 03:05 differs from the 60 s that every source reports to the media player, so this total
        // does not come from the player's reported length.
        assertEquals("03:05", text(player, R.id.allDuration));

        player.findViewById(R.id.player_playButton).performClick();
        assertFalse(MusicService.isPlaying());
        player.findViewById(R.id.player_playButton).performClick();
        assertTrue(MusicService.isPlaying());

        int before = service.getCurrentPosition();
        // An 800 ms hold on next must seek at least 2000 ms forward within Aurora rather than skip
        // to the next track.
        touch(player.findViewById(R.id.player_next), 800);
        idle();
        assertTrue(service.getCurrentPosition() >= before + 2000);
        assertEquals("Aurora", playing());

        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        // Calls the listener directly with fromUser true, as a drag would, to put playback at 30
        // 000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        idle();
        assertEquals(30_000, service.getCurrentPosition());

        player.findViewById(R.id.player_repeat).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("repeat", false));
        // With repeat on, idling TRACK_MILLIS - 29 000 = 31 000 ms from the 30 000 ms position
        // reaches 61 000 ms, past the 60 000 ms end. The completion must therefore restart Aurora
        // instead of advancing.
        ShadowLooper.idleMainLooper(VkStub.TRACK_MILLIS - 29_000, TimeUnit.MILLISECONDS);
        await(MusicService::isPlaying);
        assertEquals("Aurora", playing());
        // A position back under 30 000 ms shows that the track started over rather than
        // continuing.
        assertTrue(service.getCurrentPosition() < 30_000);

        touch(player.findViewById(R.id.player_next), 0);
        assertEquals("Summer Pop", playing());
        touch(player.findViewById(R.id.player_prev), 0);
        assertEquals("Aurora", playing());

        player.findViewById(R.id.player_shuffle).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shuffle", false));
        // Shuffle must replace PlaylistHolder's playlist with a list other than the adapter's item
        // list; the comparison is by identity, not by content.
        assertTrue(PlaylistHolder.getInstance().getPlaylist() != ((ru.syvitro.vkplayer.adapter.MusicAdapter) ru.syvitro.vkplayer.fragment.MyMusicFragment.musicAdapter).musicItemList);
    }

    @Test
    public void aCancelledPressNeitherSkipsNorKeepsSeeking() throws Exception {
        MusicService service = playRow(0);
        View next = player().findViewById(R.id.player_next);
        int before = service.getCurrentPosition();
        long t = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // ACTION_CANCEL must end the press, so after 800 ms the position has moved less than 2 s
        // and the track is unchanged, unlike a held press.
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        Thread.sleep(800);
        idle();
        assertTrue(service.getCurrentPosition() < before + 2000);
        assertEquals("Aurora", playing());
    }

    @Test
    public void aTrackStartedAfterAPauseStillPlaysWhenThePlayerOpens() {
        // Pausing and then skipping from the notification must leave the new track playing, with
        // the player screen opened afterwards showing its play toggle as checked.
        playRow(0).pauseMusic();
        tapInNotification(R.id.sb_next);
        await(MusicService::isPlaying);
        PlayerActivity player = player();
        assertTrue(MusicService.isPlaying());
        assertTrue(((ToggleButton) player.findViewById(R.id.player_playButton)).isChecked());
    }

    @Test
    public void thePlayersAddRemoveInfoAndShareAct() {
        playRow(1);
        PlayerActivity player = player();
        await(() -> text(player, R.id.player_title).equals("Summer Pop"));
        // Summer Pop, track -51_3, is in the user's own list, so the player offers remove.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_remove).getVisibility());

        player.findViewById(R.id.player_remove).performClick();
        awaitToast(R.string.message_music_removed);
        assertFalse(stub.myTracks.contains("-51_3"));
        // A second delete finds no matching id in stub.myTracks, so audio.delete answers with an
        // error, which must surface as the generic failure toast.
        player.findViewById(R.id.player_remove).performClick();
        awaitToast(R.string.message_something_went_wrong);
        // audio.add puts -51_3 back at the front of stub.myTracks.
        player.findViewById(R.id.player_add).performClick();
        awaitToast(R.string.message_music_added);
        assertTrue(stub.myTracks.contains("-51_3"));

        player.findViewById(R.id.player_info).performClick();
        idle();
        View info = player.getFragmentManager().findFragmentByTag("dialog").getView();
        await(() -> ((TextView) info.findViewById(R.id.value_size)).getText().toString().equals("7.67 MB")
                && ((TextView) info.findViewById(R.id.value_quality)).getText().toString().equals("320kbps"));

        shadowOf(player).clickMenuItem(R.id.share);
        // Sharing must send the app_address string with the package name appended.
        assertEquals(app.getString(R.string.app_address) + "ru.syvitro.vkplayer", share(player));
    }

    @Test
    public void theBottomSheetShowsSizeAndKbpsAndAddsAndShares() {
        // Committed synchronously before main() builds the activity, so the value is stored before
        // the screen is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_kohne_user", true).commit();
        MainActivity activity = main();
        RecyclerView rv = page(activity, 1, R.id.rv_my_music);
        assertEquals("Fjord", text(rv, 0, R.id.item_title));
        rv.getChildAt(0).findViewById(R.id.audio).performLongClick();
        idle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The sheet's content is reached through the root view of rl_share, one of its known
        // children.
        View content = sheet.getDialog().findViewById(R.id.rl_share).getRootView();
        // For Fjord the sheet must hide remove, while add must put -50_2 into stub.myTracks.
        assertEquals(View.GONE, content.findViewById(R.id.rl_remove_from_my_music).getVisibility());
        await(() -> ((TextView) content.findViewById(R.id.item_size)).getText().toString().equals("3.25 MB")
                && ((TextView) content.findViewById(R.id.item_quality)).getText().toString().equals("192kbps"));

        content.findViewById(R.id.rl_add_to_my_music).performClick();
        awaitToast(R.string.message_music_added);
        assertTrue(stub.myTracks.contains("-50_2"));

        // A second long press opens a new sheet, so the fragment is looked up by its tag again
        // before share is clicked.
        rv.getChildAt(0).findViewById(R.id.audio).performLongClick();
        idle();
        ((BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.rl_share).performClick();
        assertEquals(app.getString(R.string.app_address) + "ru.syvitro.vkplayer", share(activity));
    }
}
