/*
 * Shows a track's file size and bitrate in a bottom sheet and offers share plus add to or remove
 * from the user's VK audio list. setupDialog reads the token and user id from default shared
 * preferences and the track data from the fragment arguments, wires the click rows, then starts
 * two AsyncTasks whose results fill the text views on the main thread. Add and remove send VK
 * audio requests and close the sheet on success. A successful remove in section 2 also drops the
 * row from MyMusicFragment's static adapter.
 */
package ru.syvitro.vkplayer.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.fragment.MyMusicFragment;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.helper.PlaylistHolder;

public class MusicInfoDialogBottom extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = MusicInfoDialogBottom.class.getSimpleName();

    /**
     * Clickable rows for the three actions; setActions hides add or remove depending on the
     * section, and share is always visible.
     */
    private RelativeLayout removeRL, addRL, shareRL;

    private View view;
    private TextView qualityTV;
    private TextView sizeTV;
    private Dialog dialog;
    private QualityProcess qualityProcess;
    private SizeProcess sizeProcess;

    private String token;
    private String ownerID;
    private String userID;

    private SharedPreferences preferences;
    private String url;
    private String duration;

    private String uri;
    private String id;
    /**
     * Section and adapter row taken from the arguments; only the remove callback reads them.
     */
    private int section;
    private int position;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        this.dialog = dialog;

        view = View.inflate(getActivity(), R.layout.bottom_sheet_layout, null);
        initializeComponents(view);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // "NA" is stored when no token or user id has been saved, and it is then sent as-is in the
        // VK requests.
        token = preferences.getString(Constant.tag_token, "NA");
        userID = preferences.getString(Constant.tag_user_id, "NA");

        // getArguments() must be set before the sheet is shown; a missing string key gives null
        // and a missing int key gives 0.
        url = getArguments().getString(Constant.tag_url);
        uri = getArguments().getString(Constant.tag_uri);
        duration = getArguments().getString(Constant.tag_duration);
        ownerID = getArguments().getString(Constant.tag_owner_id);
        id = getArguments().getString(Constant.tag_id);
        section = getArguments().getInt(Constant.tag_section);
        position = getArguments().getInt(Constant.tag_position);

        setOnClickListeners(shareRL, addRL, removeRL);

        // This local hides the section field, so visibility follows PlaylistHolder's dialog
        // section while the remove callback uses the section from the arguments.
        int section = PlaylistHolder.getInstance().getSectionDialog();
        setActions(section);

        // An exception while creating or starting a task is printed and the sheet still opens with
        // the other value; errors inside doInBackground are not caught here.
        try {
            sizeProcess = new SizeProcess();
            sizeProcess.execute(url, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            qualityProcess = new QualityProcess();
            // String.valueOf turns a null duration into the text "null".
            qualityProcess.execute(url, String.valueOf(duration), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The content view is set only after the views are bound and both tasks have started, so
        // results may arrive before or after the sheet appears.
        dialog.setContentView(view);
    }

    /**
     * Section 2 shows only remove, 5 shows neither action, and any other value, 0 for example,
     * shows only add.
     */
    private void setActions(int section){
        switch (section){
            case 2:
                addRL.setVisibility(View.GONE);
                removeRL.setVisibility(View.VISIBLE);
                break;
            case 5:
                addRL.setVisibility(View.GONE);
                removeRL.setVisibility(View.GONE);
                break;
            default:
                addRL.setVisibility(View.VISIBLE);
                removeRL.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Every row gets this fragment as its listener, so onClick tells them apart by view id.
     */
    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initializeComponents(View view) {
        qualityTV = view.findViewById(R.id.item_quality);
        sizeTV = view.findViewById(R.id.item_size);
        shareRL = view.findViewById(R.id.rl_share);
        addRL = view.findViewById(R.id.rl_add_to_my_music);
        removeRL = view.findViewById(R.id.rl_remove_from_my_music);
    }

    /**
     * Nothing is written to outState, not even what the superclass would save, because super is
     * not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_add_to_my_music : {
                // Adds the track under the owner id from the arguments to the current user's list.
                VKRequest vkRequestAdd = VKApi.audio().add(VKParameters.from("access_token", token,
                        "user_id", userID,
                        "owner_id", ownerID,
                        "audio_id", id));
                vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        Log.e(TAG, response.responseString);

                        // Callbacks can arrive after the fragment is detached, when getActivity()
                        // returns null, so the toast is skipped then.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.message_music_added, Toast.LENGTH_SHORT).show();

                        if (dialog != null)
                            dialog.dismiss();
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);

                        Log.e(TAG, String.valueOf(error));

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            case  R.id.rl_remove_from_my_music: {
                // Unlike add, owner_id here is the current user's own id, since the track is
                // removed from the user's own list.
                VKRequest vkRequestRemove = VKApi.audio().delete(VKParameters.from("access_token", token,
                        "user_id", userID,
                        "owner_id", userID,
                        "audio_id", id));
                vkRequestRemove.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        Log.e(TAG, response.responseString);

                        // The adapter is a static field of MyMusicFragment, and position must
                        // still point to the same row when the response arrives.
                        if (section == 2)
                            if (MyMusicFragment.musicAdapter != null)
                                MyMusicFragment.musicAdapter.removeItem(position);

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.message_music_removed, Toast.LENGTH_SHORT).show();
                        if (dialog != null)
                            dialog.dismiss();
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);

                        Log.e(TAG, String.valueOf(error));

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            case R.id.rl_share: {
                String shareBody;
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The shared text is the app_address string followed by the package name, so
                    // nothing about the track is included.
                    shareBody = getActivity().getResources().getString(R.string.app_address)+"ru.syvitro.vkplayer";
                    i.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.share_title)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Takes url then uri. An empty url means a local track, whose size comes from the uri through
     * the activity, or "" if detached. Any other url is measured remotely.
     */
    @SuppressLint("StaticFieldLeak")
    private class SizeProcess extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            String uri = strings[1];

            return url.equals("") ?
                    getActivity() != null ? Helper.getSizeUri(getActivity(), uri)
                    : ""
                    : Helper.getSize(url);
        }

        @Override
        protected void onPostExecute(String o) {
            // Runs on the main thread, so the text view can be updated directly.
            sizeTV.setText(o);
        }
    }

    /**
     * Takes url, duration and uri and picks its source the same way as SizeProcess, passing
     * duration to both helpers.
     */
    @SuppressLint("StaticFieldLeak")
    private class QualityProcess extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            String duration = strings[1];
            String uri = strings[2];

            return url.equals("") ?
                    getActivity() != null ? Helper.getQualityUri(getActivity(), uri, duration)
                    : ""
                    : Helper.getQuality(url, duration);
        }

        @Override
        protected void onPostExecute(String s) {
            // The suffix is always appended, so an empty result shows just "kbps" and "320" shows
            // "320kbps".
            qualityTV.setText(s+"kbps");
        }
    }
}
