/*
 * Lists the downloaded tracks recorded in the database and rebuilds every row on each load. The
 * file path comes from DownloadTask.getFile for the row's artist and title, and the duration is
 * read from that file. Loads happen when the view is created, when the tab becomes visible and
 * when a String event arrives while the fragment is started.
 */
package ru.syvitro.vkplayer.fragment;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.List;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.DownloadedAdapter;
import ru.syvitro.vkplayer.back.DownloadTask;
import ru.syvitro.vkplayer.db.DBContext;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;

/**
 * The recorded downloads (section 5), each played from the file that DownloadTask wrote. Reloads
 * when shown and when FolderChooserDialog posts a new folder.
 */
public class DownloadedFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyImage;
    private MusicItemListener pListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the my-music layout with pull-to-refresh switched off, since reloads come from
        // visibility changes and events.
        View view = inflater.inflate(R.layout.frag_my_music, container, false);
        view.findViewById(R.id.refresh_layout).setEnabled(false);
        emptyImage = view.findViewById(R.id.empty_image);
        recyclerView = view.findViewById(R.id.rv_my_music);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        load();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MusicItemListener; any other context makes this cast throw.
        pListener = (MusicItemListener) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String folder) {
        load();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // recyclerView is null until onCreateView runs, so a hint that arrives earlier is skipped;
        // onCreateView then loads on its own.
        if (isVisibleToUser && recyclerView != null) {
            load();
        }
    }

    private void load() {
        List<MusicItem> items = DBContext.getInstance(getActivity()).getAllItems();
        for (int i = 0; i < items.size(); i++) {
            MusicItem item = items.get(i);
            File file = DownloadTask.getFile(getActivity(), item.getArtist(), item.getTitle());
            item.setUri(Uri.fromFile(file).toString());
            item.setDuration(readDuration(file));
            item.setSection(5);
            // Section 5 and the index as _id are the values that onPlayButtonPressed and
            // PlaylistHolder use to find the row.
            item.set_id(i);
        }
        recyclerView.setAdapter(new DownloadedAdapter(getActivity(), items, pListener));
        emptyImage.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static String readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds become whole seconds: "215430" gives "215". A missing duration gives
            // "0".
            return String.valueOf(millis == null ? 0 : Long.parseLong(millis) / 1000);
        } catch (RuntimeException e) {
            return "0";
        } finally {
            // Release runs on every path, and its own failure is ignored so that the duration is
            // still returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
