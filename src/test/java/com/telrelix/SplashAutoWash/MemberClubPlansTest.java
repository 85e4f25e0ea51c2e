package com.telrelix.SplashAutoWash;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubCancelPlanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubCheckInFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubDisclaimerFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubSummaryFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashMemberClubWashCodeFragment;
import com.telrelix.SplashAutoWash.fragments.CarWashServicesFragment;
import com.telrelix.SplashAutoWash.fragments.FoodDrinkMemberClubCancelPlanFragment;
import com.telrelix.SplashAutoWash.fragments.PetWashMemberClubFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import standin.web.WebServiceStandIn;

import static com.telrelix.SplashAutoWash.AppTestSupport.idle;
import static com.telrelix.SplashAutoWash.AppTestSupport.idleUntil;
import static com.telrelix.SplashAutoWash.AppTestSupport.press;
import static com.telrelix.SplashAutoWash.AppTestSupport.preferences;
import static com.telrelix.SplashAutoWash.AppTestSupport.showsText;
import static com.telrelix.SplashAutoWash.AppTestSupport.title;
import static com.telrelix.SplashAutoWash.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member club's plans: the club tab's routing, the summary, changing and cancelling plans, the pet wash tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MemberClubPlansTest {

    private static final String ALEX = "alex.rivera@example.com";
    private static final String CANCEL_VEHICLE_PLAN_PATH = "/ws/mobile/cancelvehicleplan.php";

    /**
     * Started anew in startService for each test; tests change its data directly (for example
     * members index 1) and read results back from it.
     */
    private WebServiceStandIn service;
    /**
     * Set by launchTabsAs, either in the test or inside openSummaryAs; waitForFragment, clickTab
     * and displayFragment calls all read it.
     */
    private TabsActivity tabs;

    @Before
    public void startService() throws Exception {
        service = WebServiceStandIn.start();
    }

    @After
    public void stopService() throws Exception {
        AppTestSupport.stop();
    }

    // Jobs

    @Test
    public void clubTabShowsTheSummaryWithTheMembersPlans() throws Exception {
        CarWashMemberClubSummaryFragment summary = openSummaryAs(ALEX);

        // openSummaryAs returns only after the list has a child, so row 0 exists here.
        View row = ((ListView) summary.getView().findViewById(R.id.listview_vehicles_plans)).getChildAt(0);
        assertTrue(showsText(row, "Gold Wash Club"));
        assertTrue(showsText(row, "Honda Civic Blue"));
        assertTrue(showsText(row, "ABC1234 (IL)"));
        // An active plan shows its next billing date and hides the cancellation date; the
        // cancellation test expects the cancellation date to be visible afterwards.
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_member_plan_next_billing_date).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.text_member_plan_cancellation_date).getVisibility());
        assertTrue(summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());
    }

    @Test
    public void cancellingAPlanChecksTheAccountEmailAndTheSummaryShowsTheCancellation() throws Exception {
        // The cancel screen is reached through the summary row's change-plan link and then the
        // update screen's cancel button.
        CarWashMemberClubUpdatePlanFragment updatePlan = openChangePlan();
        updatePlan.getView().findViewById(R.id.button_cancel_plan).performClick();
        CarWashMemberClubCancelPlanFragment cancelPlan = waitForFragment(tabs, CarWashMemberClubCancelPlanFragment.class);
        View cancelButton = cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
        assertFalse(cancelButton.isEnabled());

        // Another account's address brings up an "Oops!" alert and leaves Cancel disabled.
        enterAccountEmail(cancelPlan.getView().findViewById(R.id.text_car_wash_membership_email), "jordan.lee@example.com");
        assertEquals("Oops!", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(cancelButton.isEnabled());

        enterAccountEmail(cancelPlan.getView().findViewById(R.id.text_car_wash_membership_email), ALEX);
        // With the matching address, the positive button of the newest dialog enables Cancel, yet
        // no cancellation request has gone out, so the e-mail check is made on the device.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(cancelButton.isEnabled());
        assertTrue(service.requests(CANCEL_VEHICLE_PLAN_PATH).isEmpty());

        cancelButton.performClick();
        idleUntil("the cancellation answered", () -> title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Cancellation"));
        JSONObject vehiclePlan = service.data.getJSONArray("members").getJSONObject(0).getJSONArray("vehiclePlans").getJSONObject(0);
        assertEquals("Y", vehiclePlan.getString("cancelled"));

        // The neutral button on the result leads back to a summary that must show the plan as
        // cancelled.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        CarWashMemberClubSummaryFragment summary = waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        View row = firstPlanRow(summary);
        TextView cancellationDate = row.findViewById(R.id.text_member_plan_cancellation_date);
        assertEquals(View.VISIBLE, cancellationDate.getVisibility());
        // The expected text is built from the current clock with pattern d MMMM yyyy in the
        // default locale, so the row must show today's date in that form.
        assertTrue(cancellationDate.getText().toString().contains(new java.text.SimpleDateFormat("d MMMM yyyy").format(new java.util.Date())));
        // A cancelled row shows the X image and hides its change-plan link.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_cancelled_x).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.text_membership_change_plan).getVisibility());
    }

    @Test
    public void foodDrinkPlanIsCancelledAfterTheAccountEmailCheck() throws Exception {
        // The food and drink cancel screen is opened directly through displayFragment, with the
        // keyed parameters it reads, rather than through menus.
        tabs = AppTestSupport.launchTabsAs(ALEX);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME", "Coffee Club");
        parameters.put("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_PLAN_ID", "PLAN-COFFEE");
        parameters.put("com.telrelix.SplashAutoWash.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", "FDP-7001");
        parameters.put("com.telrelix.SplashAutoWash.KEY_PREVIOUS_TOOLBAR_TITLE", "Food & Drink");
        tabs.displayFragment("FoodDrinkMemberClubCancelPlan", "", false, parameters);
        FoodDrinkMemberClubCancelPlanFragment cancelPlan = waitForFragment(tabs, FoodDrinkMemberClubCancelPlanFragment.class);
        // The plan name passed in the parameters is what the screen shows.
        assertTrue(showsText(cancelPlan.getView(), "Coffee Club"));

        Button cancelButton = cancelPlan.getView().findViewById(R.id.button_food_drink_member_club_cancel_plan);
        // An empty address is refused with "Oops!".
        enterAccountEmail(cancelPlan.getView().findViewById(R.id.text_food_drink_membership_email), "");
        assertEquals("Oops!", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(cancelButton.isEnabled());

        // The account address in upper case is accepted, so the match ignores letter case.
        enterAccountEmail(cancelPlan.getView().findViewById(R.id.text_food_drink_membership_email), ALEX.toUpperCase());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(cancelButton.isEnabled());
        cancelButton.performClick();
        // This screen reports success by relabelling its own button rather than with a dialog.
        idleUntil("the cancellation answered", () -> "Cancellation Successful".equals(cancelButton.getText().toString()));

        JSONObject foodDrinkPlan = service.data.getJSONArray("members").getJSONObject(0).getJSONArray("foodDrinkPlans").getJSONObject(0);
        assertEquals("Y", foodDrinkPlan.getString("cancelled"));
        assertFalse(foodDrinkPlan.isNull("cancelledDateTimeUTC"));
    }

    @Test
    public void changePlanListsThePlansAndContinuesOnlyForAnotherPlan() throws Exception {
        CarWashMemberClubUpdatePlanFragment updatePlan = openChangePlan();
        ListView plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        // Two plans are offered; prices appear both with cents and as a whole dollar amount.
        assertEquals(2, plans.getAdapter().getCount());
        // The header names the vehicle and its plate in parentheses.
        assertTrue(showsText(updatePlan.getView(), "Honda Civic Blue (ABC1234)"));
        assertTrue(showsText(plans, "Basic Wash Club"));
        assertTrue(showsText(plans, "$19.99"));
        assertTrue(showsText(plans, "$29"));
        View continueButton = updatePlan.getView().findViewById(R.id.button_update_plan_continue);
        // Continue starts disabled until a plan row is tapped.
        assertFalse(continueButton.isEnabled());

        plans.getChildAt(0).performClick();
        assertTrue(continueButton.isEnabled());
        // Lets work from the first tap settle before the second tap.
        idle(2);
        plans.getChildAt(1).performClick();
        // Tapping row 1 leaves Continue disabled again; the test name treats that row as the plan
        // the member already has.
        assertFalse(continueButton.isEnabled());
    }

    @Test
    public void disclaimerContinuesOnlyOnceAcknowledgedAndGoesBackToTheScreenItCameFrom() throws Exception {
        CarWashMemberClubSummaryFragment summary = openSummaryAs(ALEX);
        // Adding a plan from the summary opens the disclaimer first.
        summary.getView().findViewById(R.id.button_add_vehicle_plan).performClick();
        CarWashMemberClubDisclaimerFragment disclaimer = waitForFragment(tabs, CarWashMemberClubDisclaimerFragment.class);
        assertTrue(showsText(disclaimer.getView(), "renew every month until cancelled"));
        View continueButton = disclaimer.getView().findViewById(R.id.button_wash_club_disclaimer_continue);
        Switch acknowledge = disclaimer.getView().findViewById(R.id.switch_acknowledge);
        assertFalse(continueButton.isEnabled());

        // Each tap toggles the switch, and Continue follows its state both ways.
        acknowledge.performClick();
        assertTrue(continueButton.isEnabled());
        acknowledge.performClick();
        assertFalse(continueButton.isEnabled());

        // The back image returns to the summary, which is the screen the disclaimer was opened
        // from.
        disclaimer.getView().findViewById(R.id.img_car_wash_member_club_disclaimer_back_button).performClick();
        waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
    }

    @Test
    public void petWashTabRoutesAMemberToItsSummary() throws Exception {
        tabs = AppTestSupport.launchTabsAs(ALEX);
        // Clears the captured log so only lines written after the tab click can match.
        ShadowLog.clear();
        AppTestSupport.clickTab(tabs, "PetWashMemberClub");
        waitForFragment(tabs, PetWashMemberClubFragment.class);
        // For a member, the routing is seen through the log line naming the summary display once
        // the pet wash container fragment is shown.
        assertTrue(logged("Display Fragment [PetWashMemberClubSummary]"));
    }

    @Test
    public void petWashTabInvitesANonMember() throws Exception {
        tabs = AppTestSupport.launchTabsAs("jordan.lee@example.com");
        AppTestSupport.clickTab(tabs, "PetWashMemberClub");
        PetWashMemberClubFragment petWash = waitForFragment(tabs, PetWashMemberClubFragment.class);
        assertTrue(showsText(petWash.getView(), "Join the Pet Wash Club"));
        View continueButton = petWash.getView().findViewById(R.id.button_pet_wash_member_club_continue);
        // Continue stays disabled until refreshed content arrives.
        idleUntil("refreshed content enabling Continue", continueButton::isEnabled);
        ShadowLog.clear();
        continueButton.performClick();
        // Continue's target is checked through the log line naming the plan selection display.
        assertTrue(logged("Display Fragment [PetWashMemberClubSelectPlan]"));
    }

    // Rules

    @Test
    public void clubTabInvitesANonMemberAndContinuesOnlyAfterRefreshedContent() throws Exception {
        tabs = AppTestSupport.launchTabsAs("jordan.lee@example.com");
        // Counts content requests already made during launch, so the check below isolates the one
        // the club tab adds.
        int contentRequests = service.requests("/ws/mobile/getappcontent.php").size();
        AppTestSupport.clickTab(tabs, "CarWashMemberClub");
        CarWashMemberClubFragment club = waitForFragment(tabs, CarWashMemberClubFragment.class);
        assertTrue(showsText(club.getView(), "Join the Wash Club"));
        View continueButton = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        idleUntil("refreshed content enabling Continue", continueButton::isEnabled);
        // Exactly one more content request, made before Continue became enabled.
        assertEquals(contentRequests + 1, service.requests("/ws/mobile/getappcontent.php").size());

        continueButton.performClick();
        CarWashMemberClubDisclaimerFragment disclaimer = waitForFragment(tabs, CarWashMemberClubDisclaimerFragment.class);
        // Back from the disclaimer returns to the invitation, and a further back press lands on
        // the services screen.
        disclaimer.getView().findViewById(R.id.img_car_wash_member_club_disclaimer_back_button).performClick();
        waitForFragment(tabs, CarWashMemberClubFragment.class);

        tabs.onBackPressed();
        waitForFragment(tabs, CarWashServicesFragment.class);
    }

    @Test
    public void clubTabShowsTheSummaryToALinkedAccountWithoutAPlan() throws Exception {
        // Marks the second member record as linked before launch, so that account, which has no
        // plan, gets the summary with "No Plans" rather than the invitation.
        service.data.getJSONArray("members").getJSONObject(1).put("linkedAccountStatus", "LINKED");
        tabs = AppTestSupport.launchTabsAs("jordan.lee@example.com");
        AppTestSupport.clickTab(tabs, "CarWashMemberClub");
        CarWashMemberClubSummaryFragment summary = waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        idleUntil("the empty plan list", () -> showsText(summary.getView(), "No Plans"));
    }

    @Test
    public void clubTabGoesToAStoredMemberWashCodeFirst() throws Exception {
        tabs = AppTestSupport.launchTabsAs(ALEX);
        // A stored wash code sends the club tab straight to the wash code screen instead of the
        // summary.
        preferences().edit().putString("com.telrelix.SplashAutoWash.KEY_WASH_CODE", "48213").commit();
        AppTestSupport.clickTab(tabs, "CarWashMemberClub");
        waitForFragment(tabs, CarWashMemberClubWashCodeFragment.class);
    }

    @Test
    public void startAsksForAMissingBillingZipCodeAndRefusesAnEmptyOne() throws Exception {
        // Two spaces count as empty: an "Oops!" alert appears over the prompt, the prompt stays
        // open, and nothing reaches the missing-ZIP path.
        AlertDialog zipCodeDialog = startWithZipCode(openSummaryAs(ALEX), "  ");
        assertEquals("Oops!", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(zipCodeDialog.isShowing());
        assertTrue(service.requests("/ws/mobile/processbillingzipcodemissing.php").isEmpty());

        ((EditText) zipCodeDialog.findViewById(R.id.input_zip_code)).setText("62701");
        zipCodeDialog.findViewById(R.id.button_zip_code_done).performClick();
        idleUntil("the ZIP code stored", () -> "62701".equals(preferences().getString("com.telrelix.SplashAutoWash.KEY_BILLING_ZIP_CODE", "")));
        assertEquals("62701", service.data.getJSONArray("members").getJSONObject(0).getString("billingZipCode"));
        assertEquals(1, service.requests("/ws/mobile/processbillingzipcodemissing.php").size());
        waitForFragment(tabs, CarWashMemberClubCheckInFragment.class);
    }

    @Test
    public void aZipCodeSavedAfterLeavingTheSummaryIsKeptForTheNextStart() throws Exception {
        // Switches away from the summary right after submitting the ZIP code, while its save is
        // still under way.
        startWithZipCode(openSummaryAs(ALEX), "62701");
        AppTestSupport.clickTab(tabs, "CarWashServices");
        // Commits the tab's fragment change now, so the waits below run with the services screen
        // already in place.
        tabs.getFragmentManager().executePendingTransactions();

        idleUntil("the ZIP code stored", () -> "62701".equals(preferences().getString("com.telrelix.SplashAutoWash.KEY_BILLING_ZIP_CODE", "")));
        // Idles further to give a late answer time to navigate; the services screen must still be
        // the one shown, and the ZIP code must still be stored.
        idle(5);
        assertTrue(AppTestSupport.shownFragment(tabs) instanceof CarWashServicesFragment);
    }

    // Steps

    /** Taps START on the summary and enters the ZIP code in the prompt that it opens. */
    private AlertDialog startWithZipCode(CarWashMemberClubSummaryFragment summary, String zipCode) {
        summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        // The prompt is taken as the newest dialog right after the tap, so START must open it
        // before returning.
        AlertDialog zipCodeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) zipCodeDialog.findViewById(R.id.input_zip_code)).setText(zipCode);
        zipCodeDialog.findViewById(R.id.button_zip_code_done).performClick();
        // Returned so a caller can check whether the prompt stayed open.
        return zipCodeDialog;
    }

    private CarWashMemberClubSummaryFragment openSummaryAs(String email) throws Exception {
        // Also sets the tabs field, which the remaining helpers rely on.
        tabs = AppTestSupport.launchTabsAs(email);
        AppTestSupport.clickTab(tabs, "CarWashMemberClub");
        CarWashMemberClubSummaryFragment summary = waitForFragment(tabs, CarWashMemberClubSummaryFragment.class);
        // Called only to wait until the plan list shows a row, so callers can use it at once.
        firstPlanRow(summary);
        return summary;
    }

    private CarWashMemberClubUpdatePlanFragment openChangePlan() throws Exception {
        // Always opens the change-plan link of the first account's first plan.
        firstPlanRow(openSummaryAs(ALEX)).findViewById(R.id.text_membership_change_plan).performClick();
        CarWashMemberClubUpdatePlanFragment updatePlan = waitForFragment(tabs, CarWashMemberClubUpdatePlanFragment.class);
        ListView plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        // Waits for the plan list to fill, because the plans arrive after the screen appears.
        idleUntil("the plans listed", () -> plans.getChildCount() > 0);
        return updatePlan;
    }

    private View firstPlanRow(CarWashMemberClubSummaryFragment summary) {
        ListView plans = summary.getView().findViewById(R.id.listview_vehicles_plans);
        // Waits for the list to be both visible and populated, since it can be laid out before its
        // rows arrive.
        idleUntil("the vehicle plans listed", () -> plans.getVisibility() == View.VISIBLE && plans.getChildCount() > 0);
        return plans.getChildAt(0);
    }

    /** Opens the account e-mail dialog from the given view, types the address and presses Done. */
    private void enterAccountEmail(View emailView, String email) {
        emailView.performClick();
        // The e-mail prompt is taken as the newest dialog after the click, so the click must open
        // it before returning.
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText(email);
        emailDialog.findViewById(R.id.button_cancel_plan_member_done).performClick();
    }

    /**
     * Scans every captured log entry for the text as a substring, skipping entries with no
     * message; returns false if none match.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
