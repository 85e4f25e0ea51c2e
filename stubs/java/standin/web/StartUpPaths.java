/*
 * Part of the web-service stand-in (see WebServiceStandIn): the start-up, device and content paths.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class StartUpPaths {

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getappcontent.php", StartUpPaths::getAppContent);
        service.on("/ws/mobile/getmenuitems.php", (request, state) -> copy(state.array("menuItems")));
        service.on("/ws/mobile/getpushnotificationhistory.php", StartUpPaths::getPushNotificationHistory);
        service.on("/ws/mobile/getnetworkappcontent.php", StartUpPaths::getNetworkAppContent);
        service.on("/ws/mobile/testinternetconnection.php", (request, state) -> WebServiceStandIn.ok());
        service.on("/ws/mobile/createappuserdevice.php", StartUpPaths::createAppUserDevice);
        service.on("/ws/mobile/savedevicetokenplayerid.php", StartUpPaths::saveDeviceTokenPlayerId);
        service.on("/ws/mobile/logaccess.php", StartUpPaths::logAccess);
        service.on("/ws/mobile/savelocationid.php", StartUpPaths::saveLocationId);
        service.on("/ws/mobile/senddebugmessage.php", StartUpPaths::sendDebugMessage);
        service.on("/ws/mobile/processnfctag.php", StartUpPaths::processNfcTag);
        service.on("/ws/mobile/stripecreatecustomerid.php", StartUpPaths::stripeCreateCustomerId);
        service.on("/ws/mobile/stripegetcustomer.php", StartUpPaths::stripeGetCustomer);
        service.on("/ws/mobile/monerisgetcustomer.php", StartUpPaths::monerisGetCustomer);
        service.on("/ws/mobile/updatebalance.php", StartUpPaths::updateBalance);
    }

    /**
     * The seeded content, with the figures of the member whose e-mail the request carries and the stored location.
     * For an app of the network app (network data set) it is that app's: its id and its own car washes.
     */
    static Object getAppContent(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject content = copy(service.data.getJSONObject("appContent"));
        JSONArray networkAppLocations = networkAppLocations(service, content.getJSONArray("locations"), request.param("appid"));
        if (networkAppLocations != null) {
            content.getJSONObject("app").put("appId", request.param("appid"));
            content.put("locations", networkAppLocations);
        }
        String email = request.param("email");
        JSONObject member = member(service, email);

        JSONObject balance = content.getJSONObject("balance");
        JSONObject loyaltyPoints = content.getJSONObject("loyaltypoints");
        JSONObject settings = content.getJSONObject("settings");
        JSONObject fleet = content.getJSONObject("carwashfleet");
        if (member != null) {
            balance.put("balanceAmount", member.optString("balanceAmount", "0.00"));
            balance.put("downloadCredit", member.optString("downloadCredit", "0.00"));
            balance.put("downloadCreditReceived", member.optString("downloadCreditReceived", "0.00"));
            loyaltyPoints.put("balance", member.optString("loyaltyPoints", "0"));
            settings.put("userId", member.optString("userId"));
            settings.put("linkedAccountStatus", member.optString("linkedAccountStatus"));
            fleet.put("activeMember", member.optString("fleetActiveMember", "N"));
            fleet.put("companyName", member.optString("fleetCompanyName"));
        }
        loyaltyPoints.put("rewards", copy(service.array("rewards")));
        if (!email.isEmpty()) {
            content.getJSONObject("referralcode").put("referralCode", referralCode(service, email));
        }

        // The subscription plans on offer; the first is the one the membership screen advertises.
        JSONArray subscriptions = new JSONArray();
        JSONArray plans = service.array("plans");
        for (int i = 0; i < plans.length(); i++) {
            subscriptions.put(new JSONObject()
                    .put("planId", plans.getJSONObject(i).optString("planId"))
                    .put("planName", plans.getJSONObject(i).optString("planName"))
                    .put("primaryPlan", i == 0 ? "Y" : "N")
                    .put("monthlyAmountUSD", plans.getJSONObject(i).optString("planMonthlyPrice")));
        }
        String activeSubscription = "N";
        JSONArray vehiclePlans = member == null ? new JSONArray() : member.optJSONArray("vehiclePlans");
        for (int i = 0; vehiclePlans != null && i < vehiclePlans.length(); i++) {
            if (!"Y".equals(vehiclePlans.getJSONObject(i).optString("cancelled"))) {
                activeSubscription = "Y";
            }
        }
        content.put("subscriptions", subscriptions);
        settings.put("activeSubscription", activeSubscription);
        content.getJSONObject("carwashmembership").put("purchased", activeSubscription);

        JSONObject location = find(content.getJSONArray("locations"), "locationId", request.param("locationid"));
        if (location != null) {
            content.put("geofence", new JSONObject()
                    .put("latitude", location.optString("latitude"))
                    .put("longitude", location.optString("longitude"))
                    .put("radiusMeters", location.optString("detectionRadiusMeters")));
        }
        return content;
    }

    /** Notifications sent to everyone, to this device or to this member. */
    static Object getPushNotificationHistory(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONArray history = new JSONArray();
        JSONArray notifications = service.array("pushNotifications");
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            String deviceId = notification.optString("deviceId");
            String email = notification.optString("emailAddress");
            if ((deviceId.isEmpty() || deviceId.equals(request.param("deviceid")))
                    && (email.isEmpty() || email.equalsIgnoreCase(request.param("email")))) {
                history.put(copy(notification));
            }
        }
        return history;
    }

    /** The network-app document when the data set holds one; else a 404, which the app's error listener only logs. */
    static Object getNetworkAppContent(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (!service.data.has("networkAppContent")) {
            return new WebServiceStandIn.Response(404, "application/json",
                    WebServiceStandIn.error("No network app").toString().getBytes(StandardCharsets.UTF_8));
        }
        return copy(service.data.getJSONObject("networkAppContent"));
    }

    static Object createAppUserDevice(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (!knownApp(request, service)) {
            return WebServiceStandIn.error("Unknown app id");
        }
        JSONArray devices = service.array("devices");
        String deviceId = String.format(Locale.US, "DEV-%06d", devices.length() + 1);
        devices.put(new JSONObject()
                .put("deviceId", deviceId)
                .put("osType", request.param("ostype"))
                .put("osVersion", request.param("osversion"))
                .put("appVersion", request.param("appversion"))
                .put("deviceModel", request.param("devicemodel"))
                .put("accessCount", 0));
        return WebServiceStandIn.ok().put("deviceId", deviceId);
    }

    static Object saveDeviceTokenPlayerId(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject device = service.find("devices", "deviceId", request.param("deviceid"));
        if (device == null) {
            return WebServiceStandIn.error("Unknown device");
        }
        device.put("deviceToken", request.param("devicetoken")).put("playerId", request.param("playerid"));
        return WebServiceStandIn.ok();
    }

    static Object logAccess(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        service.array("accessLog").put(new JSONObject()
                .put("deviceId", request.param("deviceid"))
                .put("appVersion", request.param("appversion"))
                .put("osVersion", request.param("osversion")));
        JSONObject device = service.find("devices", "deviceId", request.param("deviceid"));
        if (device == null) {
            return WebServiceStandIn.error("Unknown device");
        }
        device.put("accessCount", device.optInt("accessCount") + 1).put("appVersion", request.param("appversion"));
        return WebServiceStandIn.ok();
    }

    static Object saveLocationId(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject device = service.find("devices", "deviceId", request.param("deviceid"));
        if (device == null) {
            return WebServiceStandIn.error("Unknown device");
        }
        if (location(service, request.param("locationid")) == null) {
            return WebServiceStandIn.error("Unknown location");
        }
        device.put("locationId", request.param("locationid"));
        return WebServiceStandIn.ok();
    }

    static Object sendDebugMessage(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        service.array("debugMessages").put(request.param("debugmessage"));
        return WebServiceStandIn.ok();
    }

    static Object processNfcTag(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (request.param("nfcid").isEmpty()) {
            return WebServiceStandIn.error("Missing NFC tag");
        }
        service.array("nfcTags").put(new JSONObject()
                .put("nfcId", request.param("nfcid"))
                .put("deviceId", request.param("deviceid"))
                .put("locationId", request.param("locationid")));
        return WebServiceStandIn.ok();
    }

    /** One Stripe customer per e-mail and location (each location has its own Stripe account). */
    static Object stripeCreateCustomerId(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = request.param("email");
        String locationId = request.param("locationid");
        if (!knownApp(request, service) || email.isEmpty()
                || location(service, locationId) == null) {
            return WebServiceStandIn.error("Cannot create a customer for [" + email + "] at [" + locationId + "]");
        }
        JSONObject customer = customer(service, "stripeCustomers", email, locationId);
        if (customer == null) {
            JSONArray customers = service.array("stripeCustomers");
            customer = new JSONObject()
                    .put("customerId", String.format(Locale.US, "cus_standin_%04d", customers.length() + 1))
                    .put("emailAddress", email)
                    .put("locationId", locationId)
                    .put("defaultSource", "")
                    .put("cards", new JSONArray());
            customers.put(customer);
        }
        return WebServiceStandIn.ok().put("customerId", customer.getString("customerId"));
    }

    /** The customer in Stripe's own shape: default_source and sources.data[] with id, brand, last4. */
    static Object stripeGetCustomer(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject customer = customer(service, "stripeCustomers", request.param("email"), request.param("locationid"));
        if (customer == null) {
            return WebServiceStandIn.error("No customer");
        }
        JSONArray cards = copy(customer.optJSONArray("cards") == null ? new JSONArray() : customer.getJSONArray("cards"));
        for (int i = 0; i < cards.length(); i++) {
            cards.getJSONObject(i).put("object", "card").put("customer", customer.getString("customerId"));
        }
        return WebServiceStandIn.ok()
                .put("id", customer.getString("customerId"))
                .put("object", "customer")
                .put("email", customer.getString("emailAddress"))
                .put("default_source", customer.optString("defaultSource"))
                .put("sources", new JSONObject().put("object", "list").put("data", cards));
    }

    static Object monerisGetCustomer(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject customer = customer(service, "monerisCustomers", request.param("email"), request.param("locationid"));
        if (customer == null) {
            return WebServiceStandIn.error("No customer");
        }
        JSONObject answer = WebServiceStandIn.ok()
                .put("customerId", customer.getString("customerId"))
                .put("email", customer.getString("emailAddress"));
        if (customer.optJSONObject("card") != null) {
            answer.put("card", copy(customer.getJSONObject("card")));
        }
        return answer;
    }

    /** Sets the member's balance to the amount sent, when the request's HMAC matches. */
    static Object updateBalance(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String appId = request.param("appid");
        String email = request.param("email");
        String amount = request.param("amount");
        String blueprint = request.param("deviceid") + "." + appId + "." + email + ".1.9." + amount;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hash = Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
        if (!knownApp(request, service) || !hash.equals(request.param("hash"))) {
            return WebServiceStandIn.error("Invalid request signature");
        }
        JSONObject member = member(service, email);
        if (member == null) {
            return WebServiceStandIn.error("No account for [" + email + "]");
        }
        double balance;
        try {
            balance = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return WebServiceStandIn.error("Invalid amount [" + amount + "]");
        }
        if (balance < 0) {
            return WebServiceStandIn.error("Invalid amount [" + amount + "]");
        }
        member.put("balanceAmount", String.format(Locale.US, "%.2f", balance));
        return WebServiceStandIn.ok().put("balanceAmount", member.getString("balanceAmount"));
    }

    // Shared by the paths above.

    static boolean knownApp(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        return request.param("appid").equals(service.data.getJSONObject("appContent").getJSONObject("app").optString("appId"))
                || networkAppLocations(service, new JSONArray(), request.param("appid")) != null;
    }

    /** The locations (out of the given ones) of an app of the data set's network app; null when the id names none. */
    static JSONArray networkAppLocations(WebServiceStandIn service, JSONArray locations, String appId) throws Exception {
        JSONObject networkAppContent = service.data.optJSONObject("networkAppContent");
        JSONArray carWashes = networkAppContent == null ? new JSONArray() : networkAppContent.getJSONArray("locations");
        JSONArray appLocations = null;
        for (int i = 0; i < carWashes.length(); i++) {
            if (carWashes.getJSONObject(i).optString("appId").equals(appId)) {
                appLocations = appLocations == null ? new JSONArray() : appLocations;
                JSONObject location = find(locations, "locationId", carWashes.getJSONObject(i).optString("locationId"));
                if (location != null) {
                    appLocations.put(location);
                }
            }
        }
        return appLocations;
    }

    static JSONObject member(WebServiceStandIn service, String email) throws Exception {
        return email.isEmpty() ? null : service.find("members", "emailAddress", email);
    }

    /** The object of the member's array (such as "vehiclePlans") whose field holds the value, or null. */
    static JSONObject memberItem(WebServiceStandIn service, String email, String arrayName, String field, String value) throws Exception {
        JSONObject member = member(service, email);
        JSONArray items = member == null ? null : member.optJSONArray(arrayName);
        return items == null ? null : find(items, field, value);
    }

    static JSONObject location(WebServiceStandIn service, String locationId) throws Exception {
        return find(service.data.getJSONObject("appContent").getJSONArray("locations"), "locationId", locationId);
    }

    /** The location's program with the id; null when there is none or no location. */
    static JSONObject program(JSONObject location, String programId) throws Exception {
        JSONArray programs = location == null ? null : location.optJSONArray("programs");
        return programs == null ? null : find(programs, "programId", programId);
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The member's referral code; one is made (and kept) the first time an e-mail asks. */
    static String referralCode(WebServiceStandIn service, String email) throws Exception {
        JSONObject kept = service.find("referralCodes", "emailAddress", email);
        if (kept != null) {
            return kept.getString("referralCode");
        }
        String letters = email.replaceAll("@.*", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        String stem = letters.substring(0, Math.min(letters.length(), 5));
        JSONArray codes = service.array("referralCodes");
        String code = stem + (codes.length() + 1);
        for (int number = codes.length() + 2; service.find("referralCodes", "referralCode", code) != null; number++) {
            code = stem + number;
        }
        codes.put(new JSONObject().put("referralCode", code).put("emailAddress", email));
        return code;
    }

    static JSONObject customer(WebServiceStandIn service, String arrayName, String email, String locationId) throws Exception {
        JSONArray customers = service.array(arrayName);
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (!email.isEmpty() && customer.optString("emailAddress").equalsIgnoreCase(email)
                    && customer.optString("locationId").equals(locationId)) {
                return customer;
            }
        }
        return null;
    }

    static JSONObject find(JSONArray array, String field, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (!value.isEmpty() && array.getJSONObject(i).optString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Answers are copies: the server writes them out after the state lock is released. */
    static JSONObject copy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }

    static JSONArray copy(JSONArray array) throws Exception {
        return new JSONArray(array.toString());
    }
}
