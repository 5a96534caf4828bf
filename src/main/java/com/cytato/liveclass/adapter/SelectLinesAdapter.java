/*
 * Shows one row per play line, labelled by its position, and keeps track of which row is selected.
 * setData fills the list, setSelectPosition and setCurrentVisible control the mark, and
 * setOnItemClickListener receives taps. A tap first moves the selection to the tapped row and
 * redraws every row, then reports the line and its position to the listener.
 */
package com.cytato.liveclass.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytato.liveclass.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows "线路1", "线路2", ... for the play lines; a tap hands the line and its position to the item
 * click listener. When the current line is set visible, the selected row is marked.
 */
public class SelectLinesAdapter extends RecyclerView.Adapter<SelectLinesAdapter.LineViewHolder> {

    /**
     * Starts as an empty list so the adapter can be drawn before setData is called; setData may
     * replace it with null, which getItemCount turns into zero rows.
     */
    private List<String> mLines = new ArrayList<>();
    /**
     * An index into mLines. onBindViewHolder only compares it for equality, so a value outside the
     * list simply marks no row.
     */
    private int mSelectPosition = 0;
    private boolean mCurrentVisible;
    private ItemClickListener mListener;

    public void setOnItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    public void setCurrentVisible(boolean currentVisible) {
        mCurrentVisible = currentVisible;
        // The setters change nothing but adapter state, so each one redraws every row to make the
        // mark follow the new value.
        notifyDataSetChanged();
    }

    public void setData(List<String> lines) {
        mLines = lines;
        notifyDataSetChanged();
    }

    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_line_layout, parent, false);
        return new LineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LineViewHolder holder, int position) {
        // The label comes from the position, not from the string in mLines; position 0 reads
        // "线路1", position 2 reads "线路3".
        holder.lineName.setText("线路" + (position + 1));
        // A row is marked only when both hold; with mCurrentVisible false no row is marked,
        // whatever mSelectPosition is.
        holder.lineName.setSelected(mCurrentVisible && position == mSelectPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than taken from the bind,
                // because the holder can be rebound or moved in between. NO_POSITION means the row
                // is being removed or the layout is not yet updated, so the tap is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The selection is set before the listener runs, and the redraw clears the old
                // mark.
                mSelectPosition = pos;
                notifyDataSetChanged();
                if (mListener != null) {
                    // Hands over the string stored in mLines, not the "线路n" text shown on the row.
                    mListener.OnItemClick(mLines.get(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLines == null ? 0 : mLines.size();
    }

    static class LineViewHolder extends RecyclerView.ViewHolder {
        final TextView lineName;

        LineViewHolder(View itemView) {
            super(itemView);
            lineName = itemView.findViewById(R.id.text_view_line_name);
        }
    }

    public interface ItemClickListener {
        void OnItemClick(String urlOrName, int position);
    }
}
