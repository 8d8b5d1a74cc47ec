/*
 * Backs a ListView-style BaseAdapter with ParamInfo entries, one row each for count, index, id,
 * type name and value. Rows reuse their inflated child views through a ParamViewHolder kept as the
 * view's tag, and setParams swaps the whole list and redraws.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.ParamInfo;

import java.util.List;

public class ParamAdapter extends BaseAdapter {

    private Context context;
    /**
     * Must not be null at construction, since getCount reads its size directly.
     */
    private List<ParamInfo> params;

    public ParamAdapter(Context context, List<ParamInfo> params) {
        this.context = context;
        this.params = params;
    }

    /**
     * A null list is ignored and the current list stays on screen.
     */
    public void setParams(List<ParamInfo> params) {
        if (params != null) {
            this.params = params;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return params.size();
    }

    @Override
    public Object getItem(int position) {
        return params.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParamViewHolder holder = null;
        // Child views are looked up only when a row is first inflated; a recycled row gets its
        // cached holder back from the tag and skips findViewById.
        if (convertView == null) {
            holder = new ParamViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_param, parent, false);
            holder.countText = convertView.findViewById(R.id.tv_param_count);
            holder.indexText = convertView.findViewById(R.id.tv_param_index);
            holder.idText = convertView.findViewById(R.id.tv_param_id);
            holder.typeText = convertView.findViewById(R.id.tv_param_type);
            holder.valueText = convertView.findViewById(R.id.tv_param_value);
            convertView.setTag(holder);
        } else {
            holder = (ParamViewHolder) convertView.getTag();
        }

        ParamInfo param = params.get(position);
        holder.countText.setText(String.valueOf(param.getParamCount()));
        holder.indexText.setText(String.valueOf(param.getParamIndex()));
        holder.idText.setText(param.getParamID());
        holder.typeText.setText(getParamTypeName(param.getParamType()));
        holder.valueText.setText(String.valueOf(param.getParamValue()));

        return convertView;
    }

    /**
     * Maps type codes 1 to 10 to names, for example 5 to "uint32" and 10 to "double"; any other
     * code, including 0, shows "unknown".
     */
    private static String getParamTypeName(int type) {
        String typeName = "unknown";
        switch (type) {
            case 1:
                typeName = "uint8";
                break;
            case 2:
                typeName = "int8";
                break;
            case 3:
                typeName = "uint16";
                break;
            case 4:
                typeName = "int16";
                break;
            case 5:
                typeName = "uint32";
                break;
            case 6:
                typeName = "int32";
                break;
            case 7:
                typeName = "uint64";
                break;
            case 8:
                typeName = "int64";
                break;
            case 9:
                typeName = "float";
                break;
            case 10:
                typeName = "double";
                break;
        }
        return typeName;
    }

    /**
     * Field cache stored in each row's tag.
     */
    static class ParamViewHolder {
        TextView countText;
        TextView indexText;
        TextView idText;
        TextView typeText;
        TextView valueText;
    }
}
