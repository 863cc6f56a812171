/*
 * Tests downloads started from the main list and from the player, the choice of target folder, and
 * the refusal of downloads with no url or no permission. It also covers the downloaded page, which
 * lists, plays and deletes a download. Expected files sit under external storage, named "artist -
 * title.mp3". Their lengths must equal seconds times bitrate over eight.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.syvitro.vkplayer.activity.MainActivity;
import ru.syvitro.vkplayer.activity.PlayerActivity;
import ru.syvitro.vkplayer.db.DBContext;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.model.MusicItem;

public class DownloadsTest extends AppTest {
    /**
     * 185 s at 128,000 bit/s: 185 × 128,000 / 8 = 2,960,000 bytes.
     */
    private static final long AURORA_BYTES = 185 * 128_000 / 8;

    /**
     * Taps a row's download button on tab 0. Notification 103 must show, then a success toast must
     * arrive, after which the notification is gone and the file exists.
     */
    private File download(MainActivity activity, int row, File expected) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RecyclerView rv = page(activity, 0, R.id.rv_my_music);
        rv.getChildAt(row).findViewById(R.id.fl_download).performClick();
        // Checked before any looper idling, so the notification has to be posted during the click
        // itself.
        assertNotNull(shadowOf(nm).getNotification(103));
        awaitToast(R.string.txt_download_successful);
        assertNull(shadowOf(nm).getNotification(103));
        assertTrue(expected.exists());
        return expected;
    }

    @Test
    public void downloadsGoToTheDefaultFolderThenToTheChosenOne() {
        // Granted first so the click goes straight to the download rather than to a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        MainActivity activity = main();

        File first = download(activity, 0, new File(root, "VKMusic/Nordic Lights - Aurora.mp3"));
        assertEquals(AURORA_BYTES, first.length());

        // Creates a Music entry for the chooser to list. Without it, music stays -1 and the item
        // click hits no row.
        new File(root, "Music").mkdirs();
        shadowOf(activity).clickMenuItem(R.id.folder);
        idle();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("folder");
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        ListView dirs = dialog.findViewById(R.id.dirsListView);
        int music = -1;
        // Keeps the index of the last row whose item equals "Music".
        for (int i = 0; i < dirs.getCount(); i++) if ("Music".equals(dirs.getItemAtPosition(i))) music = i;
        dirs.performItemClick(null, music, music);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File second = download(activity, 1, new File(root, "Music/Sunny Beats - Summer Pop.mp3"));
        // 201 s at 320,000 bit/s: 201 × 320,000 / 8 = 8,040,000 bytes.
        assertEquals(201 * 320_000 / 8, second.length());
        // Both downloads are recorded, one row per file.
        assertEquals(2, DBContext.getInstance(app).getAllItems().size());
    }

    @Test
    public void failedOrImpossibleDownloadsAreNotRecorded() {
        MainActivity activity = main();
        MusicItem item = new MusicItem();
        item.setArtist("Nobody");
        item.setTitle("Missing");
        // With an empty url the item is refused at once, so the toast is read without waiting.
        activity.onDownloadButtonPressed(item);
        assertEquals(app.getString(R.string.message_download_again), ShadowToast.getTextOfLatestToast());

        // With a url but no storage permission, the download ends in the error toast and the app
        // requests WRITE_EXTERNAL_STORAGE.
        item.setUrl("https://m.vk.com/mp3/0_0.mp3");
        activity.onDownloadButtonPressed(item);
        awaitToast(R.string.txt_download_error);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Cleared so the error text from the previous attempt cannot satisfy the next awaitToast.
        ShadowToast.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission granted, this url still ends in the error toast, and no database row is
        // left.
        activity.onDownloadButtonPressed(item);
        awaitToast(R.string.txt_download_error);
        assertTrue(DBContext.getInstance(app).getAllItems().isEmpty());
    }

    @Test
    public void theDownloadedPageListsPlaysAndDeletesADownload() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = main();
        File file = download(activity, 0, new File(Environment.getExternalStorageDirectory(), "VKMusic/Nordic Lights - Aurora.mp3"));
        // Gives the file a duration of 185,000 ms, which the downloaded page shows as 03:05 (3 ×
        // 60 + 5 s).
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");

        // Tab 3 reuses the rv_my_music list id.
        RecyclerView rv = page(activity, 3, R.id.rv_my_music);
        assertEquals("Aurora", text(rv, 0, R.id.item_title));
        assertEquals("03:05", text(rv, 0, R.id.item_duration));

        rv.getChildAt(0).findViewById(R.id.audio).performClick();
        runServices();
        // The playing item carries section 5, and its uri points to the local file rather than the
        // remote url.
        assertEquals(5, PlaylistHolder.getInstance().getItemPlaying().getSection());
        assertEquals(file.getPath(), android.net.Uri.parse(PlaylistHolder.getInstance().getItemPlaying().getUri()).getPath());

        // On this page the same button deletes the file, its database row and the list row.
        rv.getChildAt(0).findViewById(R.id.fl_download).performClick();
        idle();
        assertFalse(file.exists());
        assertTrue(DBContext.getInstance(app).getAllItems().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void grantingThePermissionAfterThePlayersPromptStartsTheDownload() {
        MainActivity main = main();
        page(main, 0, R.id.rv_my_music).getChildAt(0).findViewById(R.id.audio).performClick();
        PlayerActivity player = player();

        // Without permission, the player opens the permission prompt as an activity for result.
        player.findViewById(R.id.player_download).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(player).getNextStartedActivityForResult();
        assertNotNull(prompt);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the prompt with the names-and-results extras of a granted permission, after
        // which the download must complete.
        shadowOf(player).receiveResult(prompt.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));

        awaitToast(R.string.txt_download_successful);
        assertEquals(AURORA_BYTES, new File(Environment.getExternalStorageDirectory(), "VKMusic/Nordic Lights - Aurora.mp3").length());
    }
}
