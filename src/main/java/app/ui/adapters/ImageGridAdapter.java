/*
 * Binds a list of image file paths to gallery grid cells. onCreateViewHolder inflates
 * gallery_item, the ViewHolder caches its square container, thumbnail and name views, and
 * onBindViewHolder fills them for each position. Selection state comes from the
 * DragSelectRecyclerViewAdapter base through isIndexSelected, so a changed selection shows only
 * after the affected items are rebound. Taps and long presses go to the GalleryItemListener set
 * with setItemListener, by adapter position; until one is set, both are ignored.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.GalleryItemListener;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.camscanner.documents.R;
import com.obmeren.utils.SquareRelativeLayout;
import com.scanlibrary.media.BitmapUtils;

import java.io.File;
import java.util.List;

/**
 * The gallery grid over a list of image paths: a square thumbnail with the file name; selected
 * items are covered with grid_foreground_selected. A tap selects, a long press opens the sheet.
 */
public class ImageGridAdapter extends DragSelectRecyclerViewAdapter<ImageGridAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list is kept as given, not copied, so the caller must notify this adapter after
     * changing it before the grid reflects the change.
     */
    private final List<String> paths;
    private GalleryItemListener itemListener;

    public ImageGridAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    public void setItemListener(GalleryItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String path = paths.get(position);
        // Only the last path segment is shown, so two files with the same name in different
        // folders look alike.
        holder.nameTextView.setText(new File(path).getName());
        // A thumbnail of about 256 px on its longer side is enough for a grid cell.
        holder.thumbImageView.setImageBitmap(BitmapUtils.decodeFile(path, 256));
        // Unselected cells get a null foreground explicitly; holders are recycled, and leaving it
        // unset would keep the overlay of whatever item the holder showed before.
        holder.square.setForeground(isIndexSelected(position)
                ? new ColorDrawable(ContextCompat.getColor(context, R.color.grid_foreground_selected)) : null);
        // The position is read from the holder at click time rather than captured from the bind,
        // because the item may have moved since; it is RecyclerView.NO_POSITION while the holder
        // is being removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.selectItem(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemLongPress(holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SquareRelativeLayout square;
        final ImageView thumbImageView;
        final TextView nameTextView;

        ViewHolder(View itemView) {
            super(itemView);
            square = itemView.findViewById(R.id.itemSquare);
            thumbImageView = itemView.findViewById(R.id.thumbImageView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
        }
    }
}
