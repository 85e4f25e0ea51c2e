/*
 * Part of the web-service stand-in (see WebServiceStandIn): the member wash paths. A member wash code is generated
 * for a vehicle plan of the signed-in member and kept in data "memberWashCodes"; one wash per vehicle a day, so a
 * second request on the same day answers the code already issued with limitReached "Y". At an exacta pay station
 * the code is a transaction the equipment stand-in reports on (EquipmentPaths.recordTransaction). The menu check
 * after a change of location compares the chosen program and extras with the new location's menu.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static standin.web.WebServiceStandIn.refused;

class MemberWashPaths {

    static final String WASH_CODES = "memberWashCodes";

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getcarwashcodemember.php", MemberWashPaths::getCarWashCodeMember);
        service.on("/ws/mobile/getvehicledetails.php", MemberWashPaths::getVehicleDetails);
        service.on("/ws/app/processcarwashmenulocationchangeextras.php", MemberWashPaths::processMenuLocationChangeExtras);
    }

    static Object getCarWashCodeMember(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = request.param("email");
        if (service.signedInEmail(request) == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        if (service.signedInEmailAsNamed(request) == null) {
            return refused("This account is signed in as another member.");
        }
        JSONObject vehiclePlan = StartUpPaths.memberItem(service, email, "vehiclePlans", "vehiclePlanId", request.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.optString("vehicleId").equals(request.param("vehicleid"))
                || !vehiclePlan.optString("planId").equals(request.param("planid"))) {
            return refused("We could not find this vehicle's plan on your account.");
        }
        if ("Y".equals(vehiclePlan.optString("cancelled"))) {
            return refused("The plan for this vehicle has been cancelled.");
        }
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (location == null) {
            return refused("Please check in at one of our locations first.");
        }
        JSONObject program = StartUpPaths.program(location, request.param("programid"));
        if (program == null || !StartUpPaths.contains(program.optJSONArray("memberPlanIds"), vehiclePlan.optString("planId"))) {
            return refused("This wash is not included in your " + vehiclePlan.optString("planName") + " plan at " + location.optString("locationName") + ".");
        }

        JSONArray codes = service.array(WASH_CODES);
        for (int i = 0; i < codes.length(); i++) {
            JSONObject kept = codes.getJSONObject(i);
            if (kept.optString("vehiclePlanId").equals(vehiclePlan.optString("vehiclePlanId"))
                    && kept.optString("localTime").equals(request.param("localtime"))) {
                return answer(kept, "Y");
            }
        }
        String washCode = service.newCode(100000, 1000000, WASH_CODES, "washCode");
        JSONObject kept = new JSONObject()
                .put("washCode", washCode)
                .put("barcodeValue", washCode)
                .put("emailAddress", email)
                .put("vehiclePlanId", vehiclePlan.optString("vehiclePlanId"))
                .put("vehicleId", vehiclePlan.optString("vehicleId"))
                .put("planId", vehiclePlan.optString("planId"))
                .put("locationId", location.optString("locationId"))
                .put("programId", program.optString("programId"))
                .put("serviceId", request.param("serviceid"))
                .put("localTime", request.param("localtime"))
                .put("transactionId", "");
        if ("exacta".equals(program.optString("posType", location.optString("posType")))) {
            kept.put("transactionId", "TRX-M" + washCode);
            EquipmentPaths.recordTransaction(service, kept.getString("transactionId"), new JSONObject()
                    .put("washCode", washCode).put("emailAddress", email).put("locationId", location.optString("locationId")));
        }
        codes.put(kept);
        return answer(kept, "N");
    }

    static Object getVehicleDetails(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String signedInEmail = service.signedInEmail(request);
        if (signedInEmail == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject vehicle = StartUpPaths.memberItem(service, signedInEmail, "vehiclePlans", "vehicleId", request.param("id"));
        if (vehicle == null) {
            return refused("We could not find this vehicle on your account.");
        }
        return WebServiceStandIn.ok()
                .put("make", vehicle.optString("make"))
                .put("model", vehicle.optString("model"))
                .put("color", vehicle.optString("color"))
                .put("licensePlateNumber", vehicle.optString("licensePlateNumber"))
                .put("licensePlateStateCode", vehicle.optString("licensePlateStateCode"));
    }

    /**
     * The program chosen at the old location, looked up on the new location's menu: there it proceeds with that
     * location's activation method and POS type. Extras ("id|price|tax,...") are priced from the program's extras
     * at the new location; a changed price or an extra the new menu lacks is a price adjustment.
     */
    static Object processMenuLocationChangeExtras(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject answer = WebServiceStandIn.ok()
                .put("canProceed", false).put("priceAdjustment", false).put("extras", "")
                .put("activationMethod", request.param("method")).put("posType", request.param("postype"));
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (!StartUpPaths.knownApp(request, service) || location == null) {
            String message = "We could not check the menu at your current location. Please check in again.";
            return answer.put("error", true).put("message", message).put("responseMessage", message);
        }
        JSONObject program = StartUpPaths.program(location, request.param("programid"));
        if (program == null) {
            return answer.put("responseMessage", "The wash you chose is not on the menu at " + location.optString("locationName")
                    + ". Please choose a wash from this location's menu.");
        }
        answer.put("canProceed", true)
                .put("activationMethod", program.optString("activationMethod"))
                .put("posType", program.optString("posType", location.optString("posType")));

        JSONArray menuExtras = program.optJSONArray("extras");
        List<String> priced = new ArrayList<>();
        boolean adjusted = false;
        for (String selected : request.param("extras").split(",")) {
            if (selected.isEmpty()) {
                continue;
            }
            String[] fields = selected.split("\\|");
            JSONObject extra = menuExtras == null ? null : StartUpPaths.find(menuExtras, "extraId", fields[0]);
            if (extra == null) {
                adjusted = true;
                continue;
            }
            String price = extra.optString("price");
            String salesTaxAmount = extra.optString("salesTaxAmount", "0.00");
            adjusted |= fields.length < 2 || !price.equals(fields[1]) || (fields.length > 2 && !salesTaxAmount.equals(fields[2]));
            priced.add(fields[0] + "|" + price + "|" + salesTaxAmount);
        }
        answer.put("priceAdjustment", adjusted).put("extras", String.join(",", priced));
        return answer.put("responseMessage", adjusted
                ? "The extras you chose are priced differently at " + location.optString("locationName") + " or are not offered there."
                : "Your wash is on the menu at " + location.optString("locationName") + ".");
    }

    private static JSONObject answer(JSONObject kept, String limitReached) throws Exception {
        return WebServiceStandIn.ok()
                .put("washCode", kept.getString("washCode"))
                .put("barcodeValue", kept.getString("barcodeValue"))
                .put("transactionId", kept.getString("transactionId"))
                .put("limitReached", limitReached);
    }
}
