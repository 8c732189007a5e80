/*
 * Lists users with a request type, each drawn with an avatar and a name. Types 1 and 2 also get a
 * like icon, and users whose id is in the new income or outcome event lists from Prefs get a dot.
 * addRequest puts new entries on top of a backing list and pushes it into ArrayAdapter storage
 * through setItems. Binding one of the last three rows asks the fragment to load more.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.RequestListFragment;
import com.squareup.picasso.Picasso;

import app.media.CircleTransformation;
import app.media.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestUsersAdapter extends ArrayAdapter<RequestItem> {

    private LayoutInflater inflater;
    private List<RequestItem> items;
    private CircleTransformation transformation = new CircleTransformation();
    private RequestListFragment listener;

    /**
     * Loaded from Prefs in the constructor and replaceable through the setters; a null list simply
     * marks nothing as new.
     */
    private List<String> newIncomeEventIds;
    private List<String> newOutcomeEventIds;

    public RequestUsersAdapter(Context ctx, RequestListFragment l) {
        super(ctx, R.layout.request_user_item);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listener = l;

        newIncomeEventIds = Prefs.getNewIncomeEvents(ctx);
        newOutcomeEventIds = Prefs.getNewOutcomeEvents(ctx);
    }

    /**
     * For type 0 the item goes on top only when no existing item has the same VkId, so the earlier
     * entry wins. Any other type removes every existing entry for that user, then puts the new one
     * on top, so the latest entry wins. Every item must carry a user, since ids are compared
     * through getUser().
     */
    public void addRequest(RequestItem item) {

        if (item.getType() == 0) {

            if (this.items == null) {
                this.items = new ArrayList<>();
            }

            boolean exists = false;
            for (RequestItem i : items) {
                if (i.getUser().getVkId().equals(item.getUser().getVkId())) {
                    exists = true;
                }
            }

            if (!exists) {
                items.add(0, item);
                setItems(items);
            }
        } else {

            if (this.items == null) {
                this.items = new ArrayList<>();
            }

            // replace any earlier entry for the same user
            Iterator<RequestItem> it = items.iterator();
            while (it.hasNext()) {
                RequestItem i = it.next();
                if (i.getUser().getVkId().equals(item.getUser().getVkId())) {
                    it.remove();
                }
            }
            items.add(0, item);
            setItems(items);
        }
    }

    /**
     * Empties only the backing list; the rows in ArrayAdapter storage stay until setItems runs
     * again.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    public List<RequestItem> getItems() {
        return items;
    }

    /**
     * Updates the User objects in place for every row with that id, without calling
     * notifyDataSetChanged.
     */
    public void setBlacklisted(String id, boolean set) {
        for (int i = 0; i < getCount(); ++i) {
            User user = getItem(i).getUser();
            if (user.getVkId().equals(id)) {
                user.setBlacklistedByCurrentUser(set);
            }
        }
    }

    /**
     * Refills ArrayAdapter storage from the entries, then keeps the list reference itself, so
     * later addRequest calls change the caller's list.
     */
    public void setItems(List<RequestItem> items) {

        clear();

        for (RequestItem item : items) {
            add(item);
        }

        this.items = items;
    }

    public void setNewIncomeEventIds(List<String> newIncomeEventIds) {
        this.newIncomeEventIds = newIncomeEventIds;
    }

    public void setNewOutcomeEventIds(List<String> newOutcomeEventIds) {
        this.newOutcomeEventIds = newOutcomeEventIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RequestViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.request_user_item, null);

            holder = new RequestViewHolder(
                    (ImageView) convertView.findViewById(R.id.photo_iv),
                    (TextView) convertView.findViewById(R.id.user_name_tv),
                    (TextView) convertView.findViewById(R.id.message_preview_tv),
                    (ImageView) convertView.findViewById(R.id.like_iv),
                    convertView.findViewById(R.id.new_event_indicator));

            convertView.setTag(holder);
        } else {
            holder = (RequestViewHolder) convertView.getTag();
        }

        RequestItem item = getItem(position);

        User user = item.getUser();

        Picasso picasso = Picasso.with(getContext());
        picasso.cancelRequest(holder.photoView);

        if (user.getPhotoUrl() != null) {

            holder.photoView.setVisibility(View.VISIBLE);
            picasso.load(user.getPhotoUrl())
                    .resize((int) getContext().getResources().getDimension(R.dimen.request_user_list_photo_size), 0)
                    .transform(transformation)
                    .into(holder.photoView);
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        // Type 1 shows the outline heart, type 2 the filled heart, and any other type hides it.
        if (item.getType() == 1) {
            holder.likeView.setVisibility(View.VISIBLE);
            holder.likeView.setImageResource(R.drawable.ic_favorite_border);
        } else if (item.getType() == 2) {
            holder.likeView.setVisibility(View.VISIBLE);
            holder.likeView.setImageResource(R.drawable.ic_favorite);
        } else {
            holder.likeView.setVisibility(View.GONE);
        }

        // && binds tighter than ||, so each list is null-checked before its own contains call.
        if (newIncomeEventIds != null && newIncomeEventIds.contains(user.getVkId())
                || newOutcomeEventIds != null && newOutcomeEventIds.contains(user.getVkId())) {
            holder.newEventIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.newEventIndicator.setVisibility(View.GONE);
        }

        holder.nameView.setText(user.getFirstName() + " " + user.getLastName());

        // With 20 rows, binding position 17, 18 or 19 calls loadMore, and it is called again on
        // every such bind.
        if (position >= getCount() - 3) {
            listener.loadMore();
        }
        return convertView;
    }

    /**
     * Views looked up once per inflated row and stored as the row's tag.
     */
    static class RequestViewHolder {

        ImageView photoView;
        TextView nameView;
        ImageView likeView;
        View newEventIndicator;

        public RequestViewHolder(
                ImageView photoView,
                TextView nameView,
                TextView messageView,
                ImageView likeView,
                View newEventIndicator) {

            this.photoView = photoView;
            this.nameView = nameView;
            this.likeView = likeView;
            this.newEventIndicator = newEventIndicator;
        }
    }
}
