/*
 * Shared base for song lists in a RecyclerView. It inflates one item layout per row and binds the
 * title, artist, formatted duration and a circular default icon. Row highlighting, click wiring
 * and observer registration are left to subclasses. The constructor calls subscribeOnObservables,
 * so that hook runs before the subclass constructor body. bind calls bindPlayButton before setting
 * the texts and setListener last, with holder.itemMI already assigned for both.
 */
package ru.syvitro.vkplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.List;
import java.util.Observer;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.transform.CircleTransformation;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> implements Observer {
        private static final String TAG = BaseRecyclerViewAdapter.class.getSimpleName();

        /**
         * DownloadedAdapter removes entries from this list directly. After any change, the
         * matching notify call is needed or row positions go stale.
         */
        public List<MusicItem> musicItemList;
        final MusicItemListener pListener;
        private final Context context;
        /**
         * Scratch values overwritten on every bind; they only mean something inside a single bind
         * call.
         */
        private String minutes;
        private String seconds;

        /**
         * Caches the view lookups for one row. itemMI is the song currently bound to it, so
         * listeners that read holder.itemMI at tap time get the current song, not the one from
         * when the row was created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
                public View view;
                public LinearLayout audio;
                public TextView title;
                public TextView artist;
                public TextView duration;
                public ImageView icIM;
                public ImageView icLoadIM;
                public LinearLayout itemLL;
                public FrameLayout playFL;
                public FrameLayout loadingFL;
                public MusicItem itemMI;
                public LinearLayout playExtraLL;
                public EqualizerView eView;

                ViewHolder(final View view) {
                        super(view);
                        this.view = view;
                        audio = view.findViewById(R.id.audio);
                        icLoadIM = view.findViewById(R.id.ic_download);
                        title = view.findViewById(R.id.item_title);
                        artist = view.findViewById(R.id.item_artist);
                        duration = view.findViewById(R.id.item_duration);
                        icIM = view.findViewById(R.id.item_icon);
                        itemLL = view.findViewById(R.id.item_background);
                        playFL = view.findViewById(R.id.playlist_item_play_layout);
                        playExtraLL = view.findViewById(R.id.playlist_item_play_layout_p);
                        loadingFL = view.findViewById(R.id.fl_download);
                        eView = view.findViewById(R.id.equalizer_view_item);
                }

                @Override
                public String toString() {
                        // Adds the row's title to the default description, for logging.
                        return super.toString() + " '" + title.getText() + "'";
                }
        }

        public BaseRecyclerViewAdapter(Context context, List<MusicItem> musicItemList, MusicItemListener listener) {
                this.context = context;
                this.musicItemList = musicItemList;
                this.pListener = listener;
                // Runs from inside the constructor, so fields a subclass assigns after super() are
                // still unset when this is called.
                subscribeOnObservables();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_music, parent, false);
                return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
                bind(holder, position);
        }

        @SuppressLint("SetTextI18n")
        private void bind(final ViewHolder holder, int pos) {
                holder.itemMI = musicItemList.get(pos);
                Log.d(TAG, "onBindViewHolder: " + holder.itemMI.getTitle());
                bindPlayButton(holder);
                holder.title.setText(holder.itemMI.getTitle());
                holder.artist.setText(holder.itemMI.getArtist());
                // Duration is stored as a numeric string; a non-numeric value makes parseInt throw
                // NumberFormatException and the bind fails.
                minutes = Helper.getMinutes(Integer.parseInt(holder.itemMI.getDuration()));
                // Seconds are computed from the total and the minute count, so the minute string
                // must be parsed back to an int first.
                seconds = Helper.getSeconds(Integer.parseInt(holder.itemMI.getDuration()), Integer.parseInt(minutes));
                holder.duration.setText(minutes + ":" + seconds);
                // Every row gets the same default drawable, cropped to a circle.
                Picasso.with(context).load(R.drawable.ic_def_item).transform(new CircleTransformation()).into(holder.icIM);
                setListener(holder);
        }

        @Override
        public int getItemCount() {
                return musicItemList.size();
        }

        /**
         * Called before the texts are set, with holder.itemMI already assigned.
         */
        protected abstract void bindPlayButton(ViewHolder holder);

        protected abstract void setListener(ViewHolder holder);

        /**
         * Runs during construction, before subclass fields are initialised.
         */
        protected abstract void subscribeOnObservables();
}
