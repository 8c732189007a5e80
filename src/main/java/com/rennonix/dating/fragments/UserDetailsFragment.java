package com.rennonix.dating.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.R;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;
import com.rennonix.dating.loaders.vk_rest_service.LoadUserDetailsResponse;
import com.rennonix.dating.views.SmileEditText;

import app.adapters.PhotosPagerAdapter;
import app.loader.UserDetailsLoader;
import app.loader.UserSession;
import app.loader.VkApi;
import app.media.BillingManager;
import app.media.NetworkUtils;
import app.media.Toasts;
import dialogs.StatusDialogHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<LoadUserDetailsResponse>
{
    /**
     * Bundle keys for the factory arguments. USER_INDEX is set only by newInstanceForIndex; the
     * other two are set only by newInstanceForCurrentUser.
     */
    private static final String USER_VK_ID_TO_LOAD_ARG = "USER_VK_ID_TO_LOAD_ARG";
    private static final String CREATED_FOR_CURRENT_USER = "CREATED_FOR_CURRENT_USER";
    private static final String USER_INDEX = "USER_INDEX";

    private PhotosPagerAdapter photosAdapter;
    private TextView occupationText;
    private TextView countryCityText;
    private View countryCityLayout;
    private View occupationLayout;
    private View additionalInfoLayout;
    private View greyDivider;

    private View interestsRow;
    private TextView interestsText;

    private View moviesRow;
    private TextView moviesText;

    private View musicRow;
    private TextView musicText;

    private View booksRow;
    private TextView booksText;

    private View educationRow;
    private TextView educationText;

    private TextView activityText;
    private TextView ageText;
    private TextView relationText;
    private TextView alcoholText;
    private TextView smokingText;
    private TextView lifeMainText;
    private TextView peopleMainText;
    private TextView religionText;
    private TextView politicalText;

    private View progressBar;

    private ImageView occupationIcon;
    private TabLayout tabLayout;

    private View nextUserButton;
    private View prevUserButton;

    private View personalLayout;
    private View personalDivider;

    private ViewPager photosPager;

    /**
     * True only when built by newInstanceForCurrentUser. It picks the loader input, turns off the
     * "+ " match marks and shows the buttons for the user's own profile.
     */
    private boolean createdForCurrentUser;
    private View userPhotosLayout;

    private View changeStatusButton;
    private View changeStatusLayout;

    /**
     * The profile being shown. onCreateView takes it from the host list, and onLoadFinished
     * replaces it with the loader's user when that is non-null. In own-profile mode it can stay
     * null until a load succeeds.
     */
    private User user;
    /**
     * Cleared at the end of every onLoadFinished that reaches the final line, whether the result
     * was applied or not.
     */
    private boolean loaderRunning;

    private View transparentView;
    private View whoLookLikeMeButton;

    private View pickPhotoButton;
    private View changePhotoButton;
    /**
     * Position in the host's user list. It is read from the arguments only when the host is
     * UserDetailsActivity, and it is carried in UserStatusEvent.
     */
    private int userIndex;

    /**
     * Id from the current-user arguments, read in onActivityCreated. It feeds the loader in
     * own-profile mode and is the fallback for the profile URL in openVkPage.
     */
    private String vkIdToLoad;

    /**
     * Returns null while no user is loaded; bindUserDetails then hides the share button.
     */
    private String getMainPhotoUrl()
    {
        if (null == user)
            return null;
        else
            return user.getMainPhotoOrigUrl();
    }

    /**
     * Returns null while the fragment is detached; the previous and next handlers skip their call
     * in that case.
     */
    private UserDetailsActivity getUserDetailsActivity()
    {
        return ((UserDetailsActivity) getActivity());
    }

    private void setDarkGreyText(TextView textView)
    {
        // Reads the color from resources, so the fragment must be attached when this runs.
        textView.setTextColor(getResources().getColor(R.color.very_dark_grey));
    }

    private void setupClickListeners()
    {
        // Shows a toast that says whether the occupation is a place of study or of work.
        occupationLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int stringId;

                if (user.isEducationOccupation())
                {
                    stringId = R.string.where_study;
                }
                else
                {
                    stringId = R.string.where_work;
                }

                Toasts.showSuccess(getActivity().getApplicationContext(), stringId);
            }
        });

        // The host handles moving between users. onCreateView hides these buttons when there is no
        // host list or it holds only one user.
        prevUserButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                UserDetailsActivity activity = getUserDetailsActivity();

                if (null != activity)
                    activity.showPreviousUser();
            }
        });

        nextUserButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                UserDetailsActivity activity = getUserDetailsActivity();

                if (null != activity)
                    activity.showNextUser();
            }
        });

        ((NavigationViewActivity) getActivity()).getVkView().setOnClickListener(new View.OnClickListener()
        {
            // The host's profile-link view opens the shown user's page, or a URL built from the id
            // before any user is loaded.
            public void onClick(View view)
            {
                openVkPage();
            }
        });

        changeStatusButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                StatusDialogHelper.show(getActivity());
            }
        });

        whoLookLikeMeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // After the user confirms, builds the share link from the main photo URL. The
                // button is visible only when that URL is non-null, and an encoding failure is
                // only printed.
                TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.who_look_like_me, R.string.who_look_like_me_description, new TwoButtonsDialog.TwoButtonsDialogListener()
                {
                    public void onSubmit()
                    {
                        try
                        {
                            NetworkUtils.openUrl(getActivity(), NetworkUtils.buildShareLink(getMainPhotoUrl()));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, getActivity());
            }
        });

        pickPhotoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.pick_a_photo, R.string.pick_a_photo_explanation, new TwoButtonsDialog.TwoButtonsDialogListener()
                {
                    // After the user confirms, opens a fixed external URL through
                    // NetworkUtils.openUrl.
                    public void onSubmit()
                    {
                        NetworkUtils.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=com.example.app");
                    }
                }, getActivity());
            }
        });

        changePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The photo is changed on the external profile page, so confirming leads to
                // openVkPage.
                TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.change_photo, R.string.change_photo_message, new TwoButtonsDialog.TwoButtonsDialogListener()
                {
                    public void onSubmit()
                    {
                        openVkPage();
                    }
                }, getActivity());
            }
        });
    }

    /**
     * Prefers the loaded user's own page URL and otherwise builds one from vkIdToLoad. The click
     * listeners that call this are set up only when user or vkIdToLoad is non-null, and user is
     * never set back to null.
     */
    private void openVkPage()
    {
        String url;

        if (user != null)
            url = user.getVkPageUrl();
        else
            url = VkApi.getProfileUrl(vkIdToLoad);

        NetworkUtils.openUrl(getActivity(), url);
    }

    /**
     * restartLoader drops any existing loader 0 and calls onCreateLoader again, so a retry always
     * starts a fresh load and sets loaderRunning again.
     */
    private void loadUserDetails()
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Sets the text and visibility of each section from this.user. When no user is loaded yet it
     * uses a blank User, so it can run right after inflation. Optional rows switch between VISIBLE
     * and GONE, so a second bind after a reload updates every row it touches. It ends by calling
     * the onProfileUpdated hook.
     */
    private void bindUserDetails()
    {
        String country;
        User user;

        if (this.user != null)
            user = this.user;
        else
            user = new User();

        if (user.hasCountry())
        {
            country = user.getCountry();
        }
        else
        {
            country = null;
        }

        String locationString;

        // Joins country and city as "country, city". For example, country X and city Y give "X,
        // Y"; only a city gives "Y"; only a country gives "X"; neither gives null, which hides the
        // row.
        if (user.hasCity())
        {
            if (country != null)
                locationString = country + ", " + user.getCity();
            else
                locationString = user.getCity();
        }
        else
            locationString = country;

        if (!TextUtils.isEmpty(locationString))
        {
            countryCityText.setText(locationString);
            countryCityLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            countryCityLayout.setVisibility(View.GONE);
        }

        if (user.hasAge())
        {
            ageText.setText(user.getAgeFormatted(getActivity().getApplicationContext()));
            ageText.setVisibility(View.VISIBLE);
        }
        else
        {
            ageText.setVisibility(View.GONE);
        }

        if (user.hasOccupation())
        {
            occupationText.setText(user.getOccupationName());

            if (user.isEducationOccupation())
                occupationIcon.setImageResource(R.drawable.school);
            else
                occupationIcon.setImageResource(R.drawable.work);

            occupationLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            occupationLayout.setVisibility(View.GONE);
        }

        // relation 6 is shown as "in active search"
        if (user.getRelation() != 6)
        {
            relationText.setVisibility(View.GONE);
        }
        else
        {
            relationText.setVisibility(View.VISIBLE);
            relationText.setText(getString(R.string.in_active_search));
        }

        // The whole additional block and its divider hide together when the user has none of it;
        // inside the block, each row follows its own flag.
        if (user.hasAdditionalInfo())
        {
            additionalInfoLayout.setVisibility(View.VISIBLE);
            greyDivider.setVisibility(View.VISIBLE);

            if (user.hasInterests())
            {
                interestsText.setText(user.getInterests());
                interestsRow.setVisibility(View.VISIBLE);
            }
            else
            {
                interestsRow.setVisibility(View.GONE);
            }

            if (user.hasFavoriteMovies())
            {
                moviesText.setText(user.getFavoriteMovies());
                moviesRow.setVisibility(View.VISIBLE);
            }
            else
            {
                moviesRow.setVisibility(View.GONE);
            }

            if (user.hasFavoriteMusic())
            {
                musicText.setText(user.getFavoriteMusic());
                musicRow.setVisibility(View.VISIBLE);
            }
            else
            {
                musicRow.setVisibility(View.GONE);
            }

            if (user.hasFavoriteBooks())
            {
                booksText.setText(user.getFavoriteBooks());
                booksRow.setVisibility(View.VISIBLE);
            }
            else
            {
                booksRow.setVisibility(View.GONE);
            }

            if (user.hasEducation())
            {
                educationText.setText(user.getEducation());
                educationRow.setVisibility(View.VISIBLE);
            }
            else
            {
                educationRow.setVisibility(View.GONE);
            }

            if (user.hasActivity())
            {
                // Unlike the other rows, the activity text is turned into a CharSequence by
                // SmileEditText.buildSmileText instead of being set as a plain string.
                activityText.setText(SmileEditText.buildSmileText(getActivity().getApplicationContext(), user.getActivity()));
                activityText.setVisibility(View.VISIBLE);
            }
            else
            {
                activityText.setVisibility(View.GONE);
            }
        }
        else
        {
            additionalInfoLayout.setVisibility(View.GONE);
            greyDivider.setVisibility(View.GONE);
        }

        if (user.hasPersonalInfo())
        {
            personalLayout.setVisibility(View.VISIBLE);

            // The divider of the personal block shows only when the additional block is shown too.
            if (user.hasAdditionalInfo())
                personalDivider.setVisibility(View.VISIBLE);
            else
                personalDivider.setVisibility(View.GONE);

            // The logged-in user is the reference for the "+ " marks. A field equal to theirs gets
            // the prefix and dark grey text, except on the user's own profile.
            User loggedInUser = UserSession.getCurrentUser(getActivity().getApplicationContext());

            // Each personal row is hidden first and shown again only if its field is present.
            politicalText.setVisibility(View.GONE);

            String[] politicalArray = getResources().getStringArray(R.array.political);
            String politicalPrefix;

            // The stored political value indexes R.array.political, and a value at or past the
            // array length is not shown. With a 3-entry array, for example, 2 is shown and 3 is
            // skipped.
            if (user.hasPolitical() && user.getPolitical() < politicalArray.length)
            {
                if (loggedInUser.getPolitical() == user.getPolitical() && !createdForCurrentUser)
                {
                    setDarkGreyText(politicalText);
                    politicalPrefix = "+ ";
                }
                else
                {
                    politicalPrefix = "";
                }

                // Html.fromHtml turns the bold label markup into styled text, so a match reads as
                // a bold "+ Label" followed by ": value".
                politicalText.setText(Html.fromHtml("<b>" + politicalPrefix + getString(R.string.political) + "</b>: " + politicalArray[user.getPolitical()]));
                politicalText.setVisibility(View.VISIBLE);
            }

            religionText.setVisibility(View.GONE);

            if (user.hasReligion())
            {
                String prefix;

                // Religion is compared as a string, and only when the logged-in user has one set.
                if (loggedInUser.hasReligion() && loggedInUser.getReligion().equals(user.getReligion()) && !createdForCurrentUser)
                {
                    setDarkGreyText(religionText);
                    prefix = "+ ";
                }
                else
                {
                    prefix = "";
                }

                religionText.setText(Html.fromHtml("<b>" + prefix + getString(R.string.religion) + "</b>: " + user.getReligion()));
                religionText.setVisibility(View.VISIBLE);
            }

            peopleMainText.setVisibility(View.GONE);

            if (user.hasPeopleMain())
            {
                String prefix;

                if (loggedInUser.getPeopleMain() == user.getPeopleMain() && !createdForCurrentUser)
                {
                    setDarkGreyText(peopleMainText);
                    prefix = "+ ";
                }
                else
                {
                    prefix = "";
                }

                // The numeric field is used directly as an index into R.array.people_main; the
                // smoking, alcohol and life-main rows below work the same way with their own
                // arrays.
                peopleMainText.setText(Html.fromHtml("<b>" + prefix + getString(R.string.people_main) + "</b>: " + getResources().getStringArray(R.array.people_main)[user.getPeopleMain()]));
                peopleMainText.setVisibility(View.VISIBLE);
            }

            lifeMainText.setVisibility(View.GONE);

            if (user.hasLifeMain())
            {
                String prefix;

                if (loggedInUser.getLifeMain() == user.getLifeMain() && !createdForCurrentUser)
                {
                    setDarkGreyText(lifeMainText);
                    prefix = "+ ";
                }
                else
                {
                    prefix = "";
                }

                lifeMainText.setText(Html.fromHtml("<b>" + prefix + getString(R.string.life_main) + "</b>: " + getResources().getStringArray(R.array.life_main)[user.getLifeMain()]));
                lifeMainText.setVisibility(View.VISIBLE);
            }

            smokingText.setVisibility(View.GONE);

            if (user.hasSmoking())
            {
                String prefix;

                if (loggedInUser.getSmoking() == user.getSmoking() && !createdForCurrentUser)
                {
                    setDarkGreyText(smokingText);
                    prefix = "+ ";
                }
                else
                {
                    prefix = "";
                }

                smokingText.setText(Html.fromHtml("<b>" + prefix + getString(R.string.smoking) + "</b>: " + getResources().getStringArray(R.array.smoking)[user.getSmoking()]));
                smokingText.setVisibility(View.VISIBLE);
            }

            alcoholText.setVisibility(View.GONE);

            if (user.hasAlcohol())
            {
                String prefix;

                if (loggedInUser.getAlcohol() == user.getAlcohol() && !createdForCurrentUser)
                {
                    setDarkGreyText(alcoholText);
                    prefix = "+ ";
                }
                else
                {
                    prefix = "";
                }

                alcoholText.setText(Html.fromHtml("<b>" + prefix + getString(R.string.alcohol) + "</b>: " + getResources().getStringArray(R.array.alcohol)[user.getAlcohol()]));
                alcoholText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            personalLayout.setVisibility(View.GONE);
        }

        // Photo and status actions concern the viewer's own profile, so they show only on it.
        // "Who looks like me" shares the main photo, so it also needs that URL.
        if (!createdForCurrentUser)
        {
            changeStatusLayout.setVisibility(View.GONE);
            whoLookLikeMeButton.setVisibility(View.GONE);
            pickPhotoButton.setVisibility(View.GONE);
            changePhotoButton.setVisibility(View.GONE);
        }
        else
        {
            int visibility;

            if (null != getMainPhotoUrl())
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;

            changeStatusLayout.setVisibility(View.VISIBLE);
            whoLookLikeMeButton.setVisibility(visibility);
            pickPhotoButton.setVisibility(View.VISIBLE);
            changePhotoButton.setVisibility(View.VISIBLE);
        }

        // Every bind ends by calling this hook.
        onProfileUpdated();
    }

    /**
     * Empty hook, also called after a status change in onEventMainThread. It is public and not
     * final, so a subclass can override it.
     */
    public void onProfileUpdated()
    { }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.user_details_fragment, null);

        // The user comes from the host's list only when the host is UserDetailsActivity and the
        // index is in range. Otherwise user stays null and the loader has to supply it.
        if (getActivity() instanceof UserDetailsActivity)
        {
            UserDetailsActivity activity = (UserDetailsActivity) getActivity();

            userIndex = getArguments().getInt(USER_INDEX);

            if (userIndex < activity.getUsers().size())
                user = activity.getUsers().get(userIndex);
        }

        if (getArguments() != null)
            createdForCurrentUser = getArguments().getBoolean(CREATED_FOR_CURRENT_USER);

        userPhotosLayout = view.findViewById(R.id.user_photos_layout);
        photosPager = ((ViewPager) view.findViewById(R.id.photos_view_pager));
        prevUserButton = view.findViewById(R.id.prev_user_bt);
        nextUserButton = view.findViewById(R.id.next_user_bt);

        // Previous and next are shown only when the host list holds more than one user.
        if (!(getActivity() instanceof UserDetailsActivity) || ((UserDetailsActivity) getActivity()).getUsers().size() <= 1)
        {
            prevUserButton.setVisibility(View.GONE);
            nextUserButton.setVisibility(View.GONE);
        }

        tabLayout = ((TabLayout) view.findViewById(R.id.tab_layout));

        progressBar = view.findViewById(R.id.progressBar);

        countryCityLayout = view.findViewById(R.id.country_city_layout);
        countryCityText = ((TextView) view.findViewById(R.id.country_city_tv));
        ageText = ((TextView) view.findViewById(R.id.age_tv));

        occupationLayout = view.findViewById(R.id.occupation_layout);
        occupationText = ((TextView) view.findViewById(R.id.occupation_tv));
        occupationIcon = ((ImageView) view.findViewById(R.id.occupation_iv));
        relationText = ((TextView) view.findViewById(R.id.user_relation_tv));

        additionalInfoLayout = view.findViewById(R.id.additional_info_tl);
        greyDivider = view.findViewById(R.id.grey_divider);

        interestsRow = view.findViewById(R.id.interests_row);
        interestsText = ((TextView) view.findViewById(R.id.interests_tv));

        moviesRow = view.findViewById(R.id.movies_row);
        moviesText = ((TextView) view.findViewById(R.id.movies_tv));

        musicRow = view.findViewById(R.id.music_row);
        musicText = ((TextView) view.findViewById(R.id.music_tv));

        booksRow = view.findViewById(R.id.books_row);
        booksText = ((TextView) view.findViewById(R.id.books_tv));

        educationRow = view.findViewById(R.id.education_row);
        educationText = ((TextView) view.findViewById(R.id.education_tv));

        activityText = ((TextView) view.findViewById(R.id.activity_tv));

        personalLayout = view.findViewById(R.id.personal_layout);
        personalDivider = view.findViewById(R.id.personal_divider);

        politicalText = ((TextView) view.findViewById(R.id.political_tv));
        religionText = ((TextView) view.findViewById(R.id.religion_tv));
        peopleMainText = ((TextView) view.findViewById(R.id.people_main_tv));
        lifeMainText = ((TextView) view.findViewById(R.id.life_main_tv));
        smokingText = ((TextView) view.findViewById(R.id.smoking_tv));
        alcoholText = ((TextView) view.findViewById(R.id.alcohol_tv));

        changeStatusLayout = view.findViewById(R.id.change_status_layout);
        changeStatusButton = view.findViewById(R.id.change_status_bt);

        transparentView = view.findViewById(R.id.transparent_view);

        whoLookLikeMeButton = view.findViewById(R.id.who_look_like_me_bt);
        pickPhotoButton = view.findViewById(R.id.pick_a_photo_bt);
        changePhotoButton = view.findViewById(R.id.change_photo_bt);

        // Binds now, so whatever is already known shows before loading ends. onLoadFinished binds
        // again only for the user's own profile.
        bindUserDetails();
        return view;
    }

    /**
     * The user's own profile is loaded by id; other profiles are loaded from the User taken from
     * the host list.
     */
    public Loader<LoadUserDetailsResponse> onCreateLoader(int id, Bundle args)
    {
        loaderRunning = true;

        Context applicationContext = getActivity().getApplicationContext();

        UserDetailsLoader loader;

        if (createdForCurrentUser)
            loader = new UserDetailsLoader(applicationContext, vkIdToLoad);
        else
            loader = new UserDetailsLoader(applicationContext, user);

        return loader;
    }

    /**
     * The arguments are read here, after onCreateView, so vkIdToLoad is still unset during the
     * first bindUserDetails. With neither a user nor an id there is nothing to show, so the host
     * activity is closed.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null)
            vkIdToLoad = getArguments().getString(USER_VK_ID_TO_LOAD_ARG);

        if (user == null && vkIdToLoad == null)
        {
            getActivity().finish();
        }
        else
        {
            setupClickListeners();
            // initLoader reuses an existing loader 0 instead of starting a new one; its result,
            // redelivered to a recreated fragment, is taken too.
            loaderRunning = true;
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * The index is used only when the host is UserDetailsActivity.
     */
    public static UserDetailsFragment newInstanceForIndex(int index)
    {
        UserDetailsFragment fragment = new UserDetailsFragment();

        Bundle args = new Bundle();
        args.putInt(USER_INDEX, index);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Marks the fragment as the user's own profile. user stays null until the loader returns,
     * unless the host list supplies one.
     */
    public static UserDetailsFragment newInstanceForCurrentUser(String vkIdToLoad)
    {
        UserDetailsFragment fragment = new UserDetailsFragment();
        Bundle args = new Bundle();

        args.putString(USER_VK_ID_TO_LOAD_ARG, vkIdToLoad);
        args.putBoolean(CREATED_FOR_CURRENT_USER, true);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Receives BillingManager.Options posted on the default bus. No thread mode is given, so it
     * runs on the posting thread.
     */
    @Subscribe
    public void adsDisabled(BillingManager.Options options)
    {
        // the adapter exists only once photos have been loaded
        if (photosAdapter != null)
            photosAdapter.removePlaceholders();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Acts only on the own profile. On success, the new relation goes to UserSession and the
     * host's done view plays its fade animation when the host is MainActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VkApi.StatusEvent event)
    {
        Context applicationContext = getActivity().getApplicationContext();

        if (createdForCurrentUser)
        {
            if (event.hasError())
            {
                Toasts.showError(applicationContext, event.getErrorMessage());
            }
            else
            {
                UserSession.changeRelation(event.getStatusId());
                onProfileUpdated();

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).getDoneView().playFadeAnimation();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Only the user's own profile restarts loader 0 on every start, so it is fetched again
        // each time the fragment starts.
        if (createdForCurrentUser)
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Results count only after onCreateLoader or initLoader ran for this instance, so a loader's
     * later redelivery on start is ignored.
     */
    public void onLoadFinished(Loader<LoadUserDetailsResponse> loader, LoadUserDetailsResponse data)
    {
        if (loaderRunning)
        {
            progressBar.setVisibility(View.GONE);

            UserDetailsLoader detailsLoader = ((UserDetailsLoader) loader);
            ArrayList<String> photoUrls = detailsLoader.getPhotoUrls();
            List<String> bigPhotoUrls = detailsLoader.getBigPhotoUrls();

            // Photos get a pager with a tab indicator only when at least one URL exists; otherwise
            // the photos section is hidden.
            if (photoUrls != null && photoUrls.size() > 0)
            {
                // Each applied load builds a new adapter that replaces the earlier one, and passes
                // it the child fragment manager.
                photosAdapter = new PhotosPagerAdapter(getChildFragmentManager(),
                        photoUrls, bigPhotoUrls,
                        getActivity().getApplicationContext());

                photosPager.setAdapter(photosAdapter);

                tabLayout.setupWithViewPager(photosPager);
                userPhotosLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                userPhotosLayout.setVisibility(View.GONE);
            }

            // A loader error is shown as a toast, but processing goes on, so photos or a user
            // returned with it are still used.
            if (detailsLoader.getErrorMessage() != null)
                Toasts.showError(getActivity().getApplicationContext(), detailsLoader.getErrorMessage());

            if (detailsLoader.getUser() != null)
                this.user = detailsLoader.getUser();

            // With no user from either the host list or the loader, a retry dialog appears; on
            // MainActivity it appears only while the profile tab is selected. The early return
            // skips the last line, so loaderRunning stays true.
            if (null == this.user)
            {
                if (!(getActivity() instanceof MainActivity) || ((MainActivity) getActivity()).isProfileTabSelected())
                {
                    TwoButtonsDialog.show(R.string.try_again, R.string.cancel, R.string.oops, R.string.unknown_error, new TwoButtonsDialog.TwoButtonsDialogListener()
                    {
                        public void onSubmit()
                        {
                            // The retry goes through restartLoader and starts a fresh load.
                            loadUserDetails();
                        }
                    }, getActivity());
                }

                return;
            }

            // For the user's own profile, the loaded photos are stored on the user, the session
            // copy is updated and fetched again in the background, the view is rebound and
            // UserUpdatedEvent is posted.
            if (createdForCurrentUser)
            {
                this.user.setPhotoUrls(photoUrls);
                UserSession.updateFromVk(user, getActivity().getApplicationContext());
                UserSession.fetchUserInBackground(getContext());
                bindUserDetails();
                EventBus.getDefault().post(new UserUpdatedEvent(user));
            }
            else
            {
                // Other profiles take only the online state and last-seen time from the response.
                // Then the host's updateUserInfo runs and UserStatusEvent carries the user's index
                // and id.
                LoadUserDetailsResponse.Response onlineResponse = null;

                if (null != data)
                    onlineResponse = data.getResponse();

                if (onlineResponse != null)
                {
                    user.setOnline(onlineResponse.isOnline());
                    user.setLastSeen(onlineResponse.getLastSeen());

                    ((UserDetailsActivity) getActivity()).updateUserInfo();
                    EventBus.getDefault().post(new UserStatusEvent(user.isOnline(), user.getLastSeen(), userIndex, user.getVkId()));
                }
            }
        }

        loaderRunning = false;
    }

    /**
     * Lets the host retry a load that left no user. It does nothing once a user is known.
     */
    public void reloadIfUserMissing()
    {
        if (null == this.user)
            loadUserDetails();
    }

    public void onLoaderReset(Loader<LoadUserDetailsResponse> loader)
    { }

    /**
     * Posted after another user's status loads. index is the USER_INDEX position this fragment was
     * built with, and lastSeen is the value from the response.
     */
    public static class UserStatusEvent
    {
        private boolean online;
        private int lastSeen;
        private int index;
        private String vkId;

        public UserStatusEvent(boolean online, int lastSeen, int index, String vkId)
        {
            this.online = online;
            this.lastSeen = lastSeen;
            this.index = index;
            this.vkId = vkId;
        }

        public int getLastSeen()
        {
            return lastSeen;
        }

        public int getIndex()
        {
            return index;
        }

        public String getVkId()
        {
            return vkId;
        }

        public boolean isOnline()
        {
            return online;
        }
    }

    /**
     * Posted after the user's own profile reloads. The constructor keeps nothing from its
     * argument, so subscribers get only the signal.
     */
    public static class UserUpdatedEvent
    {
        public UserUpdatedEvent(User user)
        { }
    }
}
