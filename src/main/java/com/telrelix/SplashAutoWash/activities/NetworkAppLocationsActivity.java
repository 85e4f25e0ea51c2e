/*
 * Builds a tappable list of the network app's car washes from AppManager.networkAppContent and
 * titles the toolbar with the network app's name. A tap saves the chosen app id and location id to
 * shared preferences and closes the screen. Rows are NetworkAppLocation objects drawn by the array
 * adapter defined in NetworkAppSummaryActivity, so that activity's row layout rules apply here
 * too.
 */
package com.telrelix.SplashAutoWash.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the car washes of the network app. A tap stores that car wash's app and location as the selection that
 * NetworkAppSummaryActivity shows, and returns to it.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    /**
     * Backs the adapter and is looked up by the clicked position, so its order must match the rows
     * on screen; it is filled once in onCreate from the JSON locations array.
     */
    ArrayList<NetworkAppSummaryActivity.NetworkAppLocation> carWashes = new ArrayList<NetworkAppSummaryActivity.NetworkAppLocation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        Log.i("INFO", "Inside NetworkAppLocationsActivity onCreate...");

        JSONObject networkAppContent = AppManager.getInstance().networkAppContent;
        TextView topBarTitle = (TextView) findViewById(R.id.top_toolbar_network_app_locations_title);
        // optString returns an empty string when the name field is missing, so the title is then
        // blank rather than an error.
        topBarTitle.setText(networkAppContent.optJSONObject("networkapp").optString("networkAppName"));

        JSONArray locations = networkAppContent.optJSONArray("locations");
        // Rows keep the order of the JSON locations array, which is the order they appear in the
        // list.
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            // No distance is measured here, so every row gets the 10000000 marker and shows city and state only.
            carWashes.add(new NetworkAppSummaryActivity.NetworkAppLocation(location.optString("appId"), location.optString("locationId"),
                    location.optString("imageUrl"), location.optString("locationName"), location.optString("address"),
                    location.optString("city"), location.optString("state"), 10000000));
        }

        ListView listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setAdapter(new NetworkAppSummaryActivity.NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, carWashes));
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        NetworkAppSummaryActivity.NetworkAppLocation carWash = carWashes.get(position);
                        Log.i("INFO", "Selected Car Wash... App ID [" + carWash.getAppId() + "], Location ID [" + carWash.getLocationId() + "]");

                        // commit() writes synchronously, so both ids are stored before finish()
                        // returns the user to the previous screen, which can read them at once.
                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_APP_ID_SELECTED", carWash.getAppId());
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID_SELECTED", carWash.getLocationId());
                        preferencesEditor.commit();

                        finish();
                    }
                }
        );
    }
}
