/*
 * Stand-in for com.android.support:preference-v7's PreferenceViewHolder, which no registry serves.
 * It holds only what CustomCheckboxPreference calls: finding a view in the preference's row.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Unlike the library, which caches found views, this stub searches the row every call.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
