/*
 * Lists the follow modes of a FollowMeFragment as rows with an icon, a name and a help button.
 * Each bind asks the host for its current follow type and highlights the matching mode with its
 * selected icon and accent colour. Tapping a row hands that TrackModeInfo to the registered
 * OnModeClickListener, and the help button opens a FollowGuideFragment for the mode in the hosting
 * HomePageActivity.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.FollowMeFragment;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.fragment.FollowGuideFragment;
import com.fentarel.android.ob.entity.TrackModeInfo;

import java.util.List;

public class TrackModeAdapter extends RecyclerView.Adapter<TrackModeAdapter.TrackModeViewHolder> {

    private Context context;
    private FollowMeFragment host;
    private List<TrackModeInfo> modes;
    private OnModeClickListener listener;

    /**
     * The context is read once here, so the host must already be attached; Fragment.getContext
     * returns null otherwise.
     */
    public TrackModeAdapter(FollowMeFragment host, List<TrackModeInfo> modes) {
        context = host.getContext();
        this.host = host;
        this.modes = modes;
    }

    @NonNull
    @Override
    public TrackModeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackModeViewHolder(LayoutInflater.from(context).inflate(R.layout.pop_track_mode_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrackModeViewHolder holder, int position) {
        // Nothing is bound for a null or empty list.
        if (modes == null || modes.size() == 0) {
            return;
        }

        // The highlight is decided at bind time from the host's follow type, so the adapter has to
        // be notified after that type changes before the highlight moves.
        final TrackModeInfo mode = modes.get(position);

        //获取当前follow的模式
        if (host.getFollowType() == mode.getVisualFollowType()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.app_color_well));
            holder.iconView.setImageResource(mode.getSelectedIconRes());
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            holder.iconView.setImageResource(mode.getIconRes());
        }
        holder.nameText.setText(mode.getName());

        // With no listener set, a row tap does nothing; the listener receives the mode captured at
        // this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(mode);
                }
            }
        });
        holder.helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types 1, 2 and 3 each open the guide fragment for the same number in the top
                // container, with identical animations and arguments otherwise; any other type
                // leaves the tap without effect. The host's activity must be a HomePageActivity,
                // or the cast throws ClassCastException.
                switch (mode.getVisualFollowType()){
                    case 1:
                        ((HomePageActivity)host.getActivity()).showFragment(FollowGuideFragment.newInstance(1,false),
                                R.id.top_container,
                                R.animator.slide_horizontal_left_in,
                                R.animator.slide_vertical_bottom_out,"",false);
                        break;
                    case 2:
                        ((HomePageActivity)host.getActivity()).showFragment(FollowGuideFragment.newInstance(2,false),
                                R.id.top_container,
                                R.animator.slide_horizontal_left_in,
                                R.animator.slide_vertical_bottom_out,"",false);
                        break;
                    case 3:
                        ((HomePageActivity)host.getActivity()).showFragment(FollowGuideFragment.newInstance(3,false),
                                R.id.top_container,
                                R.animator.slide_horizontal_left_in,
                                R.animator.slide_vertical_bottom_out,"",false);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (modes == null) {
            return 0;
        } else {
            return modes.size();
        }
    }

    public void setModeClickListener(OnModeClickListener listener) {
        this.listener = listener;
    }

    public interface OnModeClickListener {
        void onClick(TrackModeInfo mode);
    }

    class TrackModeViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameText;
        Button helpButton;

        public TrackModeViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_mode);
            nameText = itemView.findViewById(R.id.tv_name);
            helpButton = itemView.findViewById(R.id.bt_help_tips);
        }
    }

}
