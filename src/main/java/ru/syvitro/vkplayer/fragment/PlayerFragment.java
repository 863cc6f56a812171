/*
 * Shows the track being played (artist, title, total time, seek position) and passes user actions
 * to the host activity through OnFragmentInteractionListener. The music service reports state as
 * broadcasts on Constant.ACTION_MUSIC. The receiver is registered in onStart and removed in
 * onStop, and it refreshes the title and seek bar. The next and previous buttons use raw touch
 * events: a short tap changes track, while holding starts a background thread that seeks
 * repeatedly. Add and remove send VK audio requests using the token and user id read from default
 * shared preferences. Download checks the external-storage write permission, then starts
 * DownloadTask and shows an interstitial.
 */
package ru.syvitro.vkplayer.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.adincube.sdk.AdinCube;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Observable;
import java.util.Observer;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.back.DownloadTask;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.dialog.MusicInfoDialog;
import ru.syvitro.vkplayer.helper.Event;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.OnFragmentInteractionListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.service.MusicService;

/**
 * The host activity must implement OnFragmentInteractionListener, which onAttach enforces. Every
 * playback command (resume, pause, seek, next, previous, modes) goes through that listener rather
 * than to the service directly.
 */
public class PlayerFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, Observer {
    private static final String TAG = PlayerFragment.class.getSimpleName();
    private TextView artistTV;
    private TextView titleTV;
    private ImageButton imBNext;
    private ImageButton imBPrev;
    private TextView curDuration;
    private TextView allDuration;
    private ToggleButton toggleShuffle;
    private ToggleButton toggleRepeat;
    private ToggleButton togglePlaying;
    private FrameLayout imBDownload;
    private FrameLayout imBInfo;
    private FrameLayout imBAdd;
    private FrameLayout imBRemove;
    /**
     * Time of the last seek fired by a hold thread. Both buttons share it, so the 500 ms spacing
     * applies across next and previous alike.
     */
    private long lastSeekTime;
    /**
     * Time of the latest ACTION_DOWN on next or previous. It decides tap versus hold (under 200 ms
     * is a tap) and identifies which press a hold thread belongs to.
     */
    private long downTime;
    /**
     * Written on the UI thread on ACTION_UP or ACTION_CANCEL and read in the hold thread's loop;
     * volatile makes that write visible to the loop so it stops.
     */
    private volatile boolean isReleased;
    /**
     * The track the screen describes. It is set in onCreateView from PlaylistHolder and replaced
     * on each MP_PREPARING broadcast. Add, remove, download and info all act on it, and do nothing
     * useful while it is null.
     */
    private MusicItem audio;
    private OnFragmentInteractionListener fInteractionListener;
    private SeekBar audioSeekBar;
    private SharedPreferences mPref;
    /**
     * Both token and userID fall back to "NA" when no value is stored, and that string is then
     * sent as-is in the VK requests.
     */
    private String token;
    private String userID;
    /**
     * Paused flag from the most recent MP_PREPARING broadcast.
     */
    private boolean isPaused;

    /**
     * Request code checked in onRequestPermissionsResult to tell this download permission request
     * apart from others.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION = 27;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The interstitial is set up here so downloadItem can show one later.
        AdinCube.Interstitial.init(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_player, container, false);
        initializeComponents(rootView);
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = mPref.getString(Constant.tag_token, "NA");
        userID = mPref.getString(Constant.tag_user_id, "NA");
        setOnClickListener(imBInfo, imBDownload, imBAdd, imBRemove);
        setOnTouchListener(imBNext, imBPrev);

        // If the service is playing, the playing item is shown. Otherwise the last played one is
        // shown, so a paused or stopped player still displays its track.
        if (MusicService.isPlaying()) {
            audio = PlaylistHolder.getInstance().getItemPlaying();
        } else if (PlaylistHolder.getInstance() != null) {
            audio = PlaylistHolder.getInstance().getLastPlaying();
        }

        // The seek bar works in milliseconds because MP_TICK reports PROG_MILLIS. The duration is
        // a string of seconds, so for example "215" gives a max of 215000. Without a track or
        // duration the max is 100.
        if (audio != null) {
            if (audio.getDuration() != null) {
                audioSeekBar.setMax(Integer.valueOf(audio.getDuration()) * 1000);
            } else {
                audioSeekBar.setMax(100);
            }
        } else {
            audioSeekBar.setMax(100);
        }

        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user seek. Progress set from ticks in setProgress arrives with
                // fromUser false, so it is not sent back to playHere.
                if (fromUser) {
                    fInteractionListener.playHere(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs after initializeComponents because it needs the toggle fields to be bound.
        initToggles();
        return rootView;
    }

    private void initializeComponents(View view) {
        artistTV = view.findViewById(R.id.player_artist);
        titleTV = view.findViewById(R.id.player_title);
        curDuration = view.findViewById(R.id.currentDuration);
        allDuration = view.findViewById(R.id.allDuration);
        audioSeekBar = view.findViewById(R.id.seek_bar);

        imBDownload = view.findViewById(R.id.player_download);
        imBInfo = view.findViewById(R.id.player_info);
        imBAdd = view.findViewById(R.id.player_add);
        imBRemove = view.findViewById(R.id.player_remove);

        imBPrev = view.findViewById(R.id.player_prev);
        imBNext = view.findViewById(R.id.player_next);

        toggleRepeat = view.findViewById(R.id.player_repeat);
        toggleShuffle = view.findViewById(R.id.player_shuffle);
        togglePlaying = view.findViewById(R.id.player_playButton);
        // This is checked before initToggles attaches its listener, so the initial state does not
        // send resumeMusic.
        togglePlaying.setChecked(true);
    }

    private void setOnTouchListener(View... views) {
        for (View v : views)
            v.setOnTouchListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started; onStop unregisters it, so ticks arriving
        // while stopped are not received.
        getActivity().registerReceiver(receiver, new IntentFilter(Constant.ACTION_MUSIC));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // onAttach throws when the host lacks the interface, so fInteractionListener is non-null
        // for every later callback.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        fInteractionListener = (OnFragmentInteractionListener) context;
    }

    private void setOnClickListener(View... views) {
        for (View v : views) v.setOnClickListener(this);
    }

    private void initToggles() {
        // The saved states are restored before any listener is attached, so restoring them neither
        // rewrites the preferences nor sends mode changes.
        toggleShuffle.setChecked(mPref.getBoolean(Constant.tag_shuffle, false));
        toggleRepeat.setChecked(mPref.getBoolean(Constant.tag_repeat, false));

        toggleRepeat
                .setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mPref.edit().putBoolean(Constant.tag_repeat, isChecked).apply();
                    fInteractionListener.setRepeatMode(isChecked);
                });

        toggleShuffle
                .setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mPref.edit().putBoolean(Constant.tag_shuffle, isChecked).apply();
                    fInteractionListener.setShuffleMode(isChecked);
                });

        // The checked-change listener also fires when code changes the state, as initTitle and
        // MP_PREPARED do. A programmatic change from paused to playing therefore calls resumeMusic
        // too.
        togglePlaying.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fInteractionListener.resumeMusic();
            } else {
                fInteractionListener.pauseMusic();
            }
        });
    }

    /**
     * Does nothing for a null item. The section value picks the buttons: 2 shows only remove, 4
     * hides both, and any other value shows only add.
     */
    private void initTitle(MusicItem item, boolean isPaused) {
        if (item != null) {
            togglePlaying.setChecked(!isPaused);
            artistTV.setText(item.getArtist());
            titleTV.setText(item.getTitle());
            if (item.getSection() == 2) {
                imBAdd.setVisibility(View.GONE);
                imBRemove.setVisibility(View.VISIBLE);
            } else if (item.getSection() == 4){
                imBAdd.setVisibility(View.GONE);
                imBRemove.setVisibility(View.GONE);
            }
            else {
            	imBAdd.setVisibility(View.VISIBLE);
            	imBRemove.setVisibility(View.GONE);
            }
            

            // Both strings start as the raw duration, so if parsing throws (a null or non-numeric
            // duration) the text becomes that raw value on both sides of the colon.
            String minutes = item.getDuration();
            String seconds = item.getDuration();
            try {
                // Worked example: "215" gives minutes 3 and seconds 215 - 180 = 35, padded to
                // "03:35"; "65" gives "01:05". Only one-digit parts are padded, so 100 or more
                // minutes appear in full.
                minutes = String.valueOf(Integer.parseInt(item.getDuration())/60);
                seconds = String.valueOf(Integer.parseInt(item.getDuration())-(Integer.parseInt(minutes)*60));
                if (minutes.length()==1) minutes = "0"+minutes;
                if (seconds.length()==1) seconds = "0"+seconds;
            } catch (Exception e){}
            allDuration.setText(minutes+":"+seconds);
            
        }
    }

    private void setProgress(int progressValue) {
        // The integer division happens before Math.round, so the seconds are truncated: 65900 ms
        // becomes 65. The seek bar itself keeps the exact millisecond value.
        curDuration.setText(Helper.convertSecondsToMinutes(Math.round(progressValue / 1000)));
        audioSeekBar.setProgress(progressValue);
    }

    /**
     * Handles three service events. MP_PREPARING sets the track and paused state, MP_PREPARED
     * shows playing, and MP_TICK moves the progress. Other events are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Event event = (Event) intent.getSerializableExtra(Constant.SERVICE_COMMAND);
                switch (event) {
                    case MP_PREPARING:
                        // The new track and its paused flag come with the broadcast. They replace
                        // audio, so later actions apply to this track.
                        audio = intent.getParcelableExtra(Constant.ITEM);
                        isPaused = intent.getBooleanExtra(Constant.EX_IS_PAUSED, false);
                        initTitle(audio, isPaused);
                        break;
                    case MP_PREPARED:
                        // If the toggle was unchecked, this change fires the toggle listener and
                        // so calls resumeMusic.
                        togglePlaying.setChecked(true);
                        break;
                    case MP_TICK:
                        // On every tick the title is also rebuilt from PlaylistHolder. The labels,
                        // add/remove buttons and play toggle then follow the holder even if an
                        // MP_PREPARING broadcast was missed while the fragment was stopped.
                        int millis = intent.getIntExtra(Constant.PROG_MILLIS, 0);
                        setProgress(millis);
                        if (MusicService.isPlaying()) {
                            initTitle(PlaylistHolder.getInstance().getItemPlaying(), false);
                        } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                            initTitle(PlaylistHolder.getInstance().getLastPlaying(), true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    };

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Pairs with registration in onStart. Both run once per start/stop cycle, so the receiver
        // is never unregistered twice.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_add:
                if(audio != null) {
                    // The owner comes from the track itself, so this adds someone else's track to
                    // the user's list.
                    VKRequest vkRequestAdd = VKApi.audio().add(VKParameters.from("access_token", token,
                            "user_id", userID, "owner_id", audio.getOwner_id(), "audio_id", audio.getId()));
                    vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // The callback can arrive after the fragment is detached, so the toast
                            // is shown only while getActivity is non-null.
                            Log.e(TAG, response.responseString);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.message_music_added, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.player_download:
                if (audio != null) {
                    // A track with an empty URL is not downloaded; message_download_again is shown
                    // instead.
                    if (!audio.getUrl().equals("")) {
                        checkPermissions();
                    } else {
                        Toast.makeText(getActivity(), R.string.message_download_again, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.player_info:
                // Any dialog already under tag_dialog is removed in the same transaction that
                // shows the new one, so only one info dialog exists. When audio is null the
                // transaction is never committed.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(Constant.tag_dialog);
                if (prev != null) {
                    ft.remove(prev);
                }
                if (audio != null) {
                    Bundle b = new Bundle();
                    b.putParcelable(Constant.tag_item, audio);
                    MusicInfoDialog.newInstance(b).show(ft, Constant.tag_dialog);
                }
                break;
            case R.id.player_remove:
                if(audio != null) {
                    // Unlike add, owner_id here is the user's own id, so the request deletes the
                    // track from the user's own list.
                    VKRequest vkRequestRemove = VKApi.audio().delete(VKParameters.from("access_token", token,
                            "user_id", userID, "owner_id", userID, "audio_id", audio.getId()));
                    vkRequestRemove.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            Log.e(TAG, response.responseString);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.message_music_removed, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {
            case R.id.player_next:
                // On press the time and pressed background are recorded, and a thread is started.
                // The thread first sleeps 200 ms, the same threshold as a tap, so a quick tap ends
                // before any seek.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    v.setBackgroundResource(R.drawable.true_prev);
                    isReleased = false;

                    // While the button is held, seek forward every 500 ms until released
                    long pressedAt = downTime;
                    new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Comparing pressedAt with downTime stops an older thread once a new press
                        // starts. A new press resets isReleased to false, so the flag alone would
                        // leave the old loop running.
                        while (!isReleased && pressedAt == downTime) {
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastSeekTime > 500) {
                                lastSeekTime = currentTime;
                                fInteractionListener.seekForward();
                            }
                        }
                    }).start();

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.false_prev);
                    isReleased = true;
                    // Only an ACTION_UP within 200 ms of the press changes track. A longer hold
                    // only seeks, and ACTION_CANCEL never changes track.
                    if (event.getAction() == MotionEvent.ACTION_UP && (System.currentTimeMillis() - downTime) < 200) {
                        fInteractionListener.playNext();
                    }
                }

                // The max is recomputed from audio on every touch event, using the same rule as
                // onCreateView. A track change requested here arrives later by broadcast, so this
                // still uses the track shown at the time.
                if (audio != null) {
                    if (audio.getDuration() != null) {
                        audioSeekBar.setMax(Integer.valueOf(audio.getDuration()) * 1000);
                    } else {
                        audioSeekBar.setMax(100);
                    }
                } else {
                    audioSeekBar.setMax(100);
                }
                // Returning true consumes ACTION_DOWN, which the view needs in order to receive
                // the matching ACTION_UP or ACTION_CANCEL.
                return true;
            case R.id.player_prev:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same flow as next, with seekBackward while held and playPrevious on a short
                    // tap.
                    downTime = System.currentTimeMillis();
                    v.setBackgroundResource(R.drawable.true_back);
                    isReleased = false;
                    // While the button is held, seek backward every 500 ms until released
                    long pressedAt = downTime;
                    new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        while (!isReleased && pressedAt == downTime) {

                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastSeekTime > 500) {
                                lastSeekTime = currentTime;
                                fInteractionListener.seekBackward();
                            }
                        }
                    }).start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.false_back);
                    isReleased = true;
                    if (event.getAction() == MotionEvent.ACTION_UP && (System.currentTimeMillis() - downTime) < 200) {
                        fInteractionListener.playPrevious();
                    }
                }

                if (audio != null) {
                    if (audio.getDuration() != null) {
                        audioSeekBar.setMax(Integer.valueOf(audio.getDuration()) * 1000);
                    } else {
                        audioSeekBar.setMax(100);
                    }
                } else {
                    audioSeekBar.setMax(100);
                }
                return true;
        }
        // Touches on other views are not consumed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION) {
            // An empty result array, as happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadItem();
            } else {
                Toast.makeText(getActivity(), R.string.txt_download_error_by_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request, so the rationale check does not change the
            // outcome. No explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION);
            }
        } else {
            // With the permission already granted, the download starts at once without a prompt.
            downloadItem();
        }
    }

    private void downloadItem() {
        // DownloadTask receives the track shown at the time of the call, and the interstitial
        // appears right after the task starts.
        new DownloadTask(getActivity()).execute(audio);
        AdinCube.Interstitial.show(getActivity());
    }
}
