/*
 * Part of the web-service stand-in (see WebServiceStandIn): the member-club plan paths (the member's vehicle plans,
 * the plans to change to, the missing billing ZIP code, and the cancellation of vehicle and food & drink plans).
 * Each path reads and changes the seeded members' plans; a cancelled plan stays cancelled for the next request.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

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
            return error(refusal);
        }
        String zipCode = request.param("zipcode").trim();
        if (!zipCode.matches("[0-9]{5}")) {
            return error("Please enter a valid 5 digit ZIP code.");
        }
        JSONObject member = StartUpPaths.member(service, request.param("email"));
        if (member == null || find(member.optJSONArray("vehiclePlans"), "planId", request.param("planid")) == null) {
            return error("No plan [" + request.param("planid") + "] on this account.");
        }
        member.put("billingZipCode", zipCode);
        return WebServiceStandIn.ok();
    }

    /** The plans sold at the plan's location; an unknown location sells none. */
    static Object getCarWashMemberPlans(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return arrayRefused(refusal);
        }
        JSONArray locations = service.data.getJSONObject("appContent").getJSONArray("locations");
        if (StartUpPaths.find(locations, "locationId", request.param("locationid")) == null) {
            return new JSONArray();
        }
        return StartUpPaths.copy(service.array("plans"));
    }

    static Object cancelVehiclePlan(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return error(refusal);
        }
        JSONObject member = StartUpPaths.member(service, request.param("email"));
        JSONObject vehiclePlan = member == null ? null : find(member.optJSONArray("vehiclePlans"), "vehiclePlanId", request.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.optString("vehicleId").equals(request.param("vehicleid"))
                || !vehiclePlan.optString("planId").equals(request.param("planid"))) {
            return error("No such plan for this vehicle on this account.");
        }
        return cancel(vehiclePlan);
    }

    static Object cancelFoodDrinkPlan(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String refusal = refusal(request, service);
        if (refusal != null) {
            return error(refusal);
        }
        JSONObject member = StartUpPaths.member(service, request.param("email"));
        JSONObject foodDrinkPlan = member == null ? null : find(member.optJSONArray("foodDrinkPlans"), "foodDrinkPlanId", request.param("fooddrinkplanid"));
        if (foodDrinkPlan == null || !foodDrinkPlan.optString("planId").equals(request.param("planid"))) {
            return error("No such food & drink plan on this account.");
        }
        return cancel(foodDrinkPlan);
    }

    /** Cancels now: billing stops and the plan carries the cancellation time (epoch milliseconds). */
    private static Object cancel(JSONObject plan) throws Exception {
        if ("Y".equals(plan.optString("cancelled"))) {
            return error("This plan is already cancelled.");
        }
        plan.put("cancelled", "Y");
        plan.put("cancelledDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        plan.put("nextBillingDateTimeUTC", JSONObject.NULL);
        return WebServiceStandIn.ok();
    }

    /** Why the request may not act for the e-mail it names (no issued token, or another member's token), or null. */
    private static String refusal(WebServiceStandIn.Request request, WebServiceStandIn service) {
        String signedInEmail = service.signedInEmail(request);
        if (signedInEmail == null) {
            return "Please sign in again.";
        }
        if (!signedInEmail.equalsIgnoreCase(request.param("email"))) {
            return "This account is signed in as another member.";
        }
        return null;
    }

    /** The app reads "errorMessage" on these paths. */
    private static JSONObject error(String message) throws Exception {
        return WebServiceStandIn.error(message).put("errorMessage", message);
    }

    /** Array paths can't carry an error flag the app would read: the refusal is an HTTP 401 with the error body. */
    private static WebServiceStandIn.Response arrayRefused(String message) throws Exception {
        return new WebServiceStandIn.Response(401, "application/json", error(message).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject find(JSONArray array, String field, String value) throws Exception {
        return array == null ? null : StartUpPaths.find(array, field, value);
    }
}
