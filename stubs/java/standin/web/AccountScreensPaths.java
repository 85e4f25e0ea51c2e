/*
 * Part of the web-service stand-in (see WebServiceStandIn): the paths of the account screens. Fleet, membership and
 * rain-check wash codes are generated for the request and kept (data "issuedWashCodes"); loyalty-point rewards are
 * redeemed against the member's points (data "rewardRedemptions"). Refusals answer error:true with the errorMessage
 * these screens show.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import static standin.web.WebServiceStandIn.refused;

class AccountScreensPaths {

    static final String ISSUED_WASH_CODES = "issuedWashCodes";

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getcarwashcodefleet.php", AccountScreensPaths::getCarWashCodeFleet);
        service.on("/ws/mobile/getcarwashcode.php", AccountScreensPaths::getCarWashCodeMembership);
        service.on("/ws/mobile/getcarwashcoderaincheck.php", AccountScreensPaths::getCarWashCodeRainCheck);
        service.on("/ws/mobile/redeemloyaltypointsreward.php", AccountScreensPaths::redeemLoyaltyPointsReward);
    }

    /**
     * A fleet wash code for an active fleet member at the program of the location. A pre-authorization amount (time
     * charge) is a pre-authorisation on the fleet account: when billing approves it, the code carries a transaction
     * that the pay station reports on (EquipmentPaths), charged at most that amount.
     */
    static Object getCarWashCodeFleet(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = service.signedInEmailAsNamed(request);
        if (email == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject member = StartUpPaths.member(service, email);
        if (member == null || !"Y".equals(member.optString("fleetActiveMember"))) {
            return refused("Your account is not part of an active fleet account. Please contact us to set one up.");
        }
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (location == null) {
            return refused("Please select the car wash location you are at, then try again.");
        }
        JSONObject program = program(location, request.param("programid"), request.param("serviceid"));
        if (program == null) {
            return refused("This wash program is not offered at " + location.optString("locationName") + ".");
        }

        String transactionId = "";
        String preAuthorizationAmount = request.param("preauthamount");
        if (!preAuthorizationAmount.isEmpty()) {
            double amount;
            try {
                amount = Double.parseDouble(preAuthorizationAmount);
            } catch (NumberFormatException e) {
                return refused("The pre-authorization amount [" + preAuthorizationAmount + "] is not valid.");
            }
            if (amount <= 0 || !WebServiceStandIn.billingApproves.test(request)) {
                return refused("The pre-authorization of " + currencySymbol(service) + String.format(Locale.US, "%.2f", amount)
                        + " on your company's fleet account was declined. Please contact your fleet manager.");
            }
            transactionId = String.format(Locale.US, "FLT-%06d", service.array(ISSUED_WASH_CODES).length() + 1);
            EquipmentPaths.recordTransaction(service, transactionId, new JSONObject()
                    .put("totalAmount", String.format(Locale.US, "%.2f", amount))
                    .put("chargeAmount", String.format(Locale.US, "%.2f", amount))
                    .put("emailAddress", email)
                    .put("companyName", member.optString("fleetCompanyName"))
                    .put("locationId", location.optString("locationId"))
                    .put("programId", program.optString("programId")));
        }
        JSONObject code = issue(service, "fleet", "F", email, location, program, request.param("localtime"))
                .put("companyName", member.optString("fleetCompanyName"))
                .put("preAuthorizationAmount", preAuthorizationAmount)
                .put("transactionId", transactionId);
        return answer(code).put("transactionId", transactionId);
    }

    /** A member wash code for a member with a plan that is not cancelled (the call carries no access token). */
    static Object getCarWashCodeMembership(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = request.param("email");
        JSONObject member = StartUpPaths.member(service, email);
        if (member == null) {
            return refused("We could not find a membership for [" + email + "]. Please sign in with your member account.");
        }
        JSONObject plan = activePlan(member);
        if (plan == null) {
            return refused("Your membership is not active. Please join the member wash program to get your member wash code.");
        }
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (location == null) {
            return refused("Please select the car wash location you are at, then try again.");
        }
        JSONObject program = program(location, request.param("programid"), request.param("serviceid"));
        if (program == null) {
            return refused("This wash program is not offered at " + location.optString("locationName") + ".");
        }
        JSONArray memberPlanIds = program.optJSONArray("memberPlanIds");
        if (memberPlanIds != null && !StartUpPaths.contains(memberPlanIds, plan.optString("planId"))) {
            return refused("Your " + plan.optString("planName") + " membership does not include the " + program.optString("programName") + ".");
        }
        JSONObject code = issue(service, "membership", "M", email, location, program, request.param("localtime"));
        return answer(code);
    }

    /** The wash code of one of the member's rain checks, redeemed at the location that issued it; one code each. */
    static Object getCarWashCodeRainCheck(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = service.signedInEmailAsNamed(request);
        if (email == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject rainCheck = service.find("rainChecks", "rainCheckWashId", request.param("raincheckwashid"));
        if (rainCheck == null || request.param("raincheckwashid").isEmpty() || !rainCheck.optString("emailAddress").equalsIgnoreCase(email)) {
            return refused("We could not find this rain check on your account.");
        }
        if ("Y".equals(rainCheck.optString("redeemed"))) {
            return refused("This rain check has already been redeemed.");
        }
        JSONObject location = StartUpPaths.location(service, rainCheck.optString("locationId"));
        if (location == null || !location.optString("locationId").equals(request.param("locationid"))) {
            return refused("This rain check can be redeemed only at "
                    + (location == null ? "the location that issued it" : location.optString("locationName")) + ".");
        }
        JSONObject program = program(location, rainCheck.optString("programId"), null);
        if (program == null) {
            return refused("The wash package of this rain check is no longer offered. Please contact support.");
        }
        JSONObject code = issue(service, "raincheck", "R", email, location, program, "")
                .put("rainCheckWashId", rainCheck.getString("rainCheckWashId"));
        rainCheck.put("redeemed", "Y").put("washCode", code.getString("washCode"));
        return answer(code);
    }

    /** Takes the reward's points from the member; a balance reward adds its credit to the account balance. */
    static Object redeemLoyaltyPointsReward(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = service.signedInEmailAsNamed(request);
        if (email == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject member = StartUpPaths.member(service, email);
        if (member == null) {
            return refused("We could not find a points balance for your account.");
        }
        JSONObject reward = service.find("rewards", "rewardId", request.param("rewardid"));
        if (reward == null || request.param("rewardid").isEmpty()) {
            return refused("This reward is no longer available.");
        }
        int points = Integer.parseInt(member.optString("loyaltyPoints", "0"));
        int pointsRequired = Integer.parseInt(reward.getString("pointsRequired"));
        if (points < pointsRequired) {
            return refused("Not enough points yet! You need " + (pointsRequired - points) + " more points to redeem "
                    + reward.optString("title") + ".");
        }
        member.put("loyaltyPoints", String.valueOf(points - pointsRequired));
        if ("Y".equals(reward.optString("balanceReward"))) {
            double balance = Double.parseDouble(member.optString("balanceAmount", "0")) + Double.parseDouble(reward.optString("balanceCreditAmount", "0"));
            member.put("balanceAmount", String.format(Locale.US, "%.2f", balance));
        }
        service.array("rewardRedemptions").put(new JSONObject()
                .put("emailAddress", email)
                .put("rewardId", reward.getString("rewardId"))
                .put("pointsRedeemed", pointsRequired)
                .put("locationId", request.param("locationid"))
                .put("redeemedDateTimeUTC", System.currentTimeMillis()));
        return WebServiceStandIn.ok()
                .put("loyaltyPointsBalance", member.getString("loyaltyPoints"))
                .put("balanceAmount", member.optString("balanceAmount"));
    }

    // Shared by the paths above.

    /** A new code, unique among the codes issued, kept with what it was issued for. */
    private static JSONObject issue(WebServiceStandIn service, String codeType, String barcodePrefix, String email,
                                    JSONObject location, JSONObject program, String localDate) throws Exception {
        String washCode = service.newCode(0, 1000000, ISSUED_WASH_CODES, "washCode");
        JSONObject code = new JSONObject()
                .put("washCode", washCode)
                .put("barcodeValue", barcodePrefix + washCode)
                .put("codeType", codeType)
                .put("emailAddress", email)
                .put("locationId", location.optString("locationId"))
                .put("programId", program.optString("programId"))
                .put("serviceId", program.optString("serviceId"))
                .put("programName", program.optString("programName"))
                .put("localDate", localDate)
                .put("issuedDateTimeUTC", System.currentTimeMillis());
        service.array(ISSUED_WASH_CODES).put(code);
        return code;
    }

    private static JSONObject answer(JSONObject code) throws Exception {
        return WebServiceStandIn.ok()
                .put("washCode", code.getString("washCode"))
                .put("barcodeValue", code.getString("barcodeValue"));
    }

    private static JSONObject activePlan(JSONObject member) throws Exception {
        JSONArray vehiclePlans = member.optJSONArray("vehiclePlans");
        for (int i = 0; vehiclePlans != null && i < vehiclePlans.length(); i++) {
            if (!"Y".equals(vehiclePlans.getJSONObject(i).optString("cancelled"))) {
                return vehiclePlans.getJSONObject(i);
            }
        }
        return null;
    }

    /** The location's program with the id, and the service id when one is given. */
    private static JSONObject program(JSONObject location, String programId, String serviceId) throws Exception {
        JSONObject program = StartUpPaths.program(location, programId);
        return program != null && (serviceId == null || program.optString("serviceId").equals(serviceId)) ? program : null;
    }

    private static String currencySymbol(WebServiceStandIn service) throws Exception {
        return service.data.getJSONObject("appContent").getJSONObject("app").optString("currencySymbol");
    }
}
