/*
 * Shows title, artist, bitrate and size for the MusicItem stored in the fragment arguments under
 * tag_item. onCreate reads the item, onCreateDialog removes the window title, and onCreateView
 * inflates the layout. adjustDialog then fills title and artist at once and starts two AsyncTasks.
 * These compute quality and size on a background thread and write them into their text views when
 * done. Each task uses the item's url when it is non-empty and otherwise its local uri.
 */
package ru.syvitro.vkplayer.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.model.MusicItem;

public class MusicInfoDialog extends DialogFragment {

    private MusicItem item;
    private TextView  titleTV;
    private TextView  artistTV;
    private TextView  qualityTV;
    private TextView  sizeTV;

    public static MusicInfoDialog newInstance(Bundle args) {
        MusicInfoDialog fragment = new MusicInfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item is required in the arguments. Creating the fragment other than through
        // newInstance leaves getArguments() null.
        item = getArguments().getParcelable(Constant.tag_item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which here happens later in
        // onCreateView. This removes the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.info_dialog_layout, container, false);
        return adjustDialog(inflater, v);
    }

    private LinearLayout adjustDialog(LayoutInflater inflater, LinearLayout baseLayout) {
        View view   = inflater.inflate(R.layout.info_layout, baseLayout, false);
        titleTV     = view.findViewById(R.id.value_track);
        artistTV    = view.findViewById(R.id.value_artist);
        qualityTV   = view.findViewById(R.id.value_quality);
        sizeTV      = view.findViewById(R.id.value_size);
        // Each step has its own try so that a failure in one does not skip the rest. These blocks
        // only catch errors raised while a task is being started, not errors thrown later on the
        // background thread.
        try {
            SizeProcess sizeProcess = new SizeProcess();
            sizeProcess.execute(item.getUrl(), item.getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            QualityProcess qualityProcess = new QualityProcess();
            // The duration is passed as a String because the task's parameters are typed String.
            qualityProcess.execute(item.getUrl(), String.valueOf(item.getDuration()), item.getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            titleTV.setText(item.getTitle());
            artistTV.setText(item.getArtist());
        } catch (Exception e) {
            e.printStackTrace();
        }
        baseLayout.addView(view);
        return baseLayout;
    }

    @SuppressLint("StaticFieldLeak")
    private class QualityProcess extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url      = params[0];
            String duration = params[1];
            String uri      = params[2];
            // An empty url means the item is local, so the bitrate comes from the uri through the
            // current activity. If the fragment is already detached, the result is "". Any other
            // url is handled by Helper.getQuality.
            return url.equals("") ? getActivity() != null ? Helper.getQualityUri(getActivity(), uri, duration) : "" : Helper.getQuality(url, duration);
        }

        @Override
        protected void onPostExecute(String s) {
            // The unit is appended as is. For example, "320" shows as "320kbps", and an empty
            // result shows just "kbps".
            qualityTV.setText(s + "kbps");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SizeProcess extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String uri = params[1];
            // Same choice as QualityProcess: size from url when it is set, otherwise from uri.
            return url.equals("") ? getActivity() != null ? Helper.getSizeUri(getActivity(), uri) : "" : Helper.getSize(url);
        }

        @Override
        protected void onPostExecute(String o) {
            // The size text is shown exactly as the Helper method returned it.
            sizeTV.setText(o);
        }
    }
}
