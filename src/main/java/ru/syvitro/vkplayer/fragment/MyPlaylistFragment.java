/*
 * Shows the user's VK audio playlists and, when one is tapped, its tracks, all in one RecyclerView
 * with pull-to-refresh. The playlist list is scraped, not fetched: a hidden WebView loads the
 * mobile audio page, injected JavaScript passes the playlist container's markup to
 * JSHtmlInterface, and that class parses it with Jsoup on the helper's executor into PlayList
 * objects. Tracks come from the VK API in getData, which swaps the adapter to a MusicAdapter and
 * shows the header bar; goBack either redisplays the cached playLists or scrapes again. Each load
 * step rebinds the refresh listener, so a pull reloads whatever is currently shown, and each step
 * also calls checkGroup to toggle the follow-group banner. Refresh events posted on EventBus with
 * this class's TAG drive the progress bars and the back action.
 */
package ru.syvitro.vkplayer.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.MusicAdapter;
import ru.syvitro.vkplayer.adapter.PlayListAdapter;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.model.PlayList;
import ru.syvitro.vkplayer.model.Refresh;
import ru.syvitro.vkplayer.view.RefreshView;

/**
 * The host activity must implement MusicItemListener, because onAttach throws otherwise and the
 * listener is handed to every MusicAdapter built here.
 */
public class MyPlaylistFragment extends Fragment {
    private static final String TAG = MyPlaylistFragment.class.getSimpleName();
    private FrameLayout back;
    private LinearLayout head, sectionFollow;
    private TextView title;
    private Button btnFollow;
    /**
     * Stays null until the first scrape completes; goBack uses null versus non-null to choose
     * between scraping again and redisplaying this cached list.
     */
    private List<PlayList> playLists;
    /**
     * Reassigned to a fresh MusicItem for each JSON track in getData, so it holds only the last
     * track parsed.
     */
    private MusicItem music;
    private MusicItemListener pListener;
    private WebView browser;
    private ProgressBar pbLeft, pbRight;
    private RecyclerView recyclerView;
    private MusicAdapter musicAdapter;
    private PlayListAdapter playListAdapter;
    private RecyclerRefreshLayout refLayout;
    private TextView emptyImage;
    private LinearLayout progressLayout;
    private PlaylistHolder playlistHolder;
    /**
     * Both are read once in onCreateView and fall back to "NA" when the preference is absent;
     * every VK request and the scrape URL use these copies.
     */
    private String token, userID;
    private SmoothProgressBar spb;

    /**
     * Built with the Looper of the thread constructing the fragment, and used to move JavaScript
     * bridge calls, which WebView delivers on a background thread, onto that thread.
     */
    private final Handler uiHandler = new Handler();
    private Helper helper;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_my_playlist, container, false);
        initializeComponents(view);
        // Created in code and never placed in the inflated layout, so it serves only to load and
        // scrape the audio page.
        browser = new com.vk.sdk.WebView(getActivity());
        helper = Helper.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = preferences.getString(Constant.tag_token, "NA");
        userID = preferences.getString(Constant.tag_user_id, "NA");
        // The header with the back button and playlist title stays hidden until getData opens a
        // playlist.
        head.setVisibility(View.GONE);
        back.setOnClickListener(view1 -> goBack());
        return view;
    }

    /**
     * Joins the group using the stored token. On success it records the followed flag and hides
     * the banner; on failure it clears the flag and shows the banner, so the next checkGroup keeps
     * prompting.
     */
    private void joinGroup() {
        String token = preferences.getString(Constant.tag_token, "NA");
        VKApi.groups().join(VKParameters.from("access_token", token, "group_id", Constant.GROUP_ID)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The request may finish after the fragment is detached, when getActivity returns
                // null, so the toast is skipped in that case.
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

    /**
     * Requests up to 1000 of the user's group ids and shows the banner only when GROUP_ID is
     * missing and the local followed flag is false. Example: the id is absent but joinGroup
     * succeeded earlier (flag true), so the banner stays hidden.
     */
    private void checkGroup() {
        final List<String> groups = new ArrayList<>();
        VKParameters vkParametersGroups = new VKParameters();
        vkParametersGroups.put("access_token", token);
        vkParametersGroups.put("owner_id", userID);
        vkParametersGroups.put("count", 1000);
        VKRequest vkRequestGroups = new VKRequest("groups.get", vkParametersGroups);
        vkRequestGroups.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray jsonItems = response.json.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
                    for (int i = 0; i < jsonItems.length(); i++) {
                        // Each id is stored as a string, so the contains check below compares
                        // strings.
                        groups.add(jsonItems.getString(i));
                    }
                    if (!groups.contains(Constant.GROUP_ID)) {
                        if (!preferences.getBoolean(Constant.pref_followed_group, false)) {
                            sectionFollow.setVisibility(View.VISIBLE);
                        } else {
                            sectionFollow.setVisibility(View.GONE);
                        }
                    } else {
                        sectionFollow.setVisibility(View.GONE);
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
        // Runs on every call and replaces the previous click listener, so only one join action is
        // ever bound.
        btnFollow.setOnClickListener(view -> joinGroup());
    }

    /**
     * Starts the scrape. The refresh listener points back here, and the WebView is configured and
     * pointed at the playlists page each time; the result arrives later through
     * JSHtmlInterface.showHTML.
     */
    private void getPlaylist() {
        checkGroup();
        refLayout.setOnRefreshListener(this::getPlaylist);
        browser.setVisibility(View.INVISIBLE);
        browser.setLayerType(View.LAYER_TYPE_NONE, null);
        browser.getSettings().setJavaScriptEnabled(true);
        // Only markup is read, so images are neither fetched nor decoded; with LOAD_NO_CACHE each
        // refresh fetches the page again.
        browser.getSettings().setBlockNetworkImage(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setLoadsImagesAutomatically(false);
        browser.getSettings().setGeolocationEnabled(false);
        browser.getSettings().setSupportZoom(false);
        // The name "JSBridge" must match window.JSBridge in the script injected in onPageFinished,
        // or the markup never reaches Java.
        browser.addJavascriptInterface(new JSHtmlInterface(), "JSBridge");
        browser.setWebViewClient(new WebViewClient() {

            // Start time of the most recent page load, kept only to log the load duration.
            long st;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                st = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                long en = System.currentTimeMillis();
                Log.e("TIME LOAD URL", String.valueOf(en - st));
                // Hand the playlist markup back to JSHtmlInterface for parsing
                browser.loadUrl("javascript:window.JSBridge.showHTML('<html>'+document.getElementById('au_search_playlist_items').innerHTML+'</html>');");
            }
        });
        // The user id is appended directly to the query string of the playlists URL.
        browser.loadUrl("https://m.vk.com/audio?act=audio_playlists" + userID);
    }

    /**
     * Redisplays the cached playLists without any network request. Pull-to-refresh is bound to
     * getPlaylist, so a pull scrapes the page again. goBack calls this only when playLists is
     * non-null.
     */
    private void getLastPlaylist() {
        checkGroup();
        refLayout.setOnRefreshListener(this::getPlaylist);
        // Ensures the holder exists, because goBack calls setPlaylistOpen on this field right
        // after this returns.
        playlistHolder = PlaylistHolder.getInstance();
        if (playlistHolder == null) {
            playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
        }
        if(recyclerView!=null) {

            // On tap the adapter is cleared first, so the playlist rows are not shown while the
            // tracks load, and the spinner runs until getData's callback.
            playListAdapter = new PlayListAdapter(getActivity(), playLists, (items, position) -> {
                if (recyclerView != null){
                    recyclerView.setAdapter(null);
                }
                refLayout.setRefreshing(true);
                getData(items.get(position), false);
            });
            recyclerView.setAdapter(playListAdapter);
            registerForContextMenu(recyclerView);
            if (getActivity() != null) {
                LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                recyclerView.setLayoutAnimation(animation);
            }
            refLayout.setRefreshing(false);
            // Resets to the idle look: both determinate bars go to zero and visible, and the
            // smooth bar hides, which matches the below-maximum branch of onEvent.
            pbLeft.setProgress(0);
            pbRight.setProgress(0);
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
            emptyImage.setVisibility(playLists.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads one playlist's tracks through audio.get, using the playlist's owner id and id as
     * album_id. isRefresh is false when opened from the list, which plays the slide-in animation;
     * the refresh listener captures this playlist, so a pull requests the same album again with
     * isRefresh true.
     */
    private void getData(PlayList playList, boolean isRefresh) {
        checkGroup();
        if(playList.getTitle()!=null) {
            title.setText(playList.getTitle());
        }
        head.setVisibility(View.VISIBLE);
        if (!isRefresh) {
            head.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left));
        }
        refLayout.setOnRefreshListener(() -> getData(playList, true));
        // The request is asynchronous, so the adapter swap happens later in onComplete or onError.
        VKRequest vkRequestTracks = VKApi.audio().get(VKParameters.from("access_token", token, "owner_id", playList.getOwnerID(), "album_id", playList.getId()));
        vkRequestTracks.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                List<MusicItem> musicList = new ArrayList<>();
                try {
                    JSONArray items = response.json.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            // Each track has its own try, so a track missing any required field,
                            // such as url, is dropped while the rest are kept.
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
                                // The id is the JSON index. If item 2 is dropped, the ids run
                                // 0, 1, 3.
                                music.set_id(i);
                                // Every track from this screen gets section 3.
                                music.setSection(3);
                                musicList.add(music);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                if (playlistHolder == null) {
                    playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
                }
                if(recyclerView!=null) {
                    musicAdapter = new MusicAdapter(getActivity(), musicList, pListener);

                    // Marks a playlist as open in the shared holder; goBack sets this back to
                    // false.
                    playlistHolder.setPlaylistOpen(true);
                    recyclerView.setAdapter(musicAdapter);
                    registerForContextMenu(recyclerView);
                    if (getActivity() != null) {
                        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                        recyclerView.setLayoutAnimation(animation);
                    }
                    refLayout.setRefreshing(false);
                    pbLeft.setProgress(0);
                    pbRight.setProgress(0);
                    progressLayout.setVisibility(View.VISIBLE);
                    spb.setVisibility(View.GONE);
                    emptyImage.setVisibility(musicList.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e(TAG, "onError: " + error);
                // On error the empty view shows and the progress UI returns to idle, but the
                // previous adapter stays cleared.
                emptyImage.setVisibility(View.VISIBLE);
                refLayout.setRefreshing(false);
                pbLeft.setProgress(0);
                pbRight.setProgress(0);
                progressLayout.setVisibility(View.VISIBLE);
                spb.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so Refresh events reach onEvent only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Handles only Refresh events tagged with TAG. Progress -1 means go back; any other value
     * moves both bars. Because ProgressBar clamps to its max, a value at or above MAX_PROGRESS
     * switches to the indeterminate smooth bar, and a lower value shows the two determinate bars.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        if (refresh.getTag().equals(TAG) && refresh.getProgress() == -1) {
            goBack();
        } else if (refresh.getTag().equals(TAG)) {
            pbLeft.setProgress(refresh.getProgress());
            pbRight.setProgress(refresh.getProgress());
            spb.setSmoothProgressDrawableSpeed(2.5f);
            if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
                progressLayout.setVisibility(View.GONE);
                spb.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                spb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views and sets up the refresh layout. The RefreshView receives TAG, the same tag
     * onEvent filters on.
     */
    private void initializeComponents(View view) {
        sectionFollow = view.findViewById(R.id.follow_group);
        btnFollow = view.findViewById(R.id.follow);
        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));
        emptyImage = view.findViewById(R.id.empty_image);
        head = view.findViewById(R.id.head);
        back = view.findViewById(R.id.back);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.rv_my_playlist);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        progressLayout = view.findViewById(R.id.progress_layout);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);
        // All three bars share one max, so a given progress value means the same fraction on each.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources when the fragment is destroyed.
        if (browser != null) browser.destroy();
    }

    /**
     * Plays the slide-out animation and hides the header 200 ms later so the animation can run. It
     * then redisplays the cached playlists, or scrapes again if none are cached, and clears the
     * open flag in the holder.
     */
    private void goBack() {
        head.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right));
        // A new Handler bound to the calling thread's Looper carries the delayed hide.
        new Handler().postDelayed(() -> head.setVisibility(View.GONE), 200L);
        if (playLists != null) {
            getLastPlaylist();
            playlistHolder.setPlaylistOpen(false);
        } else {
            if (recyclerView != null){
                recyclerView.setAdapter(null);
            }
            refLayout.setRefreshing(true);
            getPlaylist();
            playlistHolder.setPlaylistOpen(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads the first time the page becomes visible once its view exists. Once an adapter
        // exists, later visibility changes do nothing.
        if (isVisibleToUser && playListAdapter == null && refLayout != null) {
            refLayout.setRefreshing(true);
            getPlaylist();
        }
    }

    /**
     * Receives markup from the page's JavaScript. showHTML does all its work inside a task posted
     * to uiHandler, so playLists and the views are written only on that thread.
     */
    private class JSHtmlInterface {

        @JavascriptInterface
        public void showHTML(String html) {
            uiHandler.post(() -> {
                long start = System.currentTimeMillis();
                Document doc = Jsoup.parse(html);
                // getAllElements returns every element, nested ones included, and one task is
                // submitted per element; only elements carrying the playlist item class yield ids.
                Elements playlistItems = doc.getAllElements();
                List<Future<PlayList>> futures = new ArrayList<>();
                playLists = new ArrayList<>();
                for (Element element : playlistItems) {
                    Future<PlayList> future = helper.getExecutorService().submit(() -> {
                        PlayList list;
                        try {
                            list = new PlayList();
                            // Elements without the item class return an empty PlayList whose title
                            // is null, which the collection loop below discards.
                            if (element.className().contains("audioPlaylistsPage__item _audioPlaylistsPage__item")) {
                                // Class name carries "<ownerId>_<id>" after the second "item"
                                String id = element.className().split("item")[2].split("_")[1];
                                // Example: class "audioPlaylistsPage__item
                                // _audioPlaylistsPage__item12_34" splits on "item" into three
                                // parts; part 2 is "12_34", so ownerId is "12" and id is "34".
                                String ownerId = element.className().split("item")[2].split("_")[0];
                                list.setOwnerID(ownerId);
                                list.setId(id);
                                Elements elements = element.getAllElements();
                                for (Element element1 : elements) {
                                    if (element1.className().equals("audioPlaylistsPage__cell audioPlaylistsPage__cell_link")) {
                                        // Playlists whose link carries access_hash never get a
                                        // title, so they are dropped later with the non-playlist
                                        // elements.
                                        if (!element1.select("a[href]").attr("href").contains("access_hash")) {
                                            Elements elements1 = element1.getAllElements();
                                            for (Element element2 : elements1) {
                                                if (element2.className().equals("audioPlaylistsPage__title")) {
                                                    list.setTitle(element2.ownText());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parsing exception, such as a class name with too few parts,
                            // turns this element's result into null, which is filtered out.
                            list = null;
                        }
                        return list;
                    });
                    futures.add(future);
                }
                // Futures are read in submission order, so playLists keeps the page's order even
                // though parsing runs in parallel; each get blocks until its task finishes.
                for (Future<PlayList> playlist : futures) {
                    try {
                        // Repeated get calls on a completed future return the same object, so the
                        // null checks and the add all refer to one PlayList.
                        if(playlist.get()!=null && playlist.get().getTitle()!=null) {
                            playLists.add(playlist.get());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                long end = System.currentTimeMillis();
                Log.e("TIME PARSER", String.valueOf(playLists.size() + ", " + (end - start)));
                // Ensures the holder exists before any playlist is opened, because goBack uses
                // this field.
                playlistHolder = PlaylistHolder.getInstance();
                if (playlistHolder == null) {
                    playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
                }
                if(recyclerView!=null) {

                    // Same tap behaviour as in getLastPlaylist, plus logging of the owner id and
                    // id that getData will request.
                    playListAdapter = new PlayListAdapter(getActivity(), playLists, (items, position) -> {
                        Log.e(TAG, items.get(position).getOwnerID() + ", " + items.get(position).getId());
                        if (recyclerView != null) {
                            recyclerView.setAdapter(null);
                        }
                        refLayout.setRefreshing(true);
                        getData(items.get(position), false);
                    });
                    recyclerView.setAdapter(playListAdapter);
                    registerForContextMenu(recyclerView);
                    if (getActivity() != null) {
                        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                        recyclerView.setLayoutAnimation(animation);
                    }
                    refLayout.setRefreshing(false);
                    pbLeft.setProgress(0);
                    pbRight.setProgress(0);
                    progressLayout.setVisibility(View.VISIBLE);
                    spb.setVisibility(View.GONE);
                    // The empty view shows when no element produced a titled playlist, for example
                    // when the page markup has no playlist items.
                    emptyImage.setVisibility(playLists.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

}
