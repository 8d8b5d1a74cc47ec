package com.fentarel.android.module.startpage.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.bean.FeedbackListBean;

import java.util.List;

/**
 * The user's feedback records: text, time sent and whether the service desk has answered. A tap
 * reports the record's position.
 */
public class FeedBackAdapter extends RecyclerView.Adapter<FeedBackAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<FeedbackListBean.FeedBackList> data;
    private OnItemClickListener listener;

    public FeedBackAdapter(Context context, List<FeedbackListBean.FeedBackList> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(List<FeedbackListBean.FeedBackList> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_feed_back_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FeedbackListBean.FeedBackList item = data.get(position);
        holder.detail.setText(item.getDetail());
        holder.time.setText(item.getCreateTime());
        holder.status.setText("Answered".equals(item.getReversionStatus()) ? R.string.feedback_answered : R.string.feedback_waiting);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView detail;
        final TextView time;
        final TextView status;

        Holder(View v) {
            super(v);
            detail = v.findViewById(R.id.tv_feed_item_detail);
            time = v.findViewById(R.id.tv_feed_item_time);
            status = v.findViewById(R.id.tv_feed_item_status);
        }
    }
}
