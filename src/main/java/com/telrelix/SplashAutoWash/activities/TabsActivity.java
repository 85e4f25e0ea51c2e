/*
 * Builds a bottom tab bar from the menu items in AppManager and swaps fragments into a single
 * container, turning each fragment id into a class by reflection. onCreate parses the menu JSON
 * into the menuItems list and one tab view per item, then shows the home screen on a fresh start.
 * Tab taps and other screens (through displayFragment) replace the shown fragment and move the
 * highlight. The back key and the three payment callbacks are all passed to whichever fragment
 * currently fills the container. highlightSelectedTab relies on every bar child being a tab built
 * by createTab, tagged with its MenuItem and ending in its title text.
 */
package com.telrelix.SplashAutoWash.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.squareup.picasso.Picasso;
import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesPaymentRealexFragment;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.RealexConsumerResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts every screen of the app as a fragment above a bottom bar built from AppManager.menuItems.
 * A fragment id is the fragment's class name less "Fragment"; "HomeDashboard" is the first menu
 * item's screen.
 */
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {

    /**
     * Every child is cast by highlightSelectedTab to a LinearLayout carrying a MenuItem tag, so
     * any view added here must have that shape.
     */
    LinearLayout bottomButtonBar;
    /**
     * Index 0 is the item that the "HomeDashboard" id resolves to, so an empty list leaves that id
     * with no screen.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_tabs);
        Log.i("INFO", "Inside TabsActivity onCreate...");

        // One tab per menu item the web service returned, in the order it returned them
        bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_button_bar);
        JSONArray menuItemsArray = AppManager.getInstance().menuItems;
        if (menuItemsArray != null) {
            for (int counter = 0; counter < menuItemsArray.length(); counter++) {
                JSONObject menuItemObject = menuItemsArray.optJSONObject(counter);
                // A non-object entry is skipped, so the tab count can be lower than the JSON array
                // length.
                if (menuItemObject == null) {
                    continue;
                }
                MenuItem menuItem = new MenuItem(menuItemObject.optString("menuItemId"), menuItemObject.optString("fragmentId"), menuItemObject.optString("title"));
                menuItems.add(menuItem);
                bottomButtonBar.addView(createTab(menuItem, menuItemObject.optString("iconImageUrl")));
            }
        }
        Log.i("INFO", "Bottom Button Bar Built with [" + menuItems.size() + "] Menu Items");

        // A recreated activity gets its shown fragment back from the FragmentManager
        if (savedInstanceState == null) {
            displayFragment("HomeDashboard", "", false, null);
        }
    }

    private LinearLayout createTab(final MenuItem menuItem, String iconImageUrl) {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        // Zero width with weight 1 splits the bar evenly: with four tabs, each takes a quarter of
        // the width whatever the length of its title.
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tab.setTag(menuItem);

        if (!iconImageUrl.isEmpty()) {
            // 24dp converted to pixels: on a density-2.0 screen, 24 × 2.0 = 48 px square; the cast
            // truncates, so 24 × 1.33 = 31.92 becomes 31.
            int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
            ImageView iconImage = new ImageView(this);
            iconImage.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            tab.addView(iconImage);
            // Picasso loads the icon asynchronously into a view that is already added, so the tab
            // shows at once and the icon fills in later; a tab with no URL shows only its title.
            Picasso.with(this).load(iconImageUrl).into(iconImage);
        }

        TextView titleText = new TextView(this);
        titleText.setText(menuItem.title);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(10);
        titleText.setTextColor(Color.rgb(176, 190, 197));
        titleText.setMaxLines(2);
        // The title must stay the tab's last child because highlightSelectedTab recolors
        // getChildAt(getChildCount() - 1).
        tab.addView(titleText);

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Tab Pressed... Menu Item [" + menuItem.getMenuItemId() + "], Fragment [" + menuItem.getFragmentId() + "]");
                // The highlight moves only when a fragment was created, so a tab whose id has no
                // class keeps the previous tab lit and the previous screen shown.
                if (displayFragment(menuItem.getFragmentId(), menuItem.title, false, null) != null) {
                    highlightSelectedTab(menuItem.getMenuItemId());
                }
            }
        });
        return tab;
    }

    /**
     * Views other screens add through this bar must follow createTab's shape, or the casts in
     * highlightSelectedTab fail.
     */
    public ViewGroup getBottomButtonBar() {
        return bottomButtonBar;
    }

    /**
     * Matches by menu item id, so only the tabs carrying that id are lit; an id that matches no
     * tab clears every highlight.
     */
    public void highlightSelectedTab(String menuItemId) {
        for (int counter = 0; counter < bottomButtonBar.getChildCount(); counter++) {
            LinearLayout tab = (LinearLayout) bottomButtonBar.getChildAt(counter);
            boolean selected = ((MenuItem) tab.getTag()).getMenuItemId().equals(menuItemId);
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? Color.rgb(30, 136, 229) : Color.TRANSPARENT);
            ((TextView) tab.getChildAt(tab.getChildCount() - 1)).setTextColor(selected ? Color.WHITE : Color.rgb(176, 190, 197));
        }
    }

    /**
     * Replaces the shown fragment with the one answering fragmentId, handing it the arguments every
     * fragment reads. An id that no fragment class answers leaves the current screen as it is and
     * returns null.
     */
    public Fragment displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, HashMap parameters) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "], Menu Item Title [" + menuItemTitle + "], Include Back Button [" + includeBackButton + "]");

        MenuItem homeMenuItem = null;
        // The home alias is swapped for the first menu item's fragment id and title before the
        // class lookup, so the lookup and the arguments both use the real id.
        if ("HomeDashboard".equals(fragmentId)) {
            if (menuItems.isEmpty()) {
                Log.i("INFO", "No Menu Items for the Home Dashboard... Keeping the Current Screen");
                return null;
            }
            homeMenuItem = menuItems.get(0);
            fragmentId = homeMenuItem.getFragmentId();
            menuItemTitle = homeMenuItem.title;
        }

        Fragment fragment;
        try {
            // Example: the id "AccountSignIn" loads
            // com.telrelix.SplashAutoWash.fragments.AccountSignInFragment; a class that exists but
            // is not an android.app.Fragment is treated as missing.
            Class<?> fragmentClass = Class.forName("com.telrelix.SplashAutoWash.fragments." + fragmentId + "Fragment");
            if (!Fragment.class.isAssignableFrom(fragmentClass)) {
                throw new ClassNotFoundException(fragmentClass.getName());
            }
            // getDeclaredConstructor needs a no-argument constructor; a missing one falls into the
            // not-found branch, while one that cannot be called or that throws is rethrown as a
            // RuntimeException below.
            fragment = (Fragment) fragmentClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.i("INFO", "No Screen Answers Fragment ID [" + fragmentId + "]... Keeping the Current Screen");
            return null;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Could Not Create Fragment [" + fragmentId + "]", e);
        }

        // The home tab is lit only after its class resolved, so a failed home lookup leaves the
        // highlight as it was.
        if (homeMenuItem != null) {
            highlightSelectedTab(homeMenuItem.getMenuItemId());
        }

        Bundle arguments = new Bundle();
        // This is the resolved id, so for the home screen the fragment receives the first menu
        // item's id rather than "HomeDashboard".
        arguments.putString("FRAGMENT_ID", fragmentId);
        arguments.putString("MENU_ITEM_TITLE", menuItemTitle);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // Bundle stores a null map as is, so fragments that read BUNDLE_PARAMETERS_MAP get null
        // when the caller passed none.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", parameters);
        fragment.setArguments(arguments);

        // Fragments call this from their own onViewCreated, so the transaction is only queued here
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_tabs, fragment)
                .commitAllowingStateLoss();
        // A non-null result tells the caller a screen was found; the fragment is not yet attached
        // when returned, because commit only queues the transaction.
        return fragment;
    }

    private Fragment getShownFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container_tabs);
    }

    @Override
    public void onBackPressed() {
        Fragment shownFragment = getShownFragment();
        if (shownFragment != null) {
            Method onBackPressedMethod = null;
            try {
                // getMethod finds only public methods that take no arguments, inherited ones
                // included; a fragment without one falls through to the activity's default back
                // handling.
                onBackPressedMethod = shownFragment.getClass().getMethod("onBackPressed");
            } catch (NoSuchMethodException e) {
                Log.i("INFO", "Shown Fragment Has No Back Handling [" + shownFragment.getClass().getSimpleName() + "]");
            }
            if (onBackPressedMethod != null) {
                try {
                    // A fragment that has the method takes over the back key completely: the
                    // activity's default handling is skipped even if the method does nothing.
                    onBackPressedMethod.invoke(shownFragment);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException("Back Handling Failed in [" + shownFragment.getClass().getSimpleName() + "]", e);
                }
                return;
            }
        }
        super.onBackPressed();
    }

    // The Realex HPP fragment reports to its host activity; the payment screen showing it acts on it.
    @Override
    public void hppManagerCompletedWithResult(RealexConsumerResponse response) {
        // Results go on only while the payment fragment fills the container; if another screen is
        // shown, the result is logged and dropped.
        CarWashServicesPaymentRealexFragment paymentFragment = getShownRealexPaymentFragment();
        if (paymentFragment != null) {
            paymentFragment.hppManagerCompletedWithResult(response);
        }
    }

    @Override
    public void hppManagerFailedWithError(HPPError error) {
        CarWashServicesPaymentRealexFragment paymentFragment = getShownRealexPaymentFragment();
        if (paymentFragment != null) {
            paymentFragment.hppManagerFailedWithError(error);
        }
    }

    @Override
    public void hppManagerCancelled() {
        CarWashServicesPaymentRealexFragment paymentFragment = getShownRealexPaymentFragment();
        if (paymentFragment != null) {
            paymentFragment.hppManagerCancelled();
        }
    }

    /**
     * instanceof is false for null, so an empty container also ends in the logging branch and
     * returns null.
     */
    private CarWashServicesPaymentRealexFragment getShownRealexPaymentFragment() {
        Fragment shownFragment = getShownFragment();
        if (shownFragment instanceof CarWashServicesPaymentRealexFragment) {
            return (CarWashServicesPaymentRealexFragment) shownFragment;
        }
        Log.i("INFO", "Realex HPP Result with No Payment Screen Shown... Shown Fragment [" + shownFragment + "]");
        return null;
    }

    /**
     * Built from one menu JSON entry; title has no getter and is read directly by the outer class,
     * which Java allows for a nested class's private fields.
     */
    public static class MenuItem {

        private String menuItemId;
        private String fragmentId;
        private String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {
            this.menuItemId = menuItemId;
            this.fragmentId = fragmentId;
            this.title = title;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getFragmentId() {
            return fragmentId;
        }
    }
}
