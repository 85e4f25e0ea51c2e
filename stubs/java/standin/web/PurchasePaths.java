/*
 * Part of the web-service stand-in (see WebServiceStandIn): the single wash purchase paths. Card charges and
 * pre-authorisations are a billing stand-in: declined unless WebServiceStandIn.billingApproves says yes (only test
 * code switches it), and no money moves. What the paths do is kept in data: "stripeCharges", "preAuthorizations",
 * "orders", "couponRedemptions", "referralRedemptions" and "purchaseWashCodes" (one wash code per order or
 * pre-authorisation, issued once and answered again when asked again). A pre-authorised wash code is a transaction
 * the pay station carries out (EquipmentPaths.recordTransaction), settled against the pre-authorised balance and
 * coupon. A location with "outOfService": "Y" reports its wash closed.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import static standin.web.WebServiceStandIn.refused;

class PurchasePaths {

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/stripechargecustomer.php", PurchasePaths::stripeChargeCustomer);
        service.on("/ws/mobile/stripechargecustomerpreauthorize.php", PurchasePaths::stripeChargeCustomerPreAuthorize);
        service.on("/ws/mobile/saveorderdetails.php", PurchasePaths::saveOrderDetails);
        service.on("/ws/mobile/validatereferralcode.php", PurchasePaths::validateReferralCode);
        service.on("/ws/mobile/processreferralcodepurchase.php", PurchasePaths::processReferralCodePurchase);
        service.on("/ws/mobile/validatecouponcode.php", PurchasePaths::validateCouponCode);
        service.on("/ws/mobile/processcouponcode.php", PurchasePaths::processCouponCode);
        service.on("/ws/mobile/getcarwashoutofservicestatus.php", PurchasePaths::getCarWashOutOfServiceStatus);
        service.on("/ws/mobile/getcarwashcodepurchase.php", PurchasePaths::getCarWashCodePurchase);
        service.on("/ws/mobile/getcarwashcodepurchasepreauthorize.php", PurchasePaths::getCarWashCodePurchasePreAuthorize);
    }

    /** amount in cents; source a token of the Stripe stand-in or a card the customer keeps at the location. */
    static Object stripeChargeCustomer(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = paymentRefusal(request, service);
        if (refusal != null) {
            return refusal;
        }
        long cents;
        try {
            cents = Long.parseLong(request.param("amount"));
        } catch (NumberFormatException e) {
            return refused("Invalid amount [" + request.param("amount") + "]");
        }
        if (cents <= 0) {
            return refused("Invalid amount [" + request.param("amount") + "]");
        }
        if (!WebServiceStandIn.billingApproves.test(request)) {
            return refused("Your card was declined.");
        }
        JSONArray charges = service.array("stripeCharges");
        JSONObject charge = new JSONObject()
                .put("chargeId", String.format(Locale.US, "ch_standin_%06d", charges.length() + 1))
                .put("balanceTransactionId", String.format(Locale.US, "txn_standin_%06d", charges.length() + 1))
                .put("emailAddress", request.param("email"))
                .put("locationId", request.param("locationid"))
                .put("source", request.param("source"))
                .put("amount", cents)
                .put("currencyCode", request.param("currencycode"));
        charges.put(charge);
        return WebServiceStandIn.ok()
                .put("stripeChargeId", charge.getString("chargeId"))
                .put("stripeBalanceTransactionId", charge.getString("balanceTransactionId"));
    }

    /** Holds preauthamount on the card for a program of the location; balance and couponamount are kept to settle. */
    static Object stripeChargeCustomerPreAuthorize(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = paymentRefusal(request, service);
        if (refusal != null) {
            return refusal;
        }
        if (StartUpPaths.program(StartUpPaths.location(service, request.param("locationid")), request.param("programid")) == null) {
            return refused("Unknown program [" + request.param("programid") + "]");
        }
        double preAuthorizationAmount = amount(request.param("preauthamount"));
        if (preAuthorizationAmount <= 0) {
            return refused("Invalid amount [" + request.param("preauthamount") + "]");
        }
        if (!WebServiceStandIn.billingApproves.test(request)) {
            return refused("Your card was declined.");
        }
        JSONArray preAuthorizations = service.array("preAuthorizations");
        JSONObject preAuthorization = new JSONObject()
                .put("transactionId", String.format(Locale.US, "PRE-%06d", preAuthorizations.length() + 1))
                .put("emailAddress", request.param("email"))
                .put("locationId", request.param("locationid"))
                .put("programId", request.param("programid"))
                .put("activationMethod", request.param("activationmethod"))
                .put("source", request.param("source"))
                .put("preAuthorizationAmount", money(preAuthorizationAmount))
                .put("balance", money(amount(request.param("balance"))))
                .put("couponAmount", money(amount(request.param("couponamount"))))
                .put("currencyCode", request.param("currencycode"));
        preAuthorizations.put(preAuthorization);
        return WebServiceStandIn.ok().put("transactionId", preAuthorization.getString("transactionId"));
    }

    /**
     * Keeps the order. The Stripe screen sends its access token and the charge it paid with, which must be a charge
     * of this account for the order's charge amount; the Realex screen sends neither.
     */
    static Object saveOrderDetails(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject body = request.json();
        String email = request.param("email");
        String orderId = request.param("orderid");
        if (!request.header("X-Beacon-Mobile-Access-Token").isEmpty()) {
            JSONObject refusal = sessionRefusal(request, service);
            if (refusal != null) {
                return refusal;
            }
        }
        if (body == null || !StartUpPaths.knownApp(request, service) || email.isEmpty()
                || StartUpPaths.location(service, request.param("locationid")) == null) {
            return refused("Cannot save an order for [" + email + "] at [" + request.param("locationid") + "]");
        }
        if (orderId.isEmpty() || service.find("orders", "orderid", orderId) != null) {
            return refused("Order [" + orderId + "] cannot be saved again.");
        }
        long chargeCents = Math.round(amount(request.param("chargeamount")) * 100);
        if (body.has("stripechargeid") && chargeCents > 0) {
            JSONObject charge = service.find("stripeCharges", "chargeId", request.param("stripechargeid"));
            if (charge == null || !charge.optString("emailAddress").equalsIgnoreCase(email) || charge.optLong("amount") != chargeCents) {
                return refused("No charge of " + request.param("chargeamount") + " was made for order [" + orderId + "].");
            }
        }
        JSONObject order = new JSONObject(body.toString()).put("savedAt", System.currentTimeMillis());
        service.array("orders").put(order);
        return WebServiceStandIn.ok().put("orderId", orderId);
    }

    static Object validateReferralCode(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal == null) {
            refusal = referralCodeRefusal(request, service);
        }
        return refusal != null ? refusal : WebServiceStandIn.ok().put("referralCode", request.param("referralcode"));
    }

    /** Records that the referred customer bought with the code. */
    static Object processReferralCodePurchase(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal == null) {
            refusal = referralCodeRefusal(request, service);
        }
        if (refusal != null) {
            return refusal;
        }
        JSONObject referralCode = service.find("referralCodes", "referralCode", request.param("referralcode"));
        service.array("referralRedemptions").put(new JSONObject()
                .put("referralCode", referralCode.getString("referralCode"))
                .put("referrerEmailAddress", referralCode.optString("emailAddress"))
                .put("emailAddress", request.param("email"))
                .put("locationId", request.param("locationid")));
        return WebServiceStandIn.ok();
    }

    /** amountOff is the coupon's; a coupon is for its source (SINGLE) and one use per customer. */
    static Object validateCouponCode(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal == null) {
            refusal = couponRefusal(request, service);
        }
        if (refusal != null) {
            return refusal;
        }
        JSONObject coupon = service.find("coupons", "couponCode", request.param("couponcode"));
        return WebServiceStandIn.ok()
                .put("couponCode", coupon.getString("couponCode"))
                .put("amountOff", money(amount(coupon.optString("amountOff"))));
    }

    static Object processCouponCode(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal == null) {
            refusal = couponRefusal(request, service);
        }
        if (refusal != null) {
            return refusal;
        }
        service.array("couponRedemptions").put(new JSONObject()
                .put("couponCode", service.find("coupons", "couponCode", request.param("couponcode")).getString("couponCode"))
                .put("emailAddress", request.param("email"))
                .put("locationId", request.param("locationid"))
                .put("processed", request.param("processed"))
                .put("source", request.param("source"))
                .put("transactionId", request.param("transactionid")));
        return WebServiceStandIn.ok();
    }

    static Object getCarWashOutOfServiceStatus(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (service.signedInEmail(request) == null) {
            return refused(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (location == null) {
            return refused("Unknown location [" + request.param("locationid") + "]");
        }
        return WebServiceStandIn.ok().put("washOpen", "Y".equals(location.optString("outOfService")) ? "N" : "Y");
    }

    /** The wash code of a saved order of this account; the same code each time the order asks. */
    static Object getCarWashCodePurchase(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal != null) {
            return refusal;
        }
        String orderId = request.param("orderid");
        JSONObject order = service.find("orders", "orderid", orderId);
        if (order == null || !order.optString("email").equalsIgnoreCase(request.param("email"))) {
            return refused("We could not find order [" + orderId + "] for your account.");
        }
        JSONObject program = StartUpPaths.program(StartUpPaths.location(service, request.param("locationid")), request.param("programid"));
        if (program == null) {
            return refused("Unknown program [" + request.param("programid") + "] at this location.");
        }
        JSONObject kept = service.find("purchaseWashCodes", "orderId", orderId);
        if (kept == null) {
            kept = issueWashCode(request, service, program).put("orderId", orderId);
        }
        return answer(kept);
    }

    /** The wash code of a pre-authorisation of this account; entering it at the pay station settles the purchase. */
    static Object getCarWashCodePurchasePreAuthorize(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal != null) {
            return refusal;
        }
        String transactionId = request.param("transactionid");
        JSONObject preAuthorization = service.find("preAuthorizations", "transactionId", transactionId);
        if (preAuthorization == null || !preAuthorization.optString("emailAddress").equalsIgnoreCase(request.param("email"))) {
            return refused("We could not find pre-authorization [" + transactionId + "] for your account.");
        }
        JSONObject program = StartUpPaths.program(StartUpPaths.location(service, preAuthorization.getString("locationId")), preAuthorization.getString("programId"));
        JSONObject kept = service.find("purchaseWashCodes", "transactionId", transactionId);
        if (kept == null) {
            kept = issueWashCode(request, service, program).put("transactionId", transactionId);
            settle(service, preAuthorization, program, kept);
        }
        return answer(kept);
    }

    /** Price less coupon, then balance, the rest charged; a member's balance goes down by what was used. */
    private static void settle(WebServiceStandIn service, JSONObject preAuthorization, JSONObject program, JSONObject washCode) throws Exception {
        double total = amount(program.optString("programPrice"));
        double coupon = Math.min(amount(preAuthorization.optString("couponAmount")), total);
        double balance = amount(preAuthorization.optString("balance"));
        double balanceUsed = Math.min(balance, total - coupon);
        String email = preAuthorization.getString("emailAddress");
        EquipmentPaths.recordTransaction(service, preAuthorization.getString("transactionId"), new JSONObject()
                .put("totalAmount", money(total))
                .put("chargeAmount", money(total - coupon - balanceUsed))
                .put("accountBalance", money(balance))
                .put("accountBalanceUpdated", money(balance - balanceUsed))
                .put("couponAmount", money(coupon))
                .put("washCode", washCode.getString("washCode"))
                .put("emailAddress", email)
                .put("locationId", preAuthorization.getString("locationId")));
        JSONObject member = StartUpPaths.member(service, email);
        if (member != null && balanceUsed > 0) {
            member.put("balanceAmount", money(amount(member.optString("balanceAmount")) - balanceUsed));
        }
    }

    private static JSONObject issueWashCode(WebServiceStandIn.Request request, WebServiceStandIn service, JSONObject program) throws Exception {
        String washCode = service.newCode(0, 1000000, "purchaseWashCodes", "washCode", "freeVacuumCode");
        JSONObject kept = new JSONObject()
                .put("washCode", washCode)
                .put("barcodeValue", washCode)
                .put("freeVacuumCode", "Y".equals(program.optString("freeVacuum"))
                        ? service.newCode(0, 10000, "purchaseWashCodes", "washCode", "freeVacuumCode") : "")
                .put("emailAddress", request.param("email"))
                .put("locationId", request.param("locationid"))
                .put("programId", program.getString("programId"))
                .put("localTime", request.param("localtime"));
        service.array("purchaseWashCodes").put(kept);
        return kept;
    }

    private static JSONObject answer(JSONObject kept) throws Exception {
        return WebServiceStandIn.ok()
                .put("washCode", kept.getString("washCode"))
                .put("freeVacuumCode", kept.getString("freeVacuumCode"))
                .put("barcodeValue", kept.getString("barcodeValue"));
    }

    // Shared by the paths above.

    /** A refusal unless the request's access token was issued to the e-mail address it names. */
    private static JSONObject sessionRefusal(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        return service.signedInEmailAsNamed(request) == null ? refused(WebServiceStandIn.SESSION_EXPIRED) : null;
    }

    /** What a charge and a pre-authorisation both need: the session, the location, a card or token to take it from. */
    private static JSONObject paymentRefusal(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject refusal = sessionRefusal(request, service);
        if (refusal != null) {
            return refusal;
        }
        if (!StartUpPaths.knownApp(request, service) || StartUpPaths.location(service, request.param("locationid")) == null) {
            return refused("Unknown location [" + request.param("locationid") + "]");
        }
        String source = request.param("source");
        if (source.startsWith("tok_")) {
            return null;
        }
        JSONObject customer = StartUpPaths.customer(service, "stripeCustomers", request.param("email"), request.param("locationid"));
        JSONArray cards = customer == null ? null : customer.optJSONArray("cards");
        if (source.isEmpty() || cards == null || StartUpPaths.find(cards, "id", source) == null) {
            return refused("No such payment source: [" + source + "]");
        }
        return null;
    }

    private static JSONObject referralCodeRefusal(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String code = request.param("referralcode");
        JSONObject referralCode = code.isEmpty() ? null : service.find("referralCodes", "referralCode", code);
        if (referralCode == null) {
            return refused("The referral code " + code + " is not valid.");
        }
        if (referralCode.optString("emailAddress").equalsIgnoreCase(request.param("email"))) {
            return refused("You cannot use your own referral code.");
        }
        if (service.find("referralRedemptions", "emailAddress", request.param("email")) != null) {
            return refused("You have already used a referral code.");
        }
        return null;
    }

    private static JSONObject couponRefusal(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String code = request.param("couponcode");
        JSONObject coupon = code.isEmpty() ? null : service.find("coupons", "couponCode", code);
        if (coupon == null || !"Y".equals(coupon.optString("active"))
                || !coupon.optString("source").equalsIgnoreCase(request.param("source"))) {
            return refused("The coupon code " + code + " is not valid.");
        }
        JSONArray redemptions = service.array("couponRedemptions");
        for (int i = 0; i < redemptions.length(); i++) {
            JSONObject redemption = redemptions.getJSONObject(i);
            if (redemption.optString("couponCode").equalsIgnoreCase(code)
                    && redemption.optString("emailAddress").equalsIgnoreCase(request.param("email"))) {
                return refused("You have already used the coupon code " + code + ".");
            }
        }
        return null;
    }

    private static double amount(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
