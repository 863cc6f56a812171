/*
 * Hosts the player screen and relays playback commands from its fragments to MusicService through
 * a bound connection. onStart sets a preferences flag marking the player as visible and binds the
 * service. onStop clears the flag and unbinds, so the binding lasts only while the activity is
 * started. Each OnFragmentInteractionListener method forwards to the service and does nothing
 * while mService is still null. The share menu item sends a plain-text message built from string
 * resources.
 */
package ru.syvitro.vkplayer.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.OnFragmentInteractionListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.service.MusicService;

public class PlayerActivity extends AppCompatActivity implements OnFragmentInteractionListener {
    private static final String TAG = PlayerActivity.class.getSimpleName();
    private Toolbar toolbar;
    private ImageView imgBack;
    private boolean mBound = false;
    private SharedPreferences mPref;

    /**
     * Null until the first onServiceConnected; every relay method checks it before calling.
     */
    private MusicService mService;

    @Override
    public void onBackPressed() {
        // Back only closes this screen; the superclass handler is not called.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        initializeComponents();

        setSupportActionBar(toolbar);

        // The status bar colour can only be set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorLightGrey));
        }

        // The toolbar's back image closes the screen the same way the back key does.
        imgBack.setOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        imgBack = findViewById(R.id.back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the player screen as visible in the shared preferences; onStop writes false again.
        mPref.edit()
                .putBoolean(Constant.tag_inside_player, true)
                .apply();

        Intent intent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The service object arrives
        // later, asynchronously, in mConnection.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mPref.edit()
                .putBoolean(Constant.tag_inside_player, false)
                .apply();

        // onStart's bindService registered the connection, so it is released here even before
        // onServiceConnected arrives or after the service was lost.
        unbindService(mConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.share:
                try {
                    // Any failure while fetching the last-played item or sharing is printed and
                    // swallowed, and the call still falls through to the superclass.
                    MusicItem mi = PlaylistHolder.getInstance().getLastPlaying();
                    share(mi);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share(MusicItem itemPlaying) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The shared text is the app-address string resource followed by the package name.
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_address) + "ru.syvitro.vkplayer");
            // A chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            // The cast assumes the returned binder is a MusicService.MusicServiceBinder, which
            // gives direct access to the service object.
            MusicService.MusicServiceBinder binder = (MusicService.MusicServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected: ");
            // The platform calls this only when the service's process is lost, not on
            // unbindService; mService keeps its old reference.
            mBound = false;
        }
    };

    @Override
    public void playHere(int position) {
        if (mService != null){
            mService.playHere(position);
        }
    }

    @Override
    public void playNext() {
        if (mService != null){
            mService.playNext();
        }
    }

    @Override
    public void playPrevious() {
        if (mService != null){
            mService.playPrevious();
        }
    }

    @Override
    public void seekForward() {
        if (mService != null){
            mService.seekForward();
        }
    }

    @Override
    public void seekBackward() {
        if (mService != null){
            mService.seekBack();
        }
    }

    @Override
    public void setShuffleMode(boolean what) {
        if (mService != null){
            mService.setShuffleMode(what);
        }
    }

    @Override
    public void setRepeatMode(boolean what) {
        if (mService != null){
            mService.setRepeatMode(what);
        }
    }

    @Override
    public void pauseMusic() {
        if (mService != null){
            mService.pauseMusic();
        }
    }

    @Override
    public void resumeMusic() {
        if (mService != null){
            mService.resumeMusic();
        }
    }
}
