/*
 * Shows a search bar above a list of cities and fills the list from UserSession.loadCities when a
 * search fires. The adapter is created in the constructor and attached to the RecyclerView only in
 * onCreateView, so setCityListener can store a country and a listener before the view exists. An
 * empty query clears the list instead of searching. showKeyboard and hideKeyboard let the host
 * move input focus; showKeyboard touches the search bar, so it needs the view to be created first.
 */
package com.rennonix.dating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennonix.dating.R;
import com.rennonix.dating.loaders.vk_rest_service.City;
import com.rennonix.dating.views.SearchBar;

import app.adapters.CityListAdapter;
import app.loader.UserSession;
import app.media.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class CitySearchFragment extends Fragment
{
    private CityListAdapter citiesAdapter;
    private RecyclerView citiesView;
    private SearchBar searchBar;
    private int countryId;

    /**
     * countryId starts at 1 until setCityListener supplies another value. The adapter is built
     * here so setCityListener can run before the view exists.
     */
    public CitySearchFragment()
    {
        countryId = 1;
        citiesAdapter = new CityListAdapter();
    }

    /**
     * Needs the inflated city_search_layout. Attaching the adapter built in the constructor keeps
     * any listener that setCityListener gave it earlier.
     */
    private void bindViews(View view)
    {
        searchBar = (SearchBar) view.findViewById(R.id.search_et);

        citiesView = (RecyclerView) view.findViewById(R.id.cities_rv);
        citiesView.setLayoutManager(new LinearLayoutManager(getContext()));

        citiesView.setAdapter(citiesAdapter);
    }

    public void hideKeyboard()
    {
        ViewUtils.hideKeyboard(getActivity());
    }

    private void setupSearchListener()
    {
        searchBar.setListener(new SearchBar.SearchListener()
        {
            public void onSearch()
            {
                if (TextUtils.isEmpty(searchBar.getText().toString()))
                {
                    citiesAdapter.clearCities();
                }
                else
                {
                    // Country and text are read when the search fires, so a later setCityListener
                    // call applies to the next search. Success replaces the list; failure is only
                    // logged and leaves the previous results shown.
                    UserSession.loadCities(countryId, searchBar.getText().toString(), getContext(), new UserSession.ResultCallback<List<City>>()
                    {
                        public void onFailure(String errorMessage, int errorCode)
                        {
                            Log.d("Search cities error", errorMessage);
                        }

                        public void onSuccess(List<City> data)
                        {
                            citiesAdapter.setCities(data);
                        }
                    });
                }
            }

            // Typing alone does nothing here; only onSearch queries the server or clears the list.
            public void onQueryChanged() { }
        });
    }

    /**
     * The listener reaches the adapter inside a WeakReference, so this fragment holds no strong
     * reference to it. The country id is stored for the next search.
     */
    public void setCityListener(int countryId, WeakReference<CitySelectListener> listener)
    {
        this.countryId = countryId;
        citiesAdapter.setListener(listener);
    }

    public void showKeyboard()
    {
        searchBar.requestFocus();
        // Focus goes to the search bar first, so it holds focus when toggleKeyboard runs.
        ViewUtils.toggleKeyboard(getContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the inflater does not apply the root's layout parameters;
        // the fragment host attaches the returned view.
        View view = inflater.inflate(R.layout.city_search_layout, null);
        bindViews(view);
        // Runs after bindViews because the listener uses the searchBar field that bindViews sets.
        setupSearchListener();
        return view;
    }

    public interface CitySelectListener
    {
        void onCitySelected(City city);
    }
}
