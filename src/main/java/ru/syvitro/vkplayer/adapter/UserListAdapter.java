/*
 * Shows users as rows with a name and a round photo loaded by Picasso, and reports a row tap to a
 * FriendItemListener with the full list and the tapped position. A user without a photo URL, or
 * one whose load throws while starting, gets a bundled default image.
 */
package ru.syvitro.vkplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.listener.FriendItemListener;
import ru.syvitro.vkplayer.model.User;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder>  {

    private Context context;
    /**
     * Public; the click handler reads this field at tap time, so replacing it changes what later
     * taps report.
     */
    public List<User> friendList;
    private final FriendItemListener listener;

    public UserListAdapter(Context context, List<User> friendList, FriendItemListener listener) {
        this.context = context;
        this.friendList = friendList;
        this.listener = listener;
    }

    @Override
    public UserListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_user, parent, false);

        return new UserListAdapter.ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(UserListAdapter.ViewHolder holder, int position) {
        // Title and photo are bound in separate try blocks, so a failure in one still lets the
        // other be bound.
        try{
            holder.title.setText(friendList.get(position).getTitle());
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // A null photo goes straight to the default drawable; otherwise Picasso loads the URL
            // into the view asynchronously.
            if (friendList.get(position).getPhoto() != null) {
                Picasso.with(context).load(friendList.get(position).getPhoto()).into(holder.photo);
            } else {
                Picasso.with(context).load(R.drawable.ic_def).into(holder.photo);
            }
        }catch (Exception e){
            // Covers exceptions thrown while starting the load, such as from the list lookup, by
            // showing the default image.
            Picasso.with(context).load(R.drawable.ic_def).into(holder.photo);
        }
    }

    /**
     * The position is used as the id, so ids shift when items before it change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        CircleImageView photo;
        LinearLayout userItem;

        ViewHolder(View itemView, FriendItemListener listener) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            photo = itemView.findViewById(R.id.photo);
            userItem = itemView.findViewById(R.id.user_item);

            // The position may be RecyclerView.NO_POSITION (-1) during a removal and is forwarded
            // as is.
            userItem.setOnClickListener(v -> listener.onFriendItemClick(friendList, getAdapterPosition()));
        }
    }
}
