/*
 * Shows a read-only list of label and value pairs, one row each, with the label in the key view
 * and the value beside it; rows have no click handling.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.R;

import app.model.LabeledValue;

import java.util.ArrayList;
import java.util.List;

public class PropertyAdapter extends RecyclerView.Adapter {

    public List<LabeledValue> properties;


    /**
     * The list is copied, so later changes to the caller's list do not show here. The caller's
     * list must not be null, or the copy throws.
     */
    public PropertyAdapter(List<LabeledValue> properties) {
        this.properties = new ArrayList<>(properties);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_property, parent, false);
        return new PropertyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PropertyHolder holder = (PropertyHolder) viewHolder;
        final LabeledValue property = properties.get(position);
        holder.keyText.setText(property.label);
        holder.valueText.setText(property.value);
    }

    @Override
    public int getItemCount() {
        return properties != null ? properties.size() : 0;
    }


    public class PropertyHolder extends RecyclerView.ViewHolder {

        public TextView keyText;
        public TextView valueText;

        public PropertyHolder(View view) {
            super(view);
            keyText = view.findViewById(R.id.view_holder_property_text_view_key);
            valueText = view.findViewById(R.id.view_holder_property_text_view_value);
        }

    }

}
