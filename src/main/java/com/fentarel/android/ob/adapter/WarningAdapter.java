/*
 * Shows a stack of status messages, each a WarningMessage whose type code picks its icon, colour
 * and lifetime. The timed types are removed 5 seconds (types 1 and 3) or 3 seconds (types 2 and 4)
 * after their first bind, through the Handler. insertMessage appends messages and notifies the
 * list. Every removal, manual or timed, goes through removeMessageAt so the RecyclerView gets
 * matching notifications.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.ob.view.TipsList;

import java.util.ArrayList;

public class WarningAdapter extends RecyclerView.Adapter<WarningAdapter.WarningViewHolder> {

    /**
     * Created with the adapter, so delayed removals run on the Looper of the thread that built it.
     */
    private Handler handler = new Handler();
    private ArrayList<WarningMessage> messages;
    public static final int COLOR_RED = Color.parseColor("#ff0909");
    public static final int COLOR_YELLOW = Color.parseColor("#fff04f");
    public static final int COLOR_GREEN = Color.parseColor("#00e999");

    /**
     * Captured in onCreateViewHolder and used later for dp conversion; RecyclerView creates a
     * holder before binding it, so this is set before any bind.
     */
    private Context context;

    public WarningAdapter(ArrayList<WarningMessage> messages) {
        this.messages = messages;
    }

    @NonNull
    @Override
    public WarningViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_warning_msg, parent, false);
        return new WarningViewHolder(itemView);
    }

    /**
     * Marks each message's pendingRemoval false at the end, so only its first bind schedules a
     * timed removal.
     */
    @Override
    public void onBindViewHolder(@NonNull final WarningViewHolder holder, final int position) {
        // mutate gives this row its own drawable state, so the alpha of 178 on the 0 to 255 scale
        // doesn't spread to other views sharing the background.
        holder.backgroundLayout.getBackground().mutate().setAlpha(178);
        holder.contentText.setText(messages.get(position).getText());

        // The width is known only after layout, so the close icon is placed on the first pass with
        // a non-zero width, with a left margin of that width minus 25 dp; the listener then
        // removes itself.
        holder.backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (holder.backgroundLayout.getWidth() != 0) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(holder.closeIcon.getLayoutParams());
                    params.setMargins(holder.backgroundLayout.getWidth() - DisplayUtils.dp2px(context, 25), 0, 0, 0);
                    holder.closeIcon.setLayoutParams(params);
                    holder.backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Type 0 can be closed by hand; 1/3 (warning) and 2/4 (normal) disappear by themselves.
        int type = messages.get(position).getType();
        if (type == 0) {
            holder.closeIcon.setVisibility(View.VISIBLE);
            holder.typeIcon.setImageResource(R.drawable.img_msg_warning);
            holder.contentText.setTextColor(COLOR_RED);
            holder.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the live position at tap time, because the bound position goes stale
                    // once earlier rows are removed; -1 means the row is no longer in the adapter.
                    final int position = holder.getAdapterPosition();
                    if (position >= 0) {
                        removeMessageAt(position);
                    }
                }
            });
        } else if (1 == type || 3 == type) {
            holder.closeIcon.setVisibility(View.GONE);
            holder.typeIcon.setImageResource(R.drawable.img_msg_warning);
            holder.contentText.setTextColor(COLOR_YELLOW);
            // Each message sharing this one's creation time gets its own delayed removal.
            // removeMessage matches by identity, so a message already gone by then is a no-op.
            if (messages.get(position).pendingRemoval) {
                for (final WarningMessage message : messages) {
                    if (message.createdTime == messages.get(position).createdTime) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeMessage(message);
                            }
                        }, 5000L);
                    }
                }
            }
        } else if (2 == type || 4 == type) {
            holder.closeIcon.setVisibility(View.GONE);
            holder.typeIcon.setImageResource(R.drawable.img_msg_normal);
            holder.contentText.setTextColor(COLOR_GREEN);
            // Same scheduling as the warning branch, with a 3-second delay.
            if (messages.get(position).pendingRemoval) {
                for (final WarningMessage message : messages) {
                    if (message.createdTime == messages.get(position).createdTime) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeMessage(message);
                            }
                        }, 3000L);
                    }
                }
            }
        }
        messages.get(position).pendingRemoval = false;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * A null or empty list and an out-of-range index are ignored. Rows after the removed one shift
     * up, so their range is rebound: removing index 2 of 5 leaves 4 and refreshes positions 2 and
     * 3, while removing the last index skips that step.
     */
    public void removeMessageAt(int index) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (index < 0 || index >= messages.size()) {
            return;
        }
        messages.remove(index);
        notifyItemRemoved(index);

        if (index != messages.size()) {
            notifyItemRangeChanged(index, messages.size() - index);
        }
    }

    /**
     * Removes this very instance: another message with the same text, type and tipListener, such
     * as the one that replaced it, stays. A missing message is a no-op.
     */
    public void removeMessage(WarningMessage msg) {
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == msg) {
                removeMessageAt(i);
                return;
            }
        }
    }

    /**
     * The message is always appended at the end; position is used only for the notifications. A
     * null list is created on the first insert.
     */
    public void insertMessage(int position, WarningMessage msg) {
        if (messages == null) {
            messages = new ArrayList<>();
        }

        // A continual message of the same type replaces the last one.
        if (!messages.isEmpty()) {
            // Only the very last message is checked: a type 3 after a type 3 replaces it, but a
            // type 3 after a type 4 is simply added.
            if (msg.getType() == 3 || msg.getType() == 4) {
                WarningMessage warningMessage = messages.get(messages.size() - 1);
                if (warningMessage.getType() == msg.getType()) {
                    removeMessageAt(messages.size() - 1);
                }
            }
        }

        messages.add(msg);
        notifyItemInserted(position);

        if (position != messages.size()) {
            notifyItemRangeChanged(position, messages.size() - position);
        }
    }

    public static class WarningMessage {
        private String text;
        private int type;
        /**
         * True until the first bind schedules the timed removal, then cleared by onBindViewHolder.
         */
        private boolean pendingRemoval = true;

        /**
         * Milliseconds at construction; messages built in the same millisecond share it and are
         * scheduled together.
         */
        private long createdTime;
        private TipsList.NoticeType tipListener;

        public WarningMessage(String text, int type, TipsList.NoticeType tipListener) {
            this.text = text;
            this.type = type;
            this.tipListener = tipListener;
            this.createdTime = System.currentTimeMillis();
        }

        public TipsList.NoticeType getTipListener() {
            return tipListener;
        }

        public String getText() {
            return text;
        }

        public int getType() {
            return type;
        }

        /**
         * Compares text, type and tipListener by identity, leaving out createdTime and
         * pendingRemoval, so a message and its replacement can be equal; removeMessage compares
         * with == and is unaffected. text must be non-null here because text.equals is called on
         * it.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WarningMessage other = (WarningMessage) obj;
            if (!text.equals(other.text))
                return false;
            if (type != other.type)
                return false;
            if (tipListener != other.tipListener)
                return false;
            return true;
        }

    }

    public static class WarningViewHolder extends RecyclerView.ViewHolder {

        ImageView typeIcon;
        TextView contentText;
        ImageView closeIcon;
        LinearLayout backgroundLayout;

        public WarningViewHolder(View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.img_msg_type);
            contentText = itemView.findViewById(R.id.tv_msg_content);
            closeIcon = itemView.findViewById(R.id.img_close);
            backgroundLayout = itemView.findViewById(R.id.linear_background);
        }
    }

}
