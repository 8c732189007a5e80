/*
 * Holds the filters for a user search: location, age range, school and university flags, photo and
 * online requirements, a free-text query and a search type. load returns the copy stored through
 * Prefs. If there is none, load builds defaults from the current user's country, city and age.
 * save writes the object back through Prefs. The has getters treat zero or empty values as unset.
 */
package com.rennonix.dating.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.rennonix.dating.adapters.User;

import app.media.Prefs;

import app.loader.UserSession;

public class SearchParams {
    /**
     * This is the lower bound for every age range: ageFrom starts here and getAgeFromToSearch
     * never reports less.
     */
    public static final int MIN_AGE_TO_SEARCH = 18;
    private String searchQuery;
    private String searchType;

    private boolean inActiveSearch;
    private boolean considerMyAge;
    private boolean fromMySchool;
    private boolean fromMyUniversity;
    private boolean fromMyUniversityFaculty;
    private boolean fromMyUniversityChair;
    /**
     * Both constructors start with online true; withPhoto stays true only in the defaults
     * constructor, since the public one sets it from its argument.
     */
    private boolean online = true;
    private boolean withPhoto = true;

    private int countryId;
    private int cityId;
    private int ageFrom = MIN_AGE_TO_SEARCH;
    /**
     * An ageTo of 0 means no upper age limit, as hasAgeTo reads it.
     */
    private int ageTo;


    //constructor with all params
    public SearchParams(String searchQuery, boolean inActiveSearch,
                        boolean considerMyAge, boolean fromMySchool,
                        boolean fromMyUniversity, boolean fromMyUniversityFaculty,
                        boolean fromMyUniversityChair, int countryId, int cityId,
                        boolean withPhoto, int ageFrom, int ageTo) {

        // searchType is not a parameter, so it stays null and getSearchType reports "new" until
        // setSearchType is called.
        this.searchQuery = searchQuery;
        this.inActiveSearch = inActiveSearch;
        this.considerMyAge = considerMyAge;
        this.fromMySchool = fromMySchool;
        this.fromMyUniversity = fromMyUniversity;
        this.fromMyUniversityFaculty = fromMyUniversityFaculty;
        this.fromMyUniversityChair = fromMyUniversityChair;
        this.countryId = countryId;
        this.cityId = cityId;
        this.withPhoto = withPhoto;
        this.ageFrom = ageFrom;
        this.ageTo = ageTo;
    }

    //default constructor for search users
    private SearchParams(Context context) {
        // Country and city stay 0, meaning unset, when the current user lacks them.
        User currentUser = UserSession.getCurrentUser(context);
        if (currentUser.hasCountry()) {
            countryId = currentUser.getCountryId();
        }
        if (currentUser.hasCity()) {
            cityId = currentUser.getCityId();
        }
        if (currentUser.hasAge()) {
            // Worked ranges: age 20 gives 18 to 28, age 25 gives 18 to 34, age 30 gives 20 to 40.
            // An age of 18 or below matches no branch and leaves ageTo 0, which means no upper
            // limit.
            int age = currentUser.getAge();
            if (age > 18 && age <= 22) {
                ageTo = age + 8;
            } else if (age > 22 && age <= 27) {
                ageTo = age + 9;
            } else if (age > 27) {
                ageFrom = age - 10;
                ageTo = age + 10;
            }
            // At age 28 the lower bound comes out exactly 18; the clamp keeps ageFrom at
            // MIN_AGE_TO_SEARCH or above.
            ageFrom = ageFrom > MIN_AGE_TO_SEARCH ? ageFrom : MIN_AGE_TO_SEARCH;
        }
    }

    public static SearchParams load(Context context) {
        SearchParams searchParams = Prefs.getSearchParams(context);
        // A stored copy is used as is; defaults are computed only when Prefs returns null, so a
        // later change in the user's age does not alter a saved range.
        return searchParams == null ? new SearchParams(context) : searchParams;
    }

    public boolean considerMyAge() {
        return considerMyAge;
    }

    public boolean fromMySchool() {
        return fromMySchool;
    }

    public boolean fromMyUniversity() {
        return fromMyUniversity;
    }

    public boolean fromMyUniversityChair() {
        return fromMyUniversityChair;
    }

    public boolean fromMyUniversityFaculty() {
        return fromMyUniversityFaculty;
    }

    public int getAgeFromToSearch() {
        // The clamp also applies on read, so an ageFrom of 16 given to the public constructor is
        // reported as 18.
        return ageFrom > MIN_AGE_TO_SEARCH ? ageFrom : MIN_AGE_TO_SEARCH;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public int getCityId() {
        return cityId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String getSearchType() {
        // A null type counts as "new", so isAppUsersSearch is true for a fresh object;
        // isSearchTypeDefined is the way to tell the null case apart.
        return searchType == null ? "new" : searchType;
    }

    public boolean hasAgeTo() {
        return ageTo > 0;
    }

    public boolean hasCity() {
        return cityId > 0;
    }

    public boolean hasCountry() {
        return countryId > 0;
    }

    public boolean hasSearchQuery() {
        return !TextUtils.isEmpty(searchQuery);
    }

    public boolean inActiveSearch() {
        return inActiveSearch;
    }

    public boolean isAppUsersSearch() {
        // This is true for "new" and "popular", which includes the null default.
        return getSearchType().equals("new") || getSearchType().equals("popular");
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isSearchTypeDefined() {
        return searchType != null;
    }

    public void save(Context context) {
        Prefs.saveSearchParams(context, this);
    }

    public void setInActiveSearch(boolean inActiveSearch) {
        this.inActiveSearch = inActiveSearch;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public boolean withPhoto() {
        return withPhoto;
    }
}
