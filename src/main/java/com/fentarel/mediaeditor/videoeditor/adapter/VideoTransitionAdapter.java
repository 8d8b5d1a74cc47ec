/*
 * Shows the available transitions, drawing the row at selectedPosition with white text and its
 * "select" icon and every other row in the "unselect" style. Icons are fixed by position, covering
 * only positions 0 to 2. A click only forwards the position to the listener; the highlight moves
 * when setSelectedPosition is called, which redraws every row.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.mediaeditor.videoeditor.model.VideoTransitionModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.util.List;

public class VideoTransitionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<VideoTransitionModel> transitions;
    private LayoutInflater inflater;
    /**
     * Defaults to 0, so the first transition is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition;
    private OnTransitionItemClickListener listener;

    public interface OnTransitionItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnTransitionItemClickListener listener) {
        this.listener = listener;
    }

    public VideoTransitionAdapter(Context context, List<VideoTransitionModel> transitions) {
        super();
        this.context = context;
        this.transitions = transitions;
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Every row is redrawn, so the previously highlighted row returns to the unselected style.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = inflater.inflate(R.layout.video_transition_layout, viewGroup, false);
        return new TransitionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        TransitionViewHolder transitionViewHolder = (TransitionViewHolder) viewHolder;
        final VideoTransitionModel transition = transitions.get(position);
        String name = transition.getName();
        boolean isSelected = transition.isSelected();
        transitionViewHolder.nameView.setText(name);

        // The highlight comes from selectedPosition alone; the model's selected flag read above
        // does not affect it.
        if (selectedPosition == position) {
            transitionViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            // Here selectedPosition equals position; positions above 2 set no icon and keep the
            // one from the layout or an earlier bind.
            switch (selectedPosition) {
                case 0:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_none_select);
                    break;
                case 1:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_select);
                    break;
                case 2:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_dissolve_select);
                    break;
                default:
                    break;
            }
        } else {
            transitionViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.media_edit_text));
            // Same position-to-icon mapping as above, using the unselected drawables.
            switch (position) {
                case 0:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_none_unselect);
                    break;
                case 1:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_unselect);
                    break;
                case 2:
                    transitionViewHolder.iconView.setImageResource(R.drawable.ic_video_transition_dissolve_unselect);
                    break;
                default:
                    break;
            }
        }

        // The click does not change the selection itself; the listener decides and may call
        // setSelectedPosition.
        transitionViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return transitions != null ? transitions.size() : 0;
    }


    /**
     * Holds the clickable row layout, the icon and the name of one transition.
     */
    class TransitionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView iconView;
        TextView nameView;

        public TransitionViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rl_transition_item);
            iconView = itemView.findViewById(R.id.iv_transition_icon);
            nameView = itemView.findViewById(R.id.tv_transition_name);
        }
    }
}
