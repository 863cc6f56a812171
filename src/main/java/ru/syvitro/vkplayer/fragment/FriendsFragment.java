/*
 * Shows the signed-in user's friends from friends.get. A tap swaps the same RecyclerView to that
 * friend's tracks from audio.get. The friends adapter is kept in a field so goBack can restore it
 * without another request, and the token read in onCreateView is reused for every later track
 * request. The head bar with the friend's name is visible only while tracks are shown.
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
import android.widget.TextView;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.adapter.MusicAdapter;
import ru.syvitro.vkplayer.adapter.UserListAdapter;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.listener.FriendItemListener;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.User;

/**
 * The signed-in user's friends; a tap lists that friend's tracks (section 4), and the head's back
 * button returns to the friends.
 */
public class FriendsFragment extends Fragment implements FriendItemListener {
    private static final String TAG = FriendsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private View head;
    private TextView title;
    private TextView emptyImage;
    private UserListAdapter userListAdapter;
    private MusicItemListener pListener;
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the playlist layout, whose head bar with a back button and a title serves here
        // for the open friend.
        View view = inflater.inflate(R.layout.frag_my_playlist, container, false);
        view.findViewById(R.id.refresh_layout).setEnabled(false);
        head = view.findViewById(R.id.head);
        head.setVisibility(View.GONE);
        view.findViewById(R.id.back).setOnClickListener(v -> goBack());
        title = view.findViewById(R.id.title);
        emptyImage = view.findViewById(R.id.empty_image);
        recyclerView = view.findViewById(R.id.rv_my_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to "NA" when no token is stored; the same value is kept for the friend track
        // requests.
        token = preferences.getString(Constant.tag_token, "NA");
        // photo_200 is requested so that each friend entry has an image field to read.
        VKApi.friends().get(VKParameters.from("access_token", token,
                "user_id", preferences.getString(Constant.tag_user_id, "NA"), "fields", "photo_200"))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        List<User> users = new ArrayList<>();
                        try {
                            // One malformed friend ends the loop there: friends parsed before it
                            // are kept and the rest are lost. parseItems, by contrast, skips only
                            // the bad track.
                            JSONArray items = response.json.getJSONObject(Constant.json_response).getJSONArray(Constant.json_items);
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject json = items.getJSONObject(i);
                                // Name and surname are joined with a space; a missing image
                                // becomes null rather than failing the entry.
                                users.add(new User(json.getString(Constant.json_id),
                                        json.getString(Constant.json_name) + " " + json.getString(Constant.json_surname),
                                        json.optString(Constant.json_image, null)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        userListAdapter = new UserListAdapter(getActivity(), users, FriendsFragment.this);
                        recyclerView.setAdapter(userListAdapter);
                        // The empty view appears when the request succeeded but no friend was
                        // parsed.
                        emptyImage.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Log.e(TAG, String.valueOf(error));
                        // On failure the list is left as it was and only the empty view is shown.
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pListener = (MusicItemListener) context;
    }

    @Override
    public void onFriendItemClick(List<User> items, int position) {
        User friend = items.get(position);
        title.setText(friend.getTitle());
        head.setVisibility(View.VISIBLE);
        // The old list is cleared at once so the previous rows do not stay while the friend's
        // tracks load.
        recyclerView.setAdapter(null);
        VKApi.audio().get(VKParameters.from("access_token", token, "owner_id", friend.getId()))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        try {
                            // Tracks are parsed with section 4; any failure leaves the list empty
                            // under the friend's name.
                            recyclerView.setAdapter(new MusicAdapter(getActivity(),
                                    MyMusicFragment.parseItems(response.json, 4), pListener));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        // A failed request also leaves the list empty; the back button still
                        // returns to the friends.
                        Log.e(TAG, String.valueOf(error));
                    }
                });
    }

    private void goBack() {
        head.setVisibility(View.GONE);
        // If the friend list never loaded, userListAdapter is null and the list stays empty.
        recyclerView.setAdapter(userListAdapter);
    }
}
