/*
 * Shows the summary screen for a network of car washes: the network's name, a welcome line built
 * from the stored first name, and a list of the locations whose app and location IDs match the
 * selection saved in shared preferences. The select button opens NetworkAppLocationsActivity, and
 * onResume rebuilds the list so a choice made there appears on return. START WASHING copies the
 * selected IDs into the active preference keys, clears appContent and menuItems, and requests both
 * with source SOURCE_LOAD_NETWORK_APP. The receiver, registered in onStart and removed in onStop,
 * calls checkLoadingCompletion for each matching broadcast, and that method opens TabsActivity
 * once both values are present while startingTabs is set. networkAppContent is shared through
 * AppManager, saved into the instance state bundle as a JSON string, and parsed back in onCreate
 * when the shared copy is gone.
 */
package com.telrelix.SplashAutoWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {

    /**
     * Cleared and refilled on each refreshView call, then handed to a new adapter; it only ever
     * holds entries matching both selected IDs.
     */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button selectCarWashButton;
    Button startWashingButton;

    /**
     * Set to this in onCreate so the anonymous click listeners can build intents with the activity
     * as their Context.
     */
    Context context;
    /**
     * A new instance is created and registered in each onStart and unregistered in onStop, so load
     * broadcasts reach this screen only between those two calls.
     */
    BroadcastReceiver broadcastReceiver;
    // True from START WASHING until the tabs open.
    boolean startingTabs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_summary);

        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");

        context = this;

        // Parses the saved JSON string back into AppManager only when the shared copy is null and
        // the bundle holds one; a live copy takes precedence over the saved text. A JSONException
        // is logged and onCreate carries on.
        try {
            if (savedInstanceState != null) {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            }
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // All of the code below reads networkAppContent, so it has to be set by this point, either
        // before this activity starts or by the restore above.
        JSONObject networkApp = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
        String networkAppName = networkApp.optString("networkAppName");
        TextView topBarTitle = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
        topBarTitle.setText(networkAppName);

        String firstName = preferences.getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");

        String welcomeMessage = "";
        // The preference defaults to "", so a user with no stored first name gets the plain
        // "Welcome!" greeting.
        if (firstName.isEmpty()) {
            welcomeMessage = "Welcome!";
        }
        else {
            welcomeMessage = "Welcome, " + firstName + "!";
        }

        TextView welcome = (TextView) findViewById(R.id.text_network_app_summary_welcome);
        welcome.setText(welcomeMessage);

        listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);

        infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);

        selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
        selectCarWashButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT CAR WASH");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Opens the location picker; the selection it leaves in shared preferences
                        // is shown when onResume calls refreshView on return.
                        Intent networkAppLocationsIntent = new Intent(context, NetworkAppLocationsActivity.class);
                        startActivity(networkAppLocationsIntent);
                    }
                }
        );

        startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
        startWashingButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed START WASHING");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();

                        String currentAppId = AppManager.getInstance().getAppId();
                        String selectedAppId = preferences.getString("com.telrelix.SplashAutoWash.KEY_APP_ID_SELECTED", "");
                        String selectedLocationId = preferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID_SELECTED", "");

                        // When the selected app differs from the active one, both logged-in flags
                        // are set to false and the stored email and first name are blanked and
                        // committed first, so login state kept for the previous app is not applied
                        // to the newly chosen one.
                        if (!currentAppId.equals(selectedAppId)) {
                            preferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);
                            preferencesEditor.putBoolean("com.telrelix.SplashAutoWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                            preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_USER_EMAIL_ADDRESS", "");
                            preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");
                            preferencesEditor.commit();
                        }

                        // The selected IDs become the active KEY_APP_ID and KEY_LOCATION_ID;
                        // commit writes them synchronously, before the loads below are requested.
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_APP_ID", selectedAppId);
                        preferencesEditor.putString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", selectedLocationId);
                        preferencesEditor.commit();

                        // Both buttons stay disabled until refreshView runs again, which onResume
                        // does when the user comes back to this screen; this stops a second tap
                        // from starting another load.
                        selectCarWashButton.setEnabled(false);
                        startWashingButton.setEnabled(false);

                        // The earlier car wash's content and menu items are dropped, so the tabs
                        // open once, when both of the chosen car wash's have arrived.
                        AppManager.getInstance().appContent = null;
                        AppManager.getInstance().menuItems = null;
                        startingTabs = true;

                        // Both requests carry source SOURCE_LOAD_NETWORK_APP, the only source the
                        // receiver acts on, so loads started with any other source never open the
                        // tabs from here.
                        getAppContent("com.telrelix.SplashAutoWash.SOURCE_LOAD_NETWORK_APP");
                        getMenuItems("com.telrelix.SplashAutoWash.SOURCE_LOAD_NETWORK_APP");
                        getPushNotificationHistory();

                        // An empty stored device ID leads to createAppUserDevice; otherwise the
                        // existing ID is logged and logAccess is called.
                        if (AppManager.getInstance().getStoredDeviceId().isEmpty()) {
                            createAppUserDevice();
                        }
                        else {
                            Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getStoredDeviceId() + "]");
                            logAccess();
                        }
                    }
                }
        );

        refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");

        // Saved only when present; onCreate parses this string back when the activity is recreated
        // and the shared copy has been lost.
        if (AppManager.getInstance().networkAppContent != null) {
            savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");

        // Only the two load-result actions are registered, matching the two requests made by START
        // WASHING.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");

        // Shows the car wash chosen in NetworkAppLocationsActivity on return from it.
        refreshView();
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");

        // Pairs with the registration in onStart; broadcasts sent while the activity is stopped
        // are not delivered to this receiver.
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    /**
     * Reads the selected IDs from preferences, filters networkAppContent's locations down to the
     * match, swaps in a new adapter while keeping the scroll position, and then sets the empty or
     * selected state for the info message and both buttons.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String selectedAppId = preferences.getString("com.telrelix.SplashAutoWash.KEY_APP_ID_SELECTED", "");
        String selectedLocationId = preferences.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID_SELECTED", "");

        infoMessage.setVisibility(View.GONE);

        selectedCarWashes.clear();

        // locations must exist in networkAppContent; each entry's fields are read with optString,
        // so a missing field becomes "".
        JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");

        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);

            String currentAppId = location.optString("appId");
            String currentLocationId = location.optString("locationId");
            String locationImageUrl = location.optString("imageUrl");
            String locationName = location.optString("locationName");
            String address = location.optString("address");
            String city = location.optString("city");
            String state = location.optString("state");

            // Both IDs have to match. With nothing stored, both selected IDs are "", which matches
            // only entries whose appId and locationId are missing or empty.
            if (selectedAppId.equals(currentAppId) && selectedLocationId.equals(currentLocationId)) {
                // 10000000 is the exact distance value the adapter tests to leave the distance off
                // the row, so the selected car wash shows city and state only.
                selectedCarWashes.add(new NetworkAppLocation(currentAppId, currentLocationId, locationImageUrl, locationName, address, city, state, 10000000));
            }
        }

        // Captures the scroll position before the adapter is replaced: top is the first visible
        // row's offset below the list padding, or 0 when no row is laid out, and
        // setSelectionFromTop below puts the list back there.
        int index = listView.getFirstVisiblePosition();
        View firstVisibleRow = listView.getChildAt(0);
        int top = (firstVisibleRow == null) ? 0 : (firstVisibleRow.getTop() - listView.getPaddingTop());

        NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(
                this,
                R.layout.list_row_network_app_location,
                selectedCarWashes
        );

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);

        listView.setSelectionFromTop(index, top);

        // Empty selection: the list is hidden, the info message asks the user to pick a car wash,
        // the select button keeps its enabled look, and START WASHING is disabled with the
        // disabled drawable.
        if (selectedCarWashes.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");

            Drawable selectCarWashButtonDrawable;
            // getDrawable(int, Theme) exists from API 21 (Lollipop); older versions fall back to
            // the one-argument form. The same split repeats for every drawable below.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                selectCarWashButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                selectCarWashButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(selectCarWashButtonDrawable);

            Drawable startWashingButtonDrawable;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(startWashingButtonDrawable);
        }
        else {
            // A car wash is selected: the list is shown, the select button switches to the
            // "Change" label and drawable, and START WASHING is enabled, which also undoes the
            // disabling done by the click handler.
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);

            Drawable selectCarWashButtonDrawable;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                selectCarWashButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash);
            }
            else {
                selectCarWashButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);
            }
            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(selectCarWashButtonDrawable);

            Drawable startWashingButtonDrawable;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(startWashingButtonDrawable);
        }
    }

    /**
     * This is called after each of the two load broadcasts. Tabs open only once both appContent
     * and menuItems are present, whichever arrives last. Both may have arrived by the first
     * broadcast, so the second one finds the tabs started.
     */
    private void checkLoadingCompletion() {

        Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");

        boolean appDataLoaded = AppManager.getInstance().appContent != null;
        boolean menuItemsLoaded = AppManager.getInstance().menuItems != null;

        // Trace: if the menu items broadcast comes first, appContent is still null and nothing
        // happens; the app content broadcast then finds both loaded, clears startingTabs and
        // starts TabsActivity. Clearing the flag before startActivity keeps any later broadcast
        // from opening the tabs again.
        if (startingTabs && appDataLoaded && menuItemsLoaded) {
            startingTabs = false;
            Intent tabsIntent = new Intent(this, TabsActivity.class);
            startActivity(tabsIntent);
        }
    }

    /*****************
     *** INNER CLASS
     *****************/

    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {
        /**
         * The activity whose checkLoadingCompletion this receiver calls; it is passed in by
         * onStart.
         */
        private NetworkAppSummaryActivity activity = null;

        public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // Both actions lead to the same completion check. Each broadcast is expected to carry
            // the SOURCE extra, and any source other than SOURCE_LOAD_NETWORK_APP is ignored.
            if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                if (intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE").equals("com.telrelix.SplashAutoWash.SOURCE_LOAD_NETWORK_APP")) {
                    activity.checkLoadingCompletion();
                }
            }

            if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                if (intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE").equals("com.telrelix.SplashAutoWash.SOURCE_LOAD_NETWORK_APP")) {
                    activity.checkLoadingCompletion();
                }
            }
        }
    }

    /**
     * Builds one row per NetworkAppLocation: the image loaded through Picasso, the name, the
     * address, and a city and state line that carries a distance unless the entry holds the
     * no-distance value.
     */
    public static class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;

        public NetworkAppLocationArrayAdapter(Context context, int resource, List<NetworkAppLocation> values) {
            super(context, resource, values);

            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call rather than reusing convertView; passing
            // parent with attachToRoot false applies the parent's layout parameters without adding
            // the row to it.
            View rowView = inflater.inflate(resourceId, parent, false);
            NetworkAppLocation currentValue = values.get(position);

            String locationImageUrl = currentValue.getLocationImageUrl();
            String locationName = currentValue.getLocationName();
            String address = currentValue.getAddress();
            String city = currentValue.getCity();
            String state = currentValue.getState();
            double distanceMeters = currentValue.getDistanceMeters();

            ImageView netWorkAppLocationImage = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);
            // Picasso loads the image asynchronously and shows the loading placeholder until it
            // arrives.
            Picasso
                    .with(context)
                    .load(locationImageUrl)
                    .placeholder(R.drawable.networkapp_location_loading)
                    .into(netWorkAppLocationImage);

            TextView netWorkAppLocationName = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
            netWorkAppLocationName.setText(locationName);

            TextView netWorkAppLocationAddress = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
            netWorkAppLocationAddress.setText(address);

            String cityStateString;
            // The unit is read from appContent when it is loaded. Otherwise "" is used, which gives
            // miles.
            String distanceUnit = AppManager.getInstance().appContent == null ? "" : AppManager.getInstance().appContent.optJSONObject("app").optString("distanceUnit");

            // Meters are converted with the standard mile factor: 2500 meters gives 1.5534,
            // formatted as "1.6 Miles", and the kilometre line below gives "2.5 Kilometers".
            // Locale.US keeps the dot as the decimal separator whatever the device locale is.
            double distanceMiles = distanceMeters * 0.000621371;
            String distanceMilesString = String.format(Locale.US, "%.1f", distanceMiles) + " " + "Miles";

            double distanceKilometers = distanceMeters * 0.001;
            String distanceKilometersString = String.format(Locale.US, "%.1f", distanceKilometers) + " " + "Kilometers";

            String distanceString = "";
            // Only the exact string "km" selects kilometres; any other value, including "", gives
            // miles.
            if (distanceUnit.equals("km")) {
                distanceString = distanceKilometersString;
            }
            else {
                distanceString = distanceMilesString;
            }

            // Exact equality with the value refreshView passes, so selected car washes always show
            // "City, State" with no distance.
            if (distanceMeters == 10000000) {
                cityStateString = city + ", " + state;
            }
            else {
                cityStateString = city + ", " + state + " " + "\u2022" + " " + distanceString;
            }

            TextView netWorkAppLocationCityState = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
            netWorkAppLocationCityState.setText(cityStateString);

            return rowView;
        }
    }

    /**
     * Holds one location's fields as read from networkAppContent; each field is set once in the
     * constructor and only read through getters afterwards.
     */
    public static class NetworkAppLocation {
        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * Distance in meters; the adapter converts it for display and treats exactly 10000000 as a
         * value with no distance to show.
         */
        private double distanceMeters;

        public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address, String city, String state, double distanceMeters) {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

        public String getAppId() {
            return appId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationImageUrl() {
            return locationImageUrl;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }
    }
}
