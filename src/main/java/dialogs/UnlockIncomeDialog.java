/*
 * Unlocks incoming like requests either by watching a rewarded ad or by a purchase. Both paths end
 * in unlockIncome, which records the unlock in Prefs and then notifies the optional
 * UnlockCallback. show hands over the billing manager and callback through setters, not the
 * arguments bundle. A copy the system re-creates after a configuration change or process restore
 * therefore has both null, and only unlockIncome checks for that.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.loader.UserSession;
import app.media.BillingManager;
import app.media.Prefs;
import app.media.Toasts;

import com.rennonix.dating.Ads;
import com.rennonix.dating.R;

public class UnlockIncomeDialog extends DialogFragment {

	private BillingManager billingManager;

	private UnlockCallback callback;

	public static interface UnlockCallback {
		void onUnlocked();
	}

	/**
	 * Prefs is written first, so the unlock is stored even when no callback is set.
	 */
	final void unlockIncome(Context context) {
		Prefs.markUserUnlockedIncomeRequests(context);
		if (callback == null) {
			return;
		}
		callback.onUnlocked();
	}

	private void unlockAndDismiss(Context context) {
		unlockIncome(context);
		this.dismiss();
	}

	/**
	 * unlockAndDismiss is passed as the callback for the purchase of this product id. The dialog
	 * stays open until that callback runs.
	 */
	private void unlockForMoney(final Context context, View view) {
		billingManager.purchaseWithCallback("unlock_income_requests",
				() -> unlockAndDismiss(context), getActivity());
	}

	public static UnlockIncomeDialog show(FragmentActivity activity,
										  BillingManager billingManager,
										  UnlockCallback callback) {
		UnlockIncomeDialog fragment = new UnlockIncomeDialog();
		fragment.setBillingManager(billingManager);
		fragment.setCallback(callback);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, null);
		transaction.commitAllowingStateLoss();
		return fragment;
	}

	public void setBillingManager(BillingManager billingManager) {
		this.billingManager = billingManager;
	}

	public void setCallback(UnlockCallback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.unlock_income_requests_dialog, null);

		final Context context = getActivity().getApplicationContext();
		v.findViewById(R.id.ads_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ads.RewardCallback rewardCallback = new Ads.RewardCallback() {
					@Override
					public void onRewarded() {
						unlockIncome(context);
						// Besides unlocking, stores the ad interval from UserSession as a delay in
						// Prefs, a step the purchase path does not take.
						Prefs.setIncomeRequestsAdsDelay(context,
								UserSession.getIncomeRequestsAdInterval());
						UnlockIncomeDialog.this.dismiss();
					}
				};
				// true means an ad is being shown, so the dialog closes at once, and onRewarded
				// later calls dismiss again. false means no ad was available, which the user sees
				// as a no-fill error toast.
				if (Ads.showRewardedAd(getActivity(), rewardCallback)) {
					UnlockIncomeDialog.this.dismiss();
				} else {
					Toasts.showError(getContext(), R.string.no_ad_fill);
				}
			}
		});
		v.findViewById(R.id.for_money_bt).setOnClickListener(
				(view) -> unlockForMoney(context, view)
		);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
}
