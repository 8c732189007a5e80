/*
 * Supplies the rows of a navigation list. Row labels come from one of two string-array resources,
 * chosen by whether the session has ads enabled. Each row's icon and badges are chosen by treating
 * the row position as an ordinal of NavigationItem. Three request lists, held by reference, drive
 * the badges on the incoming and outgoing request rows, and each setter swaps one list and
 * redraws. The label array is chosen only when items are loaded, so reloadNavigationItems must run
 * after the ads state changes.
 */
package com.rennonix.dating.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonix.dating.R;

import app.loader.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied; a null or empty list hides the matching badge in getView.
	 */
	private List<String> incomeRequests;
	private List<String> incomeRequestsNew;
	private List<String> outcomeRequests;

	public NavigationAdapter(Context context,
							 List<String> incomeRequests,
							 List<String> incomeRequestsNew,
							 List<String> outcomeRequests) {
		// The label array is chosen once here from the current ads state; a later change is only
		// picked up by reloadNavigationItems.
		super(context, R.layout.navigation_item, loadNavigationItems(context));
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.incomeRequests = incomeRequests;
		this.incomeRequestsNew = incomeRequestsNew;
		this.outcomeRequests = outcomeRequests;
	}

	/**
	 * Maps a row position onto the layout of the ads-enabled array by looking up where the
	 * disable-ads string sits in that array.
	 */
	public static int adjustPositionForAds(int position, Context context) {
		Resources res = context.getResources();
		ArrayList<String> adsAffectedNavigationItems =
				new ArrayList<>(Arrays.asList(res
						.getStringArray(R.array.navigation_items_disable_ads)));
		int indexOfAdsEntry =
				adsAffectedNavigationItems.indexOf(context.getString(R.string.disable_ads));
		// When ads are off, any position at or past the disable-ads entry moves up by one; for
		// example, if that entry is at index 7, position 7 becomes 8. If the string is absent,
		// indexOf gives -1 and every position is shifted.
		if (!UserSession.adsEnabled() && position >= indexOfAdsEntry) {
			position++;
		}
		return position;
	}

	private static ArrayList<String> loadNavigationItems(Context context) {
		boolean adsEnabled = UserSession.adsEnabled();
		int arrayResourceId = adsEnabled ? R.array.navigation_items_disable_ads :
				R.array.navigation_items;
		Resources res = context.getResources();
		ArrayList<String> items =
				new ArrayList<>(Arrays.asList(res.getStringArray(arrayResourceId)));
		return items;
	}

	public void reloadNavigationItems() {
		this.clear();
		// Calls loadNavigationItems again, so the labels follow the current UserSession ads state.
		for (String item : loadNavigationItems(getContext())) {
			add(item);
		}
		notifyDataSetChanged();
	}

	public void setIncomeRequestsNew(List<String> incomeRequestsNew) {
		this.incomeRequestsNew = incomeRequestsNew;
		notifyDataSetChanged();
	}

	public void setIncomeRequests(List<String> incomeRequests) {
		this.incomeRequests = incomeRequests;
		notifyDataSetChanged();
	}

	public void setOutcomeRequests(List<String> outcomeRequests) {
		this.outcomeRequests = outcomeRequests;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;
		// Views inflated here keep their holder in the tag; recycled views reuse it and skip the
		// findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.navigation_item, null);

			viewHolder = new ItemViewHolder((ImageView) convertView.findViewById(R.id.image_iv),
					(TextView) convertView.findViewById(R.id.item_tv),
					(TextView) convertView.findViewById(R.id.new_events_count),
					convertView.findViewById(R.id.new_event_indicator));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		String label = getItem(position);

		viewHolder.label.setText(label);
		// The enum value is the raw position, so the label array order must match the enum's
		// declared order; a position past the last constant throws.
		NavigationItem navigationItem = NavigationItem.byPosition(position);

		// Every branch sets visibility either way, because a recycled row would otherwise keep the
		// previous row's icon.
		switch (navigationItem) {
			case VERSUS:
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.image.setImageResource(R.drawable.versus_icon);
				break;
			case PHOTO_SHERLOCK:
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.image.setImageResource(R.drawable.photo_sherlock_icon);
				break;
			case INSTAGRAM:
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.image.setImageResource(R.drawable.glyph_logo_may2016_144);
				break;
			default:
				viewHolder.image.setVisibility(View.GONE);
				break;
		}

		switch (navigationItem) {
			case INCOME_REQUESTS:
				if (incomeRequests != null && incomeRequests.size() > 0) {
					viewHolder.count.setVisibility(View.VISIBLE);
					// Shows the size with a plus sign; for example, three requests display as +3.
					viewHolder.count.setText("+" + incomeRequests.size());
				} else {
					viewHolder.count.setVisibility(View.GONE);
				}

				if (incomeRequestsNew != null && incomeRequestsNew.size() > 0) {
					viewHolder.indicator.setVisibility(View.VISIBLE);
				} else {
					viewHolder.indicator.setVisibility(View.GONE);
				}
				break;
			case OUTCOME_REQUESTS:
				if (outcomeRequests != null && outcomeRequests.size() > 0) {
					viewHolder.indicator.setVisibility(View.VISIBLE);
                } else {
					viewHolder.indicator.setVisibility(View.GONE);
                }
                // The outgoing row never shows a count, only the indicator dot.
                viewHolder.count.setVisibility(View.GONE);
                break;
            default:
				viewHolder.count.setVisibility(View.GONE);
				viewHolder.indicator.setVisibility(View.GONE);
		}

		return convertView;
    }

	public enum NavigationItem {

		INCOME_REQUESTS, OUTCOME_REQUESTS, VK_GROUP, INSTAGRAM, PHOTO_SHERLOCK, VERSUS,
		PRIVACY_POLICY, DISABLE_ADS, EXIT;

		/**
		 * Cached once so byPosition does not copy the array that values() returns on every call.
		 */
		private static NavigationItem[] items = NavigationItem.values();

		public static NavigationItem byPosition(int position) {
			return items[position];
		}
	}

	private static class ItemViewHolder {
		ImageView image;
		TextView label;
		TextView count;
		View indicator;

		ItemViewHolder(ImageView image, TextView label, TextView count, View indicator) {
			this.image = image;
			this.label = label;
			this.count = count;
			this.indicator = indicator;
		}
	}
}
