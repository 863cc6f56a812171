/*
 * Walks the friends tab: two friends with a photo that finishes loading, then one friend's tracks
 * with the head bar shown, then playing a track and returning with the back button.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import ru.syvitro.vkplayer.activity.MainActivity;
import ru.syvitro.vkplayer.helper.PlaylistHolder;

public class FriendsTest extends AppTest {

    @Test
    public void listsFriendsOpensTheirTracksPlaysOneAndGoesBack() {
        MainActivity activity = main();
        RecyclerView rv = page(activity, 4, R.id.rv_my_playlist);
        View page = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(4);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Ivan Petrov", text(rv, 0, R.id.title));
        // Photos arrive asynchronously, so the test waits for the drawable.
        await(() -> ((ImageView) rv.getChildAt(1).findViewById(R.id.photo)).getDrawable() != null);

        rv.getChildAt(0).performClick();
        // The same list switches from friend rows to track rows; only track rows have item_title.
        await(() -> rv.getChildCount() == 2 && rv.getChildAt(0).findViewById(R.id.item_title) != null);
        assertEquals("Second Demo", text(rv, 1, R.id.item_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.head).getVisibility());

        rv.getChildAt(1).findViewById(R.id.audio).performClick();
        runServices();
        assertNotNull(PlaylistHolder.getInstance().getItemPlaying());
        assertEquals("Second Demo", PlaylistHolder.getInstance().getItemPlaying().getTitle());
        // The playing section is 4, the index of the tab the track came from.
        assertEquals(4, PlaylistHolder.getInstance().getSection());

        page.findViewById(R.id.back).performClick();
        await(() -> rv.getChildCount() == 2 && rv.getChildAt(0).findViewById(R.id.title) != null);
        assertEquals(View.GONE, page.findViewById(R.id.head).getVisibility());
    }
}
