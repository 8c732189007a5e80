package dialogs;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennonix.dating.EventLogger;
import com.rennonix.dating.R;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;
import com.rennonix.dating.loaders.vk_rest_service.IntResponse;

import app.loader.UserSession;
import app.media.NetworkUtils;
import app.media.Prefs;
import app.media.Toasts;

public class EventBusHelper {

	private static final String JOIN_VK_GROUP_DIALOG_SHOWN = "JOIN_VK_GROUP_DIALOG_SHOWN";

	/**
	 * Runs as each drawer screen is created, after the screen registered on the bus. Without an
	 * auth token an AuthRequiredEvent is posted, and App sends the user to sign-in. Then the screen
	 * asks, once a session, to join the VK group, or else to rate the app when its time has come;
	 * every other screen brings a dismissed rate ask one step nearer.
	 */
	public static void setup(Activity activity) {
		UserSession.requireAuth();
		FragmentActivity screen = (FragmentActivity) activity;
		if (UserSession.shouldAskToJoinGroup() && !Prefs.getFlag(JOIN_VK_GROUP_DIALOG_SHOWN)) {
			askToJoinGroup(screen);
		} else if (UserSession.shouldAskToRateApp(activity) && Prefs.shouldAskToRate(activity)) {
			// Should the ask be dismissed unanswered, it comes back after a few screens.
			Prefs.resetAskToRateIndex(activity);
			askIfUserLikesApp(screen);
		} else {
			Prefs.decrementAskToRateIndex(activity);
		}
	}

	/**
	 * The flag is set once VK has answered, so members are not asked and the check runs once a
	 * session.
	 */
	private static void askToJoinGroup(final FragmentActivity activity) {
		final Context context = activity.getApplicationContext();
		UserSession.checkGroupMember(new UserSession.ResultCallback<IntResponse>() {
			@Override
			public void onSuccess(IntResponse response) {
				Prefs.setFlag(JOIN_VK_GROUP_DIALOG_SHOWN);
				if (response.getBoolValue() || activity.isFinishing()) {
					return;
				}
				TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.join_vk_group, R.string.join_vk_group_message,
						new TwoButtonsDialog.TwoButtonsDialogListener() {
							@Override
							public void onSubmit() {
								UserSession.joinGroup(new UserSession.ResultCallback<IntResponse>() {
									@Override
									public void onSuccess(IntResponse response) {
									}

									@Override
									public void onFailure(String errorMessage, int errorCode) {
										Toasts.showError(context, errorMessage);
									}
								});
							}
						}, activity);
			}

			@Override
			public void onFailure(String errorMessage, int errorCode) {
			}
		});
	}

	private static void askIfUserLikesApp(final FragmentActivity activity) {
		TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.rate_app, R.string.do_you_like_app,
				new TwoButtonsDialog.TwoButtonsDialogListener() {
					@Override
					public void onSubmit() {
						askToRateApp(activity);
					}

					@Override
					public void onCancel() {
						Prefs.markUserDoesNotLikeApp(activity);
						EventLogger.logDontLikeApp("like_app");
					}
				}, activity);
	}

	/**
	 * Rating opens the app's store page, as the drawer opens the other apps' pages.
	 */
	private static void askToRateApp(final FragmentActivity activity) {
		TwoButtonsDialog.show(R.string.rate, R.string.no_thanks, R.string.rate_app, R.string.rate_app_message,
				new TwoButtonsDialog.TwoButtonsDialogListener() {
					@Override
					public void onSubmit() {
						UserSession.markAppRated(activity);
						EventLogger.logRatedApp("rate_app");
						NetworkUtils.openUrl(activity,
								"https://play.google.com/store/apps/details?id=" + activity.getPackageName());
					}

					@Override
					public void onCancel() {
						Prefs.markUserDontWantToRateApp(activity);
						EventLogger.logDontWantToRateApp("rate_app");
					}
				}, activity);
	}
}
