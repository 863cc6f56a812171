/*
 * Shows a pull-to-refresh list of tracks from the VK API, either the user's recommendations or
 * popular tracks for a chosen genre tag. The first visible load comes from setUserVisibleHint, and
 * later loads come from tag clicks and pull-to-refresh, all through getData. getData reads the
 * static GENRE, METHOD and SELECTED_TAG_ID fields, which persist across instances. It first checks
 * the user's groups to show or hide a follow section, then requests tracks and builds a
 * MusicAdapter wired to the host activity's MusicItemListener. Refresh events posted over EventBus
 * drive two progress bars during a pull, and every track response or error resets them.
 */
package ru.syvitro.vkplayer.fragment;

import android.app.Activity;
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
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.MusicAdapter;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.model.Refresh;
import ru.syvitro.vkplayer.view.RefreshView;

/**
 * The fragment is itself the click listener for every tag view, so all tag clicks go through the
 * single onClick switch.
 */
public class PopularFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PopularFragment.class.getSimpleName();

    /**
     * Sent as the count parameter of every track request and also parsed to an int inside the
     * parsing loop.
     */
    private static final String COUNT_RESULT = "100";
    /**
     * Sent unchanged as the only_eng parameter of every track request.
     */
    private static final String ONLY_ENG = "0";

    /**
     * Static, so the selection outlives this fragment instance. It starts at 0, which is never a
     * generated resource id, so no tag is highlighted until a click or the first visible load sets
     * it.
     */
    private static int SELECTED_TAG_ID = 0;
    /**
     * Sent as genre_id. It stays empty only until onClick or setUserVisibleHint assigns it.
     */
    private static String GENRE = "";
    /**
     * "recom" selects audio.getRecommendations in getData. Any other value, including the empty
     * string set by genre tags, selects audio.getPopular. Pull-to-refresh reuses whatever value is
     * current.
     */
    private static String METHOD = "recom";

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout refLayout;
    private TextView emptyImage, emptyImage_;
    private ProgressBar pbLeft, pbRight;
    private LinearLayout progressLayout;
    private SmoothProgressBar spb;
    private MusicAdapter musicAdapter;
    private MusicItemListener pListener;
    /**
     * Reassigned for each parsed track, so after a load it refers only to the last track that was
     * parsed.
     */
    private MusicItem music;
    private SharedPreferences preferences;
    private LinearLayout sectionFollow;
    private HorizontalScrollView horScrollView;
    private String token, userID;
    private Button btnFollow;

    private FrameLayout tagRecom, tagRock, tagPop, tagRapHiphop, tagEasyListening, tagDanceHouse, tagInstrumental,
            tagMetal, tagAlternative, tagDubstep, tagJazzBlues, tagDrumBass, tagTrance;

    /**
     * Filled in click-registration order by setOnClickListeners and walked by setTagClicked to
     * swap backgrounds.
     */
    private List<View> tagViews = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_popular, container, false);

        initializeComponents(view);

        // Must be assigned before any getData call, because getData and joinGroup read the token
        // and user id from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Tag clicks and pull-to-refresh are wired only when this flag is true. Otherwise the list
        // is hidden and emptyImage_ shown. tagViews then stays empty, so setTagClicked highlights
        // nothing.
        if (preferences.getBoolean("is_kohne_user", false)){
            setOnClickListeners(tagRecom, tagRock, tagPop, tagRapHiphop, tagEasyListening, tagDanceHouse, tagInstrumental,
                    tagMetal, tagAlternative, tagDubstep, tagJazzBlues, tagDrumBass, tagTrance);

            // A pull repeats the current METHOD together with the static GENRE, so it reloads the
            // last chosen tag rather than resetting to recommendations.
            refLayout.setOnRefreshListener(() -> getData(METHOD));

        } else {
            refLayout.setVisibility(View.GONE);
            emptyImage_.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Each view both gets this fragment as its click listener and is added to tagViews, which
     * keeps highlighting in step with clickability.
     */
    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
            tagViews.add(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so Refresh events are handled only while the
        // fragment is started. Unregistering happens before super.onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread and accepts only events tagged with this class's TAG, the same tag
     * given to the RefreshView in initializeComponents, so other screens' refresh views are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        if (refresh.getTag().equals(TAG)) {
            pbLeft.setProgress(refresh.getProgress());
            pbRight.setProgress(refresh.getProgress());
            spb.setSmoothProgressDrawableSpeed(2.5f);
            // ProgressBar clamps progress to its max, so any value at or above
            // RefreshView.MAX_PROGRESS reads back as the max. That case swaps the paired bars for
            // the indeterminate-style smooth bar.
            if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
                progressLayout.setVisibility(View.GONE);
                spb.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                spb.setVisibility(View.GONE);
            }
        }
    }

    private void initializeComponents(View view) {
        horScrollView = view.findViewById(R.id.hor_sc_view);

        sectionFollow = view.findViewById(R.id.follow_group);

        btnFollow = view.findViewById(R.id.follow);

        refLayout = view.findViewById(R.id.refresh_layout);
        // The custom RefreshView is sized 100 by 100 pixels and carries TAG, so its progress comes
        // back here through onEvent.
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));

        emptyImage = view.findViewById(R.id.empty_image);
        emptyImage_ = view.findViewById(R.id.empty_image_);

        recyclerView = view.findViewById(R.id.rv_my_music);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        progressLayout = view.findViewById(R.id.progress_layout);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);
        // The left, right and smooth bars share RefreshView's maximum, which onEvent compares
        // against.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);

        tagRecom = view.findViewById(R.id.tag_recom);
        tagRock = view.findViewById(R.id.tag_rock);
        tagPop = view.findViewById(R.id.tag_pop);
        tagRapHiphop = view.findViewById(R.id.tag_rap_hiphop);
        tagEasyListening = view.findViewById(R.id.tag_easy_listening);
        tagDanceHouse = view.findViewById(R.id.tag_dance_house);
        tagInstrumental = view.findViewById(R.id.tag_instrumental);
        tagMetal = view.findViewById(R.id.tag_metal);
        tagAlternative = view.findViewById(R.id.tag_alternative);
        tagDubstep = view.findViewById(R.id.tag_dubstep);
        tagJazzBlues = view.findViewById(R.id.tag_electropop_disco);
        tagDrumBass = view.findViewById(R.id.tag_drum_bass);
        tagTrance = view.findViewById(R.id.tag_trance);
    }

    private void joinGroup() {
        // "NA" is used when no token is stored. On success the followed flag is saved and the
        // section hidden. On error the flag is cleared and the section shown again. Only the Toast
        // is guarded against a detached activity.
        String token = preferences.getString(Constant.tag_token, "NA");

        VKApi.groups().join(VKParameters.from("access_token", token, "group_id", Constant.GROUP_ID))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.txt_successful, Toast.LENGTH_SHORT).show();

                        preferences.edit().putBoolean(Constant.pref_followed_group, true).apply();
                        sectionFollow.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        preferences.edit().putBoolean(Constant.pref_followed_group, false).apply();
                        sectionFollow.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void getData(final String method) {
        // Highlights the chosen tag before any request goes out, so the highlight changes even if
        // both requests fail.
        setTagClicked();

        token = preferences.getString(Constant.tag_token, "NA");
        userID = preferences.getString(Constant.tag_user_id, "NA");

        // Group ids are collected as strings, so contains below matches Constant.GROUP_ID by
        // string equality.
        List<String> groups = new ArrayList<>();
        VKParameters vkParametersGroups = new VKParameters();
        vkParametersGroups.put("access_token", token);
        vkParametersGroups.put("owner_id", userID);
        vkParametersGroups.put("count", 1000);

        // The groups request and the track request below are both sent from this call without
        // waiting on each other, so their callbacks may arrive in either order.
        VKRequest vkRequestGroups = new VKRequest("groups.get", vkParametersGroups);
        vkRequestGroups.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray jsonItems = response.json.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
                    for (int i = 0; i < jsonItems.length(); i++) {
                        groups.add(jsonItems.getString(i));
                    }

                    if (groups.contains(Constant.GROUP_ID)) {
                        sectionFollow.setVisibility(View.GONE);
                    } else {
                        // A user missing from the list is still treated as followed if joinGroup
                        // saved the flag earlier.
                        if (!preferences.getBoolean(Constant.pref_followed_group, false)){
                            sectionFollow.setVisibility(View.VISIBLE);
                        } else {
                            sectionFollow.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e(TAG, String.valueOf(error));
            }
        });

        // Reassigned on each getData call, replacing the previous listener with an identical one.
        btnFollow.setOnClickListener((v) -> joinGroup());

        VKParameters vkParametersTracks = new VKParameters();
        vkParametersTracks.put("access_token", token);
        vkParametersTracks.put("owner_id", userID);
        vkParametersTracks.put("only_eng", ONLY_ENG);
        vkParametersTracks.put("genre_id", GENRE);
        vkParametersTracks.put("count", COUNT_RESULT);

        VKRequest vkRequestTracks;

        // Only the exact string "recom" picks recommendations. For example, METHOD "" with GENRE
        // "7" asks audio.getPopular for genre_id 7.
        if (method.equals("recom")) {
            vkRequestTracks = new VKRequest("audio.getRecommendations", vkParametersTracks);
        } else {
            vkRequestTracks = new VKRequest("audio.getPopular", vkParametersTracks);
        }

        vkRequestTracks.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                List<MusicItem> musicList = new ArrayList<>();

                try {
                    JSONArray items = null;
                    JSONObject jsonObject = response.json;

                    // The two methods return different shapes. Recommendations nest the tracks
                    // under response.items, while popular tracks are an array directly under
                    // response.
                    if (method.equals("recom")) {
                        items = jsonObject.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
                    } else {
                        items = jsonObject.getJSONArray(Constant.json_response);
                    }

                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            // A track that lacks a field is dropped and the rest are kept.
                            try {
                                JSONObject jsonModel = items.getJSONObject(i);
                                music = new MusicItem();
                                music.setId(jsonModel.getString(Constant.json_id));
                                music.setOwner_id(jsonModel.getString(Constant.json_owner_id));
                                music.setArtist(jsonModel.getString(Constant.json_artist));
                                music.setTitle(jsonModel.getString(Constant.json_title));
                                music.setDuration(jsonModel.getString(Constant.json_duration));
                                music.setUrl(jsonModel.getString(Constant.json_url));
                                music.setUri("");
                                // Each item's _id is its index in the response, e.g. 0..99 for
                                // 100 items.
                                music.set_id(i);
                                music.setSection(1);
                                musicList.add(music);
                            } catch (Exception ignored) {
                            }

                            // Compares the loop index against COUNT_RESULT parsed as an int, 100.
                            if (i == Integer.parseInt(COUNT_RESULT)) return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PlaylistHolder playlistHolder = PlaylistHolder.getInstance();

                // The shared playlist holder is created only when none exists yet. Later loads
                // change the adapter's list but leave an existing holder untouched.
                if (playlistHolder == null) {
                    PlaylistHolder.newInstance(musicList);
                }

                // recyclerView is assigned only in onCreateView, so this check skips the adapter
                // and progress updates when the response arrives before the view exists.
                if (recyclerView != null) {
                    musicAdapter = new MusicAdapter(getActivity(), musicList, pListener);
                    recyclerView.setAdapter(musicAdapter);
                    // Registering here means long-presses on list items open this fragment's
                    // context menu.
                    registerForContextMenu(recyclerView);

                    if (getActivity() != null) {
                        LayoutAnimationController animationController =
                                AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                        recyclerView.setLayoutAnimation(animationController);
                    }

                    // These resets match the onError branch, so both outcomes leave the progress
                    // bars in their idle state.
                    refLayout.setRefreshing(false);
                    pbLeft.setProgress(0);
                    pbRight.setProgress(0);
                    progressLayout.setVisibility(View.VISIBLE);
                    spb.setVisibility(View.GONE);

                    // The placeholder appears for zero tracks, for example when every item lacked
                    // a field or the response failed to parse.
                    emptyImage.setVisibility(musicList.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                refLayout.setRefreshing(false);
                pbLeft.setProgress(0);
                pbRight.setProgress(0);
                progressLayout.setVisibility(View.VISIBLE);
                spb.setVisibility(View.GONE);
                Log.e(TAG, String.valueOf(error));
            }
        });
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach() called with: context = [" + context + "]");
        if (context instanceof MusicItemListener) {
            pListener = (MusicItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The id is stored before the switch, so getData's setTagClicked highlights the clicked
        // view. An id matching no case still updates the selection but sends no request.
        SELECTED_TAG_ID = v.getId();
        switch (v.getId()) {
            // The recommendations tag is the only case that sets METHOD to "recom". Every genre
            // tag clears it, which routes getData to audio.getPopular.
            case R.id.tag_recom:
                GENRE = "0";
                METHOD = "recom";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_rock:
                GENRE = "1";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_pop:
                GENRE = "2";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_rap_hiphop:
                GENRE = "3";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_easy_listening:
                GENRE = "4";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_dance_house:
                GENRE = "5";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_instrumental:
                GENRE = "6";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_metal:
                GENRE = "7";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_dubstep:
                GENRE = "8";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_drum_bass:
                GENRE = "10";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_trance:
                GENRE = "11";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_alternative:
                GENRE = "21";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;

            case R.id.tag_electropop_disco:
                GENRE = "22";
                METHOD = "";
                refLayout.setRefreshing(true);
                getData(METHOD);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (musicAdapter == null && refLayout != null) {
                refLayout.setRefreshing(true);
                // Resets the static selection to recommendations for this first load, even if an
                // earlier instance left a genre selected.
                SELECTED_TAG_ID = R.id.tag_recom;
                GENRE = "0";
                METHOD = "recom";
                getData(METHOD);
            }
        }
    }

    /**
     * Sets the highlighted background on the view whose id equals SELECTED_TAG_ID and the plain
     * one on all others. It does nothing when tagViews is empty, as happens when the preference
     * flag was false in onCreateView.
     */
    public void setTagClicked() {
        for (int i = 0; i < tagViews.size(); i++) {
            if (tagViews.get(i).getId() == SELECTED_TAG_ID) {
                tagViews.get(i).setBackgroundResource(R.drawable.gradient_tag_true);
            } else {
                tagViews.get(i).setBackgroundResource(R.drawable.gradient_tag_false);
            }
        }
    }
}
