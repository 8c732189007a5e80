/*
 * Shows cities, one formatted title per row, and reports a tapped city to a listener held through
 * a weak reference. setCities swaps in a new list and redraws, while clearCities empties the
 * current list in place.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennonix.dating.R;
import com.rennonix.dating.fragments.CitySearchFragment;
import com.rennonix.dating.loaders.vk_rest_service.City;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends RecyclerView.Adapter<CityListAdapter.CityViewHolder> {

    private List<City> cities = new ArrayList<>();
    /**
     * setListener must be called before any row is tapped, because the click handler dereferences
     * this field without a null check.
     */
    private WeakReference<CitySearchFragment.CitySelectListener> listenerRef;

    public void setListener(WeakReference<CitySearchFragment.CitySelectListener> listener) {
        listenerRef = listener;
    }

    @Override
    public int getItemCount() {
        // A null list passed to setCities reads as zero rows.
        return cities != null ? cities.size() : 0;
    }

    public void clearCities() {
        if (cities != null) cities.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final CityViewHolder holder, int position) {

        if (cities != null) {
            String title = cities.get(position).formatted();
            holder.titleView.setText(title);
        }
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
        return new CityViewHolder(v);
    }

    public void setCities(List<City> cities) {
        // Keeps the caller's list itself, so a later clearCities empties that same list.
        this.cities = cities;
        notifyDataSetChanged();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        CityViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_tv);

            setupClick(itemView);
        }

        private void setupClick(View holder) {

            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CitySearchFragment.CitySelectListener listener = listenerRef.get();
                    if (listener == null) return;

                    // NO_POSITION appears while a row is being removed or the data is changing;
                    // the click is ignored then instead of indexing with -1.
                    if (cities != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onCitySelected(cities.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
