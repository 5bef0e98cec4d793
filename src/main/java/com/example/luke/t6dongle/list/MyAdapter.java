/*
 * RecyclerView adapter that shows one host name per MyItem row and reports taps back to a handler.
 * Each view holder wires three click targets when it is created: a row tap and the play button tag
 * the item with action 1, the system button tags it with action 2, and the tagged item then goes
 * to OnItemClickHandler. Binding sets only the host text and a long-press listener. The click
 * listeners, set once per holder, stay correct as rows are recycled because they look up the
 * current adapter position at click time.
 */
package com.example.luke.t6dongle.list;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.luke.t6dongle.R;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so edits to the caller's list need a notify call before the
     * rows show them.
     */
    private List<MyItem> mData;
    private OnItemClickHandler mClickHandler;

    public MyAdapter(List<MyItem> data, OnItemClickHandler clickHandler) {
        this.mData = data;
        this.mClickHandler = clickHandler;
    }

    public interface OnItemClickHandler {
        void onItemClick(MyItem item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyItem item = mData.get(position);
        holder.host_name.setText(item.host_name);

        // Returning true consumes the long press, so lifting the finger afterwards fires no click
        // and sends no action.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView host_name;
        TextView mac_ip;
        Button openurl,playscreen;

        int row_index;

        public ViewHolder(View itemView) {
            super(itemView);

            host_name = itemView.findViewById(R.id.texthost);
            openurl= itemView.findViewById(R.id.btnsystem);
            playscreen=itemView.findViewById(R.id.btnplay);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(Color.parseColor("#FFEBCD"));
                    // getAdapterPosition is NO_POSITION (-1) while the item is being removed or
                    // not yet laid out; such a tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MyItem item = mData.get(getAdapterPosition());
                    // The action is written into the item in the shared list, so the value stays
                    // on that item after the handler returns.
                    item.action=1;
                    mClickHandler.onItemClick(item);
                }
            });

            playscreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MyItem item = mData.get(getAdapterPosition());
                    item.action=1;
                    mClickHandler.onItemClick(item);
                }
            });

            openurl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MyItem item = mData.get(getAdapterPosition());
                    // Action 2 is what tells this button apart from a row tap or the play button,
                    // which both send 1.
                    item.action=2;
                    mClickHandler.onItemClick(item);
                }
            });
        }
    }
}
