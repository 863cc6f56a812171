/*
 * Loads the signed-in user's tracks through audio.get and shows them in a MusicAdapter that is
 * also published in a static field. Pull progress arrives as Refresh events tagged with this
 * class's simple name. The two side bars follow that progress until it reaches
 * RefreshView.MAX_PROGRESS, when a smooth bar replaces them. showLoaded ends every request,
 * stopping the spinner and resetting the bars with a zero-progress event. parseItems turns an
 * audio.get answer into MusicItems and is shared with the friends tab.
 */
package ru.syvitro.vkplayer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.MusicAdapter;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.model.Refresh;
import ru.syvitro.vkplayer.view.RefreshView;

/**
 * The signed-in user's own tracks (section 2). A pull at the top of the list reloads them.
 */
public class MyMusicFragment extends Fragment {
    /**
     * Also the tag of this fragment's Refresh events: RefreshView is given it, and onEvent ignores
     * any other tag.
     */
    private static final String TAG = MyMusicFragment.class.getSimpleName();

    /**
     * MusicInfoDialogBottom removes rows through it once a track is deleted from the user's audio.
     */
    public static MusicAdapter musicAdapter;

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout refLayout;
    private TextView emptyImage;
    private ProgressBar pbLeft, pbRight;
    private LinearLayout progressLayout;
    private SmoothProgressBar spb;
    private MusicItemListener pListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_music, container, false);
        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        // RefreshView is given TAG, the tag onEvent matches; its layout is fixed at 100 by 100
        // pixels.
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));
        refLayout.setOnRefreshListener(this::getData);
        emptyImage = view.findViewById(R.id.empty_image);
        recyclerView = view.findViewById(R.id.rv_my_music);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        progressLayout = view.findViewById(R.id.progress_layout);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);
        // Both bars share RefreshView.MAX_PROGRESS as their maximum, the value onEvent treats as a
        // full pull.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);

        // The spinner shows before the first request; showLoaded clears it whether the request
        // succeeds or fails.
        refLayout.setRefreshing(true);
        getData();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A wrong host fails here at attach, with a message naming the context.
        if (context instanceof MusicItemListener) {
            pListener = (MusicItemListener) context;
        } else {
            throw new RuntimeException(context + " must implement MusicItemListener");
        }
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
    public void onEvent(Refresh refresh) {
        if (refresh.getTag().equals(TAG)) {
            pbLeft.setProgress(refresh.getProgress());
            pbRight.setProgress(refresh.getProgress());
            // Example: at progress 0, as showLoaded posts, both bars are shown at 0 and the smooth
            // bar is hidden. At MAX_PROGRESS the bars hide and the smooth bar shows.
            boolean full = refresh.getProgress() == RefreshView.MAX_PROGRESS;
            progressLayout.setVisibility(full ? View.GONE : View.VISIBLE);
            spb.setVisibility(full ? View.VISIBLE : View.GONE);
        }
    }

    private void getData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // owner_id is the stored user id, so the answer holds the user's own tracks; "NA" is sent
        // when nothing is stored.
        VKApi.audio().get(VKParameters.from("access_token", preferences.getString(Constant.tag_token, "NA"),
                "owner_id", preferences.getString(Constant.tag_user_id, "NA")))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        // Starts empty so that an answer without response.items shows the empty
                        // view instead of failing.
                        List<MusicItem> musicList = new ArrayList<>();
                        try {
                            musicList = parseItems(response.json, 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each load replaces the static adapter, so it points at the newest list.
                        musicAdapter = new MusicAdapter(getActivity(), musicList, pListener);
                        recyclerView.setAdapter(musicAdapter);
                        // The fall-down animation needs a context, so it is skipped once the
                        // fragment is detached.
                        if (getActivity() != null) {
                            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
                        }
                        showLoaded(musicList.isEmpty());
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Log.e(TAG, String.valueOf(error));
                        // On failure, rows already shown stay; the empty view appears only if no
                        // row is shown.
                        showLoaded(recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0);
                    }
                });
    }

    private void showLoaded(boolean empty) {
        refLayout.setRefreshing(false);
        // Calling onEvent directly with progress 0 brings back the side bars at zero and hides the
        // smooth bar.
        onEvent(new Refresh(TAG, 0));
        emptyImage.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * The tracks of an audio.get answer, each with its position as _id and the given section.
     */
    public static List<MusicItem> parseItems(JSONObject json, int section) throws JSONException {
        // A missing response or items key throws to the caller, and the callers here catch it.
        JSONArray items = json.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
        List<MusicItem> musicList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // A track that lacks a field is dropped and the rest are kept.
            try {
                JSONObject jsonModel = items.getJSONObject(i);
                MusicItem music = new MusicItem();
                music.setId(jsonModel.getString(Constant.json_id));
                music.setOwner_id(jsonModel.getString(Constant.json_owner_id));
                music.setArtist(jsonModel.getString(Constant.json_artist));
                music.setTitle(jsonModel.getString(Constant.json_title));
                music.setDuration(jsonModel.getString(Constant.json_duration));
                music.setUrl(jsonModel.getString(Constant.json_url));
                // _id is the index in the server array, not in the result: if track 1 lacks a url,
                // the list holds _ids 0 and 2.
                music.set_id(i);
                music.setSection(section);
                musicList.add(music);
            } catch (JSONException ignored) {
            }
        }
        return musicList;
    }
}
