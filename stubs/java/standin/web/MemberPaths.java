/*
 * Part of the web-service stand-in (see WebServiceStandIn): the member-club plan paths (the member's vehicle plans,
 * the plans to change to, the missing billing ZIP code, and the cancellation of vehicle and food & drink plans).
 * Each path reads and changes the seeded members' plans; a cancelled plan stays cancelled for the next request.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import static standin.web.WebServiceStandIn.refused;

class MemberPaths {

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getvehiclesplans.php", MemberPaths::getVehiclesPlans);
        service.on("/ws/mobile/processbillingzipcodemissing.php", MemberPaths::processBillingZipCodeMissing);
        service.on("/ws/getcarwashmemberplans.php", MemberPaths::getCarWashMemberPlans);
        service.on("/ws/mobile/cancelvehicleplan.php", MemberPaths::cancelVehiclePlan);
        service.on("/ws/mobile/cancelfooddrinkplan.php", MemberPaths::cancelFoodDrinkPlan);
    }

    /** The vehicle plans of the signed-in member, cancelled ones included (the summary shows their dates). */
    static Object getVehiclesPlans(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return arrayRefused(refusal);
        }
        JSONObject member = StartUpPaths.member(service, request.param("email"));
        JSONArray vehiclePlans = member == null ? null : member.optJSONArray("vehiclePlans");
        return vehiclePlans == null ? new JSONArray() : StartUpPaths.copy(vehiclePlans);
    }

    /** Keeps a five-digit billing ZIP code against the member, for a plan the member holds. */
    static Object processBillingZipCodeMissing(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return refused(refusal);
        }
        String zipCode = request.param("zipcode").trim();
        if (!zipCode.matches("[0-9]{5}")) {
            return refused("Please enter a valid 5 digit ZIP code.");
        }
        if (StartUpPaths.memberItem(service, request.param("email"), "vehiclePlans", "planId", request.param("planid")) == null) {
            return refused("No plan [" + request.param("planid") + "] on this account.");
        }
        StartUpPaths.member(service, request.param("email")).put("billingZipCode", zipCode);
        return WebServiceStandIn.ok();
    }

    /** The plans sold at the plan's location; an unknown location sells none. */
    static Object getCarWashMemberPlans(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return arrayRefused(refusal);
        }
        if (StartUpPaths.location(service, request.param("locationid")) == null) {
            return new JSONArray();
        }
        return StartUpPaths.copy(service.array("plans"));
    }

    static Object cancelVehiclePlan(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return refused(refusal);
        }
        JSONObject vehiclePlan = StartUpPaths.memberItem(service, request.param("email"), "vehiclePlans", "vehiclePlanId", request.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.optString("vehicleId").equals(request.param("vehicleid"))
                || !vehiclePlan.optString("planId").equals(request.param("planid"))) {
            return refused("No such plan for this vehicle on this account.");
        }
        return cancel(vehiclePlan);
    }

    static Object cancelFoodDrinkPlan(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return refused(refusal);
        }
        JSONObject foodDrinkPlan = StartUpPaths.memberItem(service, request.param("email"), "foodDrinkPlans", "foodDrinkPlanId", request.param("fooddrinkplanid"));
        if (foodDrinkPlan == null || !foodDrinkPlan.optString("planId").equals(request.param("planid"))) {
            return refused("No such food & drink plan on this account.");
        }
        return cancel(foodDrinkPlan);
    }

    /** Cancels now: billing stops and the plan carries the cancellation time (epoch milliseconds). */
    private static Object cancel(JSONObject plan) throws Exception {
        if ("Y".equals(plan.optString("cancelled"))) {
            return refused("This plan is already cancelled.");
        }
        plan.put("cancelled", "Y");
        plan.put("cancelledDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        plan.put("nextBillingDateTimeUTC", JSONObject.NULL);
        return WebServiceStandIn.ok();
    }

    /** Why the request may not act for the e-mail it names (no issued token, or another member's token), or null. */
    private static String refusal(WebServiceStandIn.Request request, WebServiceStandIn service) {
        if (service.signedInEmail(request) == null) {
            return "Please sign in again.";
        }
        return service.signedInEmailAsNamed(request) == null ? "This account is signed in as another member." : null;
    }

    /** Array paths can't carry an error flag the app would read: the refusal is an HTTP 401 with the error body. */
    private static WebServiceStandIn.Response arrayRefused(String message) throws Exception {
        return new WebServiceStandIn.Response(401, "application/json", refused(message).toString().getBytes(StandardCharsets.UTF_8));
    }
}
