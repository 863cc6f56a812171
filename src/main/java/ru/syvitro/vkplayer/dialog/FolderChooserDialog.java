/*
 * Dialog for picking a directory by walking down from the external storage root. mDir holds the
 * current path. subDirs holds the names of its subdirectories and is the same list instance the
 * adapter displays. Tapping an entry appends that name to mDir, refills the list in place and
 * refreshes the adapter. The positive button creates the current path if it is missing, saves it
 * to the default preferences under pref_file_path, and posts the path as a String event on the
 * default EventBus.
 */
package ru.syvitro.vkplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;

public class FolderChooserDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private String mDir;
    private List<String> subDirs;
    private DirsAdapter mDirsAdapter;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Browsing starts at the external storage root. The dialog title always shows mDir.
        mDir            = Environment.getExternalStorageDirectory().getPath();
        subDirs         = getSubDirs(mDir);
        // The adapter keeps a reference to subDirs itself. updateList must therefore clear and
        // refill this list rather than assign a new one, or the list on screen would stop
        // changing.
        mDirsAdapter    = new DirsAdapter(getActivity(), subDirs);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves all of the content to the AlertDialog built in onCreateDialog.
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mDir);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_path_dialog, null, false);
        ListView listView = view.findViewById(R.id.dirsListView);
        builder.setView(view);
        listView.setAdapter(mDirsAdapter);
        listView.setOnItemClickListener(this);
        // Only the positive button saves anything. Closing the dialog any other way leaves the
        // preference and the event untouched.
        builder.setPositiveButton(getActivity().getResources().getString(R.string.txt_choose_this_folder), (dialog, which) -> saveLocation());
        return builder.create();
    }

    public static FolderChooserDialog newInstance() {
        FolderChooserDialog fragment = new FolderChooserDialog();
        return fragment;
    }

    protected void saveLocation() {
        // If the directory cannot be created, nothing is saved or posted and the dialog simply
        // closes.
        if(createDirIfNotExists(mDir)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            preferences.edit().putString(Constant.pref_file_path, mDir).apply();
            // Subscribers receive the chosen path as a plain String event.
            EventBus.getDefault().post(mDir);
            getDialog().dismiss();
        } else {
            getDialog().dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mDirsAdapter.getItem(position);
        // The path is built by appending the tapped name. For example, mDir "/storage/emulated/0"
        // plus a tap on "Music" gives "/storage/emulated/0/Music".
        updateList(mDir + "/" + path);
    }

    private List<String> getSubDirs(String path) {
        List<String> subs = new ArrayList<>();
        File dir = new File(path);
        // A missing path, a path that is not a directory, or an unreadable directory all give an
        // empty list. Files are skipped, so only directories are shown.
        if (dir.exists() && dir.isDirectory()) {
            // listFiles() returns null when the directory cannot be read
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        subs.add(file.getName());
                    }
                }
            }
        }
        return subs;
    }

    private class DirsAdapter extends ArrayAdapter<String> {

        public DirsAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is made on every call, and its text is read from subDirs, the list
            // the adapter was built on.
            TextView tv = new TextView(getActivity());
            tv.setText(subDirs.get(position));
            tv.setTextColor(Color.BLACK);
            tv.setPadding(4, 6, 0, 6);
            tv.setTextSize(18.0f);
            return tv;
        }
    }

    private void updateList(String path) {
        mDir = path;
        getDialog().setTitle(mDir);
        subDirs.clear();
        subDirs.addAll(getSubDirs(mDir));
        mDirsAdapter.notifyDataSetChanged();
    }

    public boolean createDirIfNotExists(String path) {
        // A path that already exists counts as success, even if it is a file rather than a
        // directory.
        boolean ret = true;
        File file   = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }
}
