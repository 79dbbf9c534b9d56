/*
 * Builds the drawer content in code as a white ListView of fixed labels; a tap closes the
 * activity's drawer layout and passes the tapped label to the activity through
 * NavigationDrawerCallbacks.
 */
package com.fennomex.tuner;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer of tuner_activity: lists the app's screens by label and opens the chosen one through
 * the activity.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * The adapter shows these in order, so the clicked position indexes straight back into this
     * array.
     */
    private static final String[] SCREENS = {"Tuner", "Settings"};

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, SCREENS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
                // Closes the drawer before the callback; the cast below requires the hosting
                // activity to implement NavigationDrawerCallbacks, or the tap throws
                // ClassCastException.
                drawerLayout.closeDrawers();
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(SCREENS[position]);
            }
        });
        return listView;
    }
}
