/*
 * Hosts five list tabs in a ViewPager and receives the row actions of their adapters through
 * MusicItemListener. Play fills the shared PlaylistHolder with the tapped row's list and starts
 * MusicService. A long press opens MusicInfoDialogBottom with the row's fields, and download runs
 * DownloadTask. Remove deletes the file, the database row and the adapter row. While a playlist is
 * open, Back posts a Refresh for the playlists tab instead of closing the screen.
 */
package ru.syvitro.vkplayer.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.DownloadedAdapter;
import ru.syvitro.vkplayer.back.DownloadTask;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.db.DBContext;
import ru.syvitro.vkplayer.dialog.FolderChooserDialog;
import ru.syvitro.vkplayer.dialog.MusicInfoDialogBottom;
import ru.syvitro.vkplayer.fragment.DownloadedFragment;
import ru.syvitro.vkplayer.fragment.FriendsFragment;
import ru.syvitro.vkplayer.fragment.MyMusicFragment;
import ru.syvitro.vkplayer.fragment.MyPlaylistFragment;
import ru.syvitro.vkplayer.fragment.PopularFragment;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.model.Refresh;
import ru.syvitro.vkplayer.service.MusicService;

/**
 * Main screen: the tabs of lists, and the row actions that their adapters hand on.
 */
public class MainActivity extends AppCompatActivity implements MusicItemListener {

    /**
     * Tab titles in page order. getCount uses the array's length and getItem's switch must keep
     * the same order, so adding a tab means changing both.
     */
    private static final int[] TITLES = {R.string.tab_my_music, R.string.tab_popular,
            R.string.tab_playlists, R.string.tab_downloaded, R.string.tab_friends};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter shows the first page before its view exists, which only
        // MyMusicFragment survives; the other pages keep their lists only while their views live,
        // so none is ever dropped.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new MyMusicFragment();
                    case 1: return new PopularFragment();
                    case 2: return new MyPlaylistFragment();
                    case 3: return new DownloadedFragment();
                    // Position 4, and any position past it, gets the friends page.
                    default: return new FriendsFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the folder item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.folder) {
            FolderChooserDialog.newInstance().show(getSupportFragmentManager(), "folder");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a playlist is open, Back returns to the list of playlists.
        PlaylistHolder holder = PlaylistHolder.getInstance();
        // getInstance returns null until the first play creates the holder, so before that Back
        // behaves as usual.
        if (holder != null && holder.isPlaylistOpen()) {
            // Back is consumed here: the event carries MyPlaylistFragment's simple class name as
            // its tag and -1 as its value, and the activity stays open.
            EventBus.getDefault().post(new Refresh(MyPlaylistFragment.class.getSimpleName(), -1));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlayButtonPressed(MusicItem item, List<MusicItem> list, boolean isDownloaded) {
        // newInstance swaps in the list, and reshuffles, only when it is a different list or its
        // size changed. The _id stored here is the row's position in that list as the fragments
        // assign it, and it is set before the service starts.
        PlaylistHolder.newInstance(list).setCurrentPlaying(item.get_id());
        MusicService.startMusicService(this, item);
    }

    @Override
    public void onItemLongPressed(MusicItem item) {
        // The row's section goes into the shared holder, alongside the arguments built below.
        PlaylistHolder.getInstance().setSectionDialog(item.getSection());
        Bundle args = new Bundle();
        args.putString(Constant.tag_url, item.getUrl());
        args.putString(Constant.tag_uri, item.getUri());
        args.putString(Constant.tag_duration, item.getDuration());
        args.putString(Constant.tag_owner_id, item.getOwner_id());
        args.putString(Constant.tag_id, item.getId());
        args.putInt(Constant.tag_section, item.getSection());
        // The position argument carries _id, the row's index in the list it came from.
        args.putInt(Constant.tag_position, item.get_id());
        MusicInfoDialogBottom dialog = new MusicInfoDialogBottom();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), Constant.tag_dialog);
    }

    @Override
    public void onDownloadButtonPressed(MusicItem item) {
        // An empty url starts no task; a toast asks the user to download again.
        if (item.getUrl().equals("")) {
            Toast.makeText(this, R.string.message_download_again, Toast.LENGTH_SHORT).show();
        } else {
            new DownloadTask(this).execute(item);
        }
    }

    @Override
    public void onRemoveButtonPressed(MusicItem item, DownloadedAdapter adapter, int position) {
        // File, database row and adapter row go in that order. The delete result is not checked,
        // so the row is removed even when no file was there.
        new File(Uri.parse(item.getUri()).getPath()).delete();
        DBContext.getInstance(this).deleteItem(item);
        adapter.removeItem(position);
    }
}
