/*
 * RecyclerView adapter that lists scanned Wi-Fi networks, one MyWifi per row, showing the SSID as
 * text and a signal icon chosen from the item's level. A row tap looks up the item at the holder's
 * current position and passes it to OnItemClickHandler. Unlike the host list, no action field is
 * set on the item.
 */
package com.example.luke.t6dongle.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.luke.t6dongle.R;

import java.util.List;

public class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
    int row_index;
    /**
     * Shared with the caller, not copied, so the caller's edits appear only after a notify call.
     */
    private List<MyWifi> mData;
    private OnItemClickHandler mClickHandler;

    public MyAdapter2(List<MyWifi> data, OnItemClickHandler clickHandler) {
        this.mData = data;
        this.mClickHandler = clickHandler;
        this.row_index = 0;
    }

    public interface OnItemClickHandler {
        void onItemClick(MyWifi item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.list_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyWifi item = mData.get(position);

        holder.host_name.setText(item.ssid);
        int level = item.level;
        // 電波強度アイコン
        switch ( level) {
            default:
                holder.wifibtn.setBackgroundResource(R.drawable.wifi_level4);
                break;
            case 3:
                holder.wifibtn.setBackgroundResource(R.drawable.wifi_level3);
                break;
            case 2:
                holder.wifibtn.setBackgroundResource(R.drawable.wifi_level2);
                break;
            case 1:
                holder.wifibtn.setBackgroundResource(R.drawable.wifi_level1);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private Button wifibtn;
        public ViewHolder(View itemView) {
            super(itemView);

            // host_name is the field declared at the end of this class; it is set here, before any
            // bind reads it.
            host_name= itemView.findViewById(R.id.textwifi);


            wifibtn = itemView.findViewById(R.id.btnjwr2100);

            // The listener is set once per holder, not per bind, so it reads the position at tap
            // time rather than one captured when the row was bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in MyAdapter, a row without a position (NO_POSITION, -1) is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MyWifi item = mData.get(getAdapterPosition());
                    mClickHandler.onItemClick(item);
                }
            });
        }

        TextView host_name;
    }


}
