/*
 * Drives MusicService directly. It builds MusicItems from VkStub tracks, installs them as the
 * PlaylistHolder list and starts the service on one of them. The tests then check next and
 * previous with wrap-around, the shuffled order, pause and resume requests, and emptying of the
 * cache dir. The last test checks Helper's size and bitrate text derived from a track's byte
 * length.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.service.MusicService;

public class PlaybackTest extends AppTest {

    private List<MusicItem> tracks(String... refs) throws Exception {
        List<MusicItem> list = new ArrayList<>();
        for (String ref : refs) {
            MusicItem item = new MusicItem();
            item.setTitle(stub.track(ref).getString("title"));
            item.setArtist(stub.track(ref).getString("artist"));
            item.setUrl(stub.track(ref).getString("url"));
            // _id is the item's index in the list, which play passes to setCurrentPlaying.
            item.set_id(list.size());
            item.setSection(1);
            list.add(item);
        }
        return list;
    }

    private MusicService play(List<MusicItem> list, MusicItem item) {
        PlaylistHolder.newInstance(list).setCurrentPlaying(item.get_id());
        // Queues the start intent; runServices delivers it and returns the service.
        MusicService.startMusicService(app, item);
        return runServices();
    }

    private static String playing() {
        return PlaylistHolder.getInstance().getItemPlaying().getTitle();
    }

    @Test
    public void nextAndPreviousStepAndWrapInListOrder() throws Exception {
        List<MusicItem> list = tracks("-50_1", "-50_2", "-51_3");
        MusicService service = play(list, list.get(2));

        // Starting at index 2, next wraps to 0 (Aurora), previous wraps back to 2, and a second
        // previous reaches 1.
        service.playNext();
        assertEquals("Aurora", playing());
        service.playPrevious();
        assertEquals("Summer Pop", playing());
        service.playPrevious();
        assertEquals("Fjord", playing());
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() throws Exception {
        List<MusicItem> list = tracks("-50_1", "-50_2", "-51_3", "-51_4", "-52_5");
        MusicService service = play(list, list.get(0));
        service.setShuffleMode(true);
        List<MusicItem> order = PlaylistHolder.getInstance().getPlaylist();
        // Shuffle gives PlaylistHolder a new list, and steps follow its order modulo 5.
        assertNotSame(list, order);
        int at = order.indexOf(list.get(0));

        service.playNext();
        assertEquals(order.get((at + 1) % 5).getTitle(), playing());
        service.playPrevious();
        service.playPrevious();
        // One next and two previous end at at − 1, written as (at + 4) % 5 to stay non-negative;
        // with at 0 that is 4.
        assertEquals(order.get((at + 4) % 5).getTitle(), playing());
    }

    @Test
    public void aPauseRequestHoldsTheTrackUntilTheNextResume() throws Exception {
        List<MusicItem> list = tracks("-50_1", "-50_2");
        play(list, list.get(0));
        MusicService.pauseMusicService(app);
        runServices();
        // Three seconds of looper time show that the pause holds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(MusicService.isPlaying());

        // A pause followed by a resume, both queued before they run, leaves the track playing.
        MusicService.pauseMusicService(app);
        MusicService.resumeMusicService(app);
        runServices();
        assertTrue(MusicService.isPlaying());
    }

    @Test
    public void playingEmptiesTheCacheDirectory() throws Exception {
        File nested = new File(app.getCacheDir(), "a/b");
        nested.mkdirs();
        // A nested file in the cache dir; starting playback must delete the whole tree.
        new File(nested, "c.tmp").createNewFile();
        List<MusicItem> list = tracks("-50_1");
        play(list, list.get(0));
        assertFalse(new File(app.getCacheDir(), "a").exists());
    }

    @Test
    public void sizeAndKbpsOfATrackComeFromItsLength() throws Exception {
        String url = stub.track("-50_1").getString("url");
        // 2,960,000 bytes / 1,048,576 ≈ 2.82 MB, and 2,960,000 × 8 / 185 / 1000 = 128 kbps. A zero
        // duration and a url with no track give empty strings.
        assertEquals("2.82 MB", Helper.getSize(url));
        assertEquals("128", Helper.getQuality(url, "185"));
        assertEquals("", Helper.getQuality(url, "0"));
        assertEquals("", Helper.getSize("https://m.vk.com/mp3/0_0.mp3"));
    }
}
