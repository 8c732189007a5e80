/*
 * Feeds a RecyclerView with user cells and banner rows placed among them. setUsers turns the user
 * list into a row map; getItemViewType reads that map to pick the cell kind, and onBindViewHolder
 * and the click handler turn a row position back into a user index through it. Binding near the
 * end of the list asks the search fragment for more rows, which come back through setUsers with
 * the longer list. The shared AdView and the reloadAd flag carry state from one banner binding to
 * the next.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.rennonix.dating.Ads;
import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.SearchListFragment;
import com.squareup.picasso.Picasso;

import app.loader.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of found users. While the session shows search banners, a banner row (view type 1) follows
 * every searchListBannerInterval users; all banner rows share one AdView.
 */
public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to create the banner AdView, to start Picasso loads and to format ages.
     */
    private Context context;
    private SearchListFragment pagingListener;
    private OnUserClickListener clickListener;

    /**
     * Null until setUsers is called; getItemCount reads rows, not this list, so a null list shows
     * no rows.
     */
    private ArrayList<User> users;
    /**
     * One entry a row: the user's index in users, or -1 for a banner row.
     */
    private List<Integer> rows = new ArrayList<>();

    private AdView adView;
    /**
     * Starts true, so the first banner row requests an ad; binding a banner row clears it, and
     * only the load callback passed to attachAd sets it again.
     */
    private boolean reloadAd = true;

    public interface OnUserClickListener {
        void onUserClick(int position);
    }

    public UserAdapter(Context ctx, SearchListFragment f) {
        context = ctx;
        pagingListener = f;
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        clickListener = listener;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Keeps the caller's list and rebuilds the rows, banners included, from it.
     */
    public void setUsers(ArrayList<User> users) {
        this.users = users;
        rows.clear();
        if (users != null) {
            boolean banners = UserSession.shouldShowSearchBanner();
            int interval = UserSession.getSearchListBannerInterval();
            // Example: interval 3 with 7 users gives rows 0,1,2,-1,3,4,5,-1,6, which is 9 rows; a
            // banner follows the last user only when the count is a multiple of interval. With
            // banners off or an interval of 0 or less, no banner rows are added.
            for (int i = 0; i < users.size(); i++) {
                rows.add(i);
                if (banners && interval > 0 && (i + 1) % interval == 0) {
                    rows.add(-1);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Banner rows get type 1 and user rows type 0; onCreateViewHolder inflates by the same
        // numbers.
        return rows.get(position) == -1 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new AdViewHolder(inflater.inflate(R.layout.user_banner_item, parent, false));
        }
        return new UserViewHolder(inflater.inflate(R.layout.user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            // Created on the first banner binding and kept for the adapter's life, so every banner
            // row reuses this one view.
            if (adView == null) {
                adView = Ads.createBannerAdView(context);
            }
            // A new banner is requested on the first banner row, and again on the next banner row
            // bound after a banner has loaded.
            ((AdViewHolder) holder).attachAd(adView, context, reloadAd, new Runnable() {
                @Override
                public void run() {
                    reloadAd = true;
                }
            });
            reloadAd = false;
        } else {
            // rows skips the banner rows before this position; with interval 3, row position 4
            // holds user index 3.
            User user = users.get(rows.get(position));
            UserViewHolder userHolder = (UserViewHolder) holder;

            Picasso picasso = Picasso.with(context);
            // Cancels a load still pending for this recycled view, so an older photo can't land on
            // the new user's cell.
            picasso.cancelRequest(userHolder.photoView);
            picasso.load(user.getPhotoUrl())
                    .fit()
                    .centerCrop()
                    .into(userHolder.photoView);

            String name = user.getFirstName();
            if (user.hasAge()) {
                name += ", " + user.getAgeFormatted(context);
            }
            userHolder.nameView.setText(name);
            userHolder.onlineView.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
        }

        // Binding one of the last four rows asks for the next page.
        if (position >= getItemCount() - 4) {
            // With 9 rows, binding any of positions 5 to 8 makes this call, banner rows included,
            // and it is made again on each such binding.
            pagingListener.reloadIfNeeded();
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView photoView;
        TextView nameView;
        View onlineView;

        UserViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.photo_iv);
            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            onlineView = itemView.findViewById(R.id.online_iv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no current position gives NO_POSITION, and such clicks are
                    // dropped.
                    int position = getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        // The listener gets the index in users, not the row position, so the
                        // banner rows before it don't shift the user it refers to.
                        clickListener.onUserClick(rows.get(position));
                    }
                }
            });
        }
    }
}
