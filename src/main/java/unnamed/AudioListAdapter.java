package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev665279.app978709.AudioItem;
import com.mivorio.dev665279.app978709.AudioService;
import com.mivorio.dev665279.app978709.Playlist;
import com.mivorio.dev665279.app978709.R;

/**
 * The list of a radio screen: a row per item of its Playlist, in the row layout it is given.
 * Every row layout (audio_list_row_radio2581xx) holds these view ids:
 * <ul>
 * <li>{@code audio_row_title}: TextView, the item's title (its uri when it has none);</li>
 * <li>{@code audio_row_description}: TextView, the item's description (gone when it has none);</li>
 * <li>{@code audio_row_state}: ImageView, shown on the current item, activated while it plays.</li>
 * </ul>
 * A tap calls {@link OnItemClickListener#onItemClick(int)}; a long press opens the context menu
 * that {@link OnItemMenuListener#onCreateItemMenu(ContextMenu, int)} fills, whose choice reaches
 * the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int itemIndex);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            description = row.findViewById(R.id.audio_row_description);
            state = row.findViewById(R.id.audio_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at this position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        holder.state.setActivated(playlist.playerState == AudioService.State.Playing);
    }
}
