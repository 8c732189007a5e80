/*
 * Holds one person's profile, which can be merged from a VK-sourced User and given backend fields
 * from a Parse object. A numeric attribute counts as present only when above zero (relation: any
 * nonzero value), and a string only when non-empty. These has-checks gate the display helpers, the
 * comparison score and the merge in updateFromVKUser. The class is Serializable except for
 * photoUrls, which is transient.
 */
package com.rennonix.dating.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.rennonix.dating.R;
import com.parse.ParseObject;

import app.loader.VkApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class User implements Serializable {

	/**
	 * Relation codes accepted by isRelationReadyForSearch; any other relation value makes it
	 * return false.
	 */
	public static final int NOT_MARRIED_STATUS = 1;
	public static final int IN_ACTIVE_SEARCH_STATUS = 6;

    /**
     * Boxed so that null can mean unknown; the getter returns the boxed value, and unboxing a null
     * into a boolean would throw.
     */
    private Boolean blacklistedByCurrentUser;
	private Date birthdayDate;
	private boolean canSendFriendRequest;
	/**
	 * Defaults to true, so a User built without calling the setter allows private messages.
	 */
	private boolean canWritePrivateMessage = true;
	private String activity;
	private int age;
	private int alcohol;
	private String birthDate;
	private String city;
	private int cityId;
	/**
	 * Running score added to by calculateCommonWithAnotherUser and never reset there; it has no
	 * setter, so copy assigns it directly.
	 */
	private int commonWithAnotherUser;
	private String country;
	private int countryId;
	private boolean disableAds;
	private String education;
	private String favoriteBooks;
	private String favoriteMovies;
	private String favoriteMusic;
	private String firstName;
	private int gender;
	private String interests;
	private boolean isFriend;
	private String lastName;
	private int lastSeen;
	private int lifeMain;
	private String mainPhotoOrigUrl;
	private String mainPhotoUrl;
	private boolean online;
	private String occupationName;
	private String occupationType;
	private int peopleMain;
	private int political;
	private int relation;
	private String religion;
	private boolean unlockedIncomeRequests;
	private int smoking;
	private int universityChair;
	private int universityFaculty;
	private int universityId;
	private String vkId;
	private int schoolId;
	private String parseId;
	private boolean ratedApp;
	/**
	 * Marked transient, so Java serialization skips it; a deserialized User has null photoUrls,
	 * and hasPhotoUrls reports false.
	 */
	private transient ArrayList<String> photoUrls;
    /**
     * Null means not set explicitly, and isAppUser then falls back to checking firstName.
     */
    private Boolean appUser;
    private boolean hidden;

    /**
     * Adds one to the running score for each of six personal attributes this user has set and
     * shares with anotherUser. For example, if both users have political 3, smoking differs (2
     * against 1) and alcohol is 0 here, the score rises by one. Calling it twice counts the
     * matches twice. A null argument leaves the score unchanged.
     */
    public User calculateCommonWithAnotherUser(User anotherUser) {
		if (anotherUser == null) {
			return this;
		}

		// Presence is checked only on this side; because this value is above zero, an unset zero
		// on the other side can never match.
		if (hasPolitical() && this.political ==
				anotherUser.getPolitical()) {
			this.commonWithAnotherUser++;
		}

		// Religion is a string, so both sides are checked for non-empty before equals is called.
		if (hasReligion() && anotherUser.hasReligion() &&
				this.religion.equals(anotherUser.getReligion())) {
			this.commonWithAnotherUser++;
		}

		if (hasPeopleMain() && this.peopleMain ==
				anotherUser.getPeopleMain()) {
			this.commonWithAnotherUser++;
		}

		if (hasLifeMain() && this.lifeMain ==
				anotherUser.getLifeMain()) {
			this.commonWithAnotherUser++;
		}

		if (hasSmoking() && this.smoking ==
				anotherUser.getSmoking()) {
			this.commonWithAnotherUser++;
		}

		if (hasAlcohol() && this.alcohol ==
				anotherUser.getAlcohol()) {
			this.commonWithAnotherUser++;
		}

		// Returns this so the call can be chained.
		return this;
	}

	public boolean canSendFriendRequest() {
		return canSendFriendRequest;
	}

	public boolean canWritePrivateMessage() {
		return canWritePrivateMessage;
	}

    /**
     * Copies each field through its setter. photoUrls and birthdayDate are assigned as the same
     * objects, so changing that list or date through one User is visible through the other.
     */
    public User copy() {
        User clonedUser = new User();
        clonedUser.setActivity(this.activity);
        clonedUser.setAge(this.age);
        clonedUser.setAlcohol(this.alcohol);
        clonedUser.setBirthDate(this.birthDate);
        clonedUser.setCanSendFriendRequest(this.canSendFriendRequest);
        clonedUser.setCanWritePrivateMessage(this.canWritePrivateMessage);
        clonedUser.setCity(this.city);
        clonedUser.setCityId(this.cityId);
        clonedUser.commonWithAnotherUser = this.commonWithAnotherUser;
        clonedUser.setCountry(this.country);
        clonedUser.setCountryId(this.countryId);
        clonedUser.setEducation(this.education);
        clonedUser.setFavoriteBooks(this.favoriteBooks);
        clonedUser.setFavoriteMovies(this.favoriteMovies);
        clonedUser.setFavoriteMusic(this.favoriteMusic);
        clonedUser.setFirstName(this.firstName);
        clonedUser.setGender(this.gender);
        clonedUser.setInterests(this.interests);
        clonedUser.setIsFriend(this.isFriend);
        clonedUser.setLastName(this.lastName);
        clonedUser.setLastSeen(this.lastSeen);
        clonedUser.setLifeMain(this.lifeMain);
        clonedUser.setOccupationName(this.occupationName);
        clonedUser.setOccupationType(this.occupationType);
        clonedUser.setOnline(this.online);
        clonedUser.setParseId(this.parseId);
        clonedUser.setPeopleMain(this.peopleMain);
        clonedUser.setMainPhotoUrl(this.mainPhotoUrl);
        clonedUser.setMainPhotoOrigUrl(this.mainPhotoOrigUrl);
        clonedUser.setPolitical(this.political);
        clonedUser.setRatedApp(this.ratedApp);
        clonedUser.setRelation(this.relation);
        clonedUser.setReligion(this.religion);
        clonedUser.setSchoolId(this.schoolId);
        clonedUser.setSmoking(this.smoking);
        clonedUser.setUniversityId(this.universityId);
        clonedUser.setUniversityFaculty(this.universityFaculty);
        clonedUser.setUniversityChair(this.universityChair);
        clonedUser.setVkId(this.vkId);
        clonedUser.setPhotoUrls(this.photoUrls);
        clonedUser.setDisableAds(this.disableAds);
        clonedUser.setUnlockedIncomeRequests(this.unlockedIncomeRequests);
        clonedUser.setBirthdayDate(this.birthdayDate);
        clonedUser.setHidden(this.hidden);
        clonedUser.setBlacklistedByCurrentUser(this.blacklistedByCurrentUser);

        return clonedUser;
    }

    public boolean didRateApp() {
		return ratedApp;
	}

    public String getActivity() {
		return activity;
	}

	public int getAge() {
		return age;
	}

	/**
	 * Returns the age followed by one of two word resources, or null when the age is not above
	 * zero.
	 */
	public String getAgeFormatted(Context context) {
		if (!hasAge()) {
			return null;
		}
		String ageWord;
		String fullAge = String.valueOf(age);
		// The second word is used when the last digit is 1 to 4, unless the age is 11 to 14. For
		// example, 21 and 3 take age_key_2, while 12, 10 and 25 take age_key_1.
		if (age % 10 > 0 && age % 10 < 5 && (age <= 10 || age >= 15)) {
			ageWord = context.getString(R.string.age_key_2);
			fullAge += (" ") + ageWord;
		} else {
			ageWord = context.getString(R.string.age_key_1);
			fullAge += (" ") + ageWord;
		}
		return fullAge;
	}

	public int getAlcohol() {
		return alcohol;
	}

	public String getBirthDate() {
		return birthDate;
	}

    public Date getBirthdayDate() {
        return birthdayDate;
    }

	public String getCity() {
		return city;
	}

	public int getCityId() {
		return cityId;
	}

	public int getCommonWithAnotherUser() {
		return commonWithAnotherUser;
	}

	public String getCountry() {
		return country;
	}

	public int getCountryId() {
		return countryId;
	}

	public String getEducation() {
		return education;
	}

	public String getFavoriteBooks() {
		return favoriteBooks;
	}

	public String getFavoriteMovies() {
		return favoriteMovies;
	}

	public String getFavoriteMusic() {
		return favoriteMusic;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * String concatenation turns a null part into the text null.
	 */
	public String getFullName() {
		return firstName + ' ' + lastName;
	}

	public int getGender() {
		return gender;
	}

	/**
	 * Maps 0 to 0, 1 (the value isFemale checks) to 2 (the value isMale checks), and any other
	 * value to 1.
	 */
	public int getGenderInterest() {
		int interest = 0;
		if (gender == 0) {
			interest = 0;

		} else if (gender == 1) {
			interest = 2;

		} else {
			interest = 1;
		}

		return interest;
	}

	public String getInterests() {
		return interests;
	}

	public String getLastName() {
		return lastName;
	}

	public int getLastSeen() {
		return lastSeen;
	}

	public int getLifeMain() {
		return lifeMain;
	}

	public String getMainPhotoOrigUrl() {
		return mainPhotoOrigUrl;
	}

	public String getMainPhotoUrl() {
		return mainPhotoUrl;
	}

	public String getOccupationName() {
		return occupationName;
	}

	public String getOccupationType() {
		return occupationType;
	}

	public String getParseId() {
		return parseId;
	}

	public int getPeopleMain() {
		return peopleMain;
	}

	public String getPhotoUrl() {
		return mainPhotoUrl;
	}

	public ArrayList<String> getPhotoUrls() {
		return photoUrls;
	}

	public int getPolitical() {
		return political;
	}

	public int getRelation() {
		return relation;
	}

	public String getReligion() {
		return religion;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public int getSmoking() {
		return smoking;
	}

	public int getUniversityChair() {
		return universityChair;
	}

	public int getUniversityFaculty() {
		return universityFaculty;
	}

	public int getUniversityId() {
		return universityId;
	}

	public String getVkId() {
		return vkId;
	}

	public String getVkPageUrl() {
		return VkApi.getProfileUrl(vkId);
	}

	public boolean hasActivity() {
		return !TextUtils.isEmpty(activity);
	}

	/**
	 * True if at least one of the six free-text profile sections has content; hasEducation adds
	 * its own occupation check.
	 */
	public boolean hasAdditionalInfo() {
		return hasInterests() || hasFavoriteMovies()
				|| hasFavoriteMusic() || hasFavoriteBooks()
				|| hasEducation() || hasActivity();
	}

	public boolean hasAge() {
		return age > 0;
	}

	public boolean hasAlcohol() {
		return alcohol > 0;
	}

	/**
	 * birthDate (a string) and birthdayDate (a Date) are separate fields, each with its own
	 * presence check.
	 */
	public boolean hasBirthday() {
		return birthDate != null;
	}

    public boolean hasBirthdayDate() {
        return birthdayDate != null;
    }

	public boolean hasCity() {
		return cityId > 0;
	}

	public boolean hasCountry() {
		return countryId > 0;
	}

	/**
	 * Education counts only when it differs from occupationName, so the same text is not treated
	 * as a second section.
	 */
	public boolean hasEducation() {
		return !TextUtils.isEmpty(education)
				&& (occupationName == null || !education.equals(occupationName));
    }

    public boolean hasFavoriteBooks() {
		return !TextUtils.isEmpty(favoriteBooks);
	}

	public boolean hasFavoriteMovies() {
		return !TextUtils.isEmpty(favoriteMovies);
	}

	public boolean hasFavoriteMusic() {
		return !TextUtils.isEmpty(favoriteMusic);
	}

	public boolean hasFirstName() {
		return !TextUtils.isEmpty(firstName);
	}

	public boolean hasInterests() {
		return !TextUtils.isEmpty(interests);
	}

	public boolean hasLastName() {
		return !TextUtils.isEmpty(lastName);
	}

	public boolean hasLifeMain() {
		return lifeMain > 0;
	}

	public boolean hasMainPhotoOrigUrl() {
		return !TextUtils.isEmpty(mainPhotoOrigUrl);
	}

	/**
	 * Both type and name must be non-empty, which also lets isEducationOccupation and
	 * isWorkOccupation call equals on occupationType without a null check.
	 */
	public boolean hasOccupation() {
		return !TextUtils.isEmpty(occupationType) && !TextUtils.isEmpty(occupationName);
	}

	public boolean hasParseId() {
		return !TextUtils.isEmpty(parseId);
	}

	public boolean hasPeopleMain() {
		return peopleMain > 0;
	}

	/**
	 * Checks the same six attributes that calculateCommonWithAnotherUser compares.
	 */
	public boolean hasPersonalInfo() {
		return hasPolitical() || hasReligion() || hasPeopleMain() || hasLifeMain()
				|| hasSmoking() || hasAlcohol();
	}

	public boolean hasPhoto() {
		return !TextUtils.isEmpty(mainPhotoUrl);
	}

	public boolean hasPhotoUrls() {
		return photoUrls != null && photoUrls.size() > 0;
	}

	public boolean hasPolitical() {
		return political > 0;
	}

	/**
	 * Unlike the other numeric checks, any nonzero value, including a negative one, counts as set.
	 */
	public boolean hasRelation() {
		return relation != 0;
	}

	public boolean hasReligion() {
		return !TextUtils.isEmpty(religion);
	}

	public boolean hasSchool() {
		return schoolId > 0;
	}

	public boolean hasSmoking() {
		return smoking > 0;
	}

	public boolean hasUniversity() {
		return universityId > 0;
	}

	public boolean hasUniversityChair() {
		return universityChair > 0;
	}

	public boolean hasUniversityFaculty() {
		return universityFaculty > 0;
	}

	public boolean hasVkId() {
		return !TextUtils.isEmpty(vkId);
	}

	/**
	 * An explicit flag from setAppUser wins; without one, any non-null firstName, even an empty
	 * one, counts.
	 */
	public boolean isAppUser() {
        if (appUser != null) {
            return appUser;
        } else {
            return firstName != null;
        }
	}

    public Boolean isBlacklistedByCurrentUser() {
        return blacklistedByCurrentUser;
    }

	public boolean isDisableAds() {
		return disableAds;
	}

	/**
	 * hasOccupation runs first, so occupationType is non-empty before equals is called.
	 */
	public boolean isEducationOccupation() {
		return hasOccupation() && (
				occupationType.equals("school") || occupationType.equals("university"));
    }

    public boolean isFemale() {
		return gender == 1;
	}

	public boolean isFriend() {
		return isFriend;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMale() {
		return gender == 2;
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * Ready only for the two status constants declared at the top of the class.
	 */
	public boolean isRelationReadyForSearch() {
		return this.relation == NOT_MARRIED_STATUS ||
				this.relation == IN_ACTIVE_SEARCH_STATUS;
    }

	public boolean isUnlockedIncomeRequests() {
		return unlockedIncomeRequests;
	}

	public boolean isWorkOccupation() {
		return hasOccupation() && occupationType.equals("work");
    }

    public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setAlcohol(int alcohol) {
		this.alcohol = alcohol;
	}

    public void setAppUser(boolean appUser) {
        this.appUser = appUser;
    }

    /**
     * Fills the object id and four boolean flags from the given Parse object; the VK-derived
     * profile fields are not touched.
     */
    public void setBackendSpecificProperties(ParseObject serverSideUserDetails) {
		setParseId(serverSideUserDetails.getObjectId());
		setRatedApp(serverSideUserDetails.getBoolean("ratedApp"));
        setDisableAds(serverSideUserDetails.getBoolean("disableAds"));
        setUnlockedIncomeRequests(serverSideUserDetails.getBoolean("unlockedIncomeRequests"));
        setHidden(serverSideUserDetails.getBoolean("hidden"));
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

    public void setBirthdayDate(Date birthdayDate) {
        this.birthdayDate = birthdayDate;
    }

    public void setBlacklistedByCurrentUser(Boolean blacklistedByCurrentUser) {
        this.blacklistedByCurrentUser = blacklistedByCurrentUser;
    }

	public void setCanSendFriendRequest(boolean canSendFriendRequest) {
		this.canSendFriendRequest = canSendFriendRequest;
	}

	public void setCanWritePrivateMessage(boolean canWritePrivateMessage) {
		this.canWritePrivateMessage = canWritePrivateMessage;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public void setDisableAds(boolean disableAds) {
		this.disableAds = disableAds;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public void setFavoriteBooks(String favoriteBooks) {
		this.favoriteBooks = favoriteBooks;
	}

	public void setFavoriteMovies(String favoriteMovies) {
		this.favoriteMovies = favoriteMovies;
	}

	public void setFavoriteMusic(String favoriteMusic) {
		this.favoriteMusic = favoriteMusic;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setInterests(String interests) {
		this.interests = interests;
	}

	public void setIsFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLastSeen(int lastSeen) {
		this.lastSeen = lastSeen;
	}

	public void setLifeMain(int lifeMain) {
		this.lifeMain = lifeMain;
	}

	public void setMainPhotoOrigUrl(String mainPhotoOrigUrl) {
		this.mainPhotoOrigUrl = mainPhotoOrigUrl;
	}

	public void setMainPhotoUrl(String mainPhotoUrl) {
		this.mainPhotoUrl = mainPhotoUrl;
	}

	public void setOccupationName(String occupationName) {
		this.occupationName = occupationName;
	}

	public void setOccupationType(String occupationType) {
		this.occupationType = occupationType;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setParseId(String parseId) {
		this.parseId = parseId;
	}

	public void setPeopleMain(int peopleMain) {
		this.peopleMain = peopleMain;
	}

	public void setPhotoUrls(ArrayList<String> photoUrls) {
		this.photoUrls = photoUrls;
	}

	public void setPolitical(int political) {
		this.political = political;
	}

	public void setRatedApp(boolean ratedApp) {
		this.ratedApp = ratedApp;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setSmoking(int smoking) {
		this.smoking = smoking;
	}

	public void setUniversityChair(int universityChair) {
		this.universityChair = universityChair;
	}

	public void setUniversityFaculty(int universityFaculty) {
		this.universityFaculty = universityFaculty;
	}

	public void setUniversityId(int universityId) {
		this.universityId = universityId;
	}

	public void setUnlockedIncomeRequests(boolean unlockedIncomeRequests) {
		this.unlockedIncomeRequests = unlockedIncomeRequests;
	}

	public void setVkId(String vkId) {
		this.vkId = vkId;
	}

	/**
	 * Merges a fresher VK-sourced User into this one. Most fields are copied only when the
	 * incoming has-check passes, so an empty or zero incoming value keeps the current one. Gender,
	 * birthDate, friendship flags and the Parse-backed fields are not changed here.
	 */
	public void updateFromVKUser(User vkUser) {
		if (vkUser == null) {
			return;
        }

		if (vkUser.hasPhoto()) {
			this.mainPhotoUrl = vkUser.mainPhotoUrl;
        }

		if (vkUser.hasMainPhotoOrigUrl()) {
			this.mainPhotoOrigUrl = vkUser.mainPhotoOrigUrl;
        }

		if (vkUser.hasActivity()) {
			this.activity = vkUser.activity;
        }

		if (vkUser.hasAge()) {
			this.age = vkUser.age;
        }

		if (vkUser.hasAlcohol()) {
			this.alcohol = vkUser.alcohol;
        }

		if (vkUser.hasCity()) {
			this.cityId = vkUser.cityId;
			this.city = vkUser.city;
        }

		if (vkUser.hasCountry()) {
			this.countryId = vkUser.countryId;
			this.country = vkUser.country;
        }

		if (vkUser.hasEducation()) {
			this.education = vkUser.education;
        }

		if (vkUser.hasActivity()) {
			this.activity = vkUser.activity;
        }

		if (vkUser.hasFavoriteBooks()) {
			this.favoriteBooks = vkUser.favoriteBooks;
        }

		if (vkUser.hasFavoriteMovies()) {
			this.favoriteMovies = vkUser.favoriteMovies;
        }

		if (vkUser.hasFavoriteMusic()) {
			this.favoriteMusic = vkUser.favoriteMusic;
        }

		if (vkUser.hasInterests()) {
			this.interests = vkUser.getInterests();
        }

		if (vkUser.hasLifeMain()) {
			this.lifeMain = vkUser.lifeMain;
        }

		if (vkUser.hasOccupation()) {
			this.occupationType = vkUser.occupationType;
			this.occupationName = vkUser.occupationName;
        }

		// Copied without a presence check, since false is a meaningful online state.
		this.online = vkUser.online;

		if (vkUser.hasPeopleMain()) {
			this.peopleMain = vkUser.peopleMain;
        }

		if (vkUser.hasPolitical()) {
			this.political = vkUser.political;
        }

		if (vkUser.hasRelation()) {
			this.relation = vkUser.relation;
        }

		if (vkUser.hasReligion()) {
			this.religion = vkUser.religion;
        }

		if (vkUser.hasSchool()) {
			this.schoolId = vkUser.schoolId;
        }

		if (vkUser.hasSmoking()) {
			this.smoking = vkUser.smoking;
        }

		if (vkUser.hasUniversity()) {
			this.universityId = vkUser.universityId;
        }

		if (vkUser.hasUniversityChair()) {
			this.universityChair = vkUser.universityChair;
        }

		if (vkUser.hasUniversityFaculty()) {
			this.universityFaculty = vkUser.universityFaculty;
        }

		// Names and lastSeen are overwritten without checks, so a null name on vkUser replaces the
		// stored one; this can also change isAppUser when no explicit flag is set.
		this.firstName = vkUser.firstName;
		this.lastName = vkUser.lastName;
		this.lastSeen = vkUser.lastSeen;

		// Copies the reference, so both Users share the same list afterwards.
		if (vkUser.hasPhotoUrls()) {
			this.photoUrls = vkUser.photoUrls;
        }

		if (vkUser.hasBirthdayDate()) {
			this.birthdayDate = vkUser.birthdayDate;
        }

		// Always overwritten, including with null, which marks the blacklist state as unknown.
		this.blacklistedByCurrentUser = vkUser.blacklistedByCurrentUser;
	}

}
