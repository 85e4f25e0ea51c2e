/*
 * Part of the web-service stand-in (see WebServiceStandIn): the paths that command wash equipment (automatic wash
 * bays, tunnels, self-serve timers) and report on its transactions, and the POS-type look-up. A plain stand-in for
 * the equipment: each command is recorded in data "equipmentRequests" and reported done; nothing is driven.
 *
 * A bay is known by the code on its QR code (data "washBays": qrCodeId, locationId, bayName, activation
 * "automatic" or "timer"). A code the stand-in does not hold, a bay of another location, or a bay of the other
 * activation kind is refused with error:true and a responseMessage, and recorded as refused.
 *
 * Other path classes record the transactions that equipment carries out when a wash code is entered at the pay
 * station (pre-authorised purchases, member and fleet codes) with recordTransaction, so that
 * /ws/exacta/gettransactionstatus.php reports them complete.
 */
package standin.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

class EquipmentPaths {

    static final String REQUESTS = "equipmentRequests";
    private static final String[] AMOUNTS = {"totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated", "couponAmount"};

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getcarwashpostype.php", EquipmentPaths::getCarWashPosType);

        service.on("/ws/tunneldevice/processrequestpurchase.php", (request, state) -> activate(request, state, "tunneldevice", "automatic", false));
        service.on("/ws/tunneldevice/processrequestmember.php", (request, state) -> activate(request, state, "tunneldevice", "automatic", false));
        service.on("/ws/washddi/automaticwashactivation/processrequestpurchase.php", (request, state) -> activate(request, state, "washddi", "automatic", false));
        service.on("/ws/washddi/automaticwashactivation/processrequestmember.php", (request, state) -> activate(request, state, "washddi", "automatic", false));
        service.on("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", (request, state) -> activate(request, state, "iotdevice", "automatic", false));
        service.on("/ws/iotdevice/automaticwashactivation/processrequestmember.php", (request, state) -> activate(request, state, "iotdevice", "automatic", false));

        service.on("/ws/exacta/washbaytriggerpurchase.php", (request, state) -> activate(request, state, "exacta", "automatic", true));
        service.on("/ws/exacta/washbaytriggermember.php", (request, state) -> activate(request, state, "exacta", "automatic", true));
        service.on("/ws/unitec/washbaytriggerpurchase.php", (request, state) -> activate(request, state, "unitec", "automatic", true));
        service.on("/ws/unitec/washbaytriggermember.php", (request, state) -> activate(request, state, "unitec", "automatic", true));
        service.on("/ws/exacta/getwashbaytriggertransactionstatus.php", (request, state) -> washBayTriggerStatus(request, state, "exacta"));
        service.on("/ws/unitec/gettransactionstatus.php", (request, state) -> washBayTriggerStatus(request, state, "unitec"));

        service.on("/ws/washddi/timeractivation/processrequestpurchase.php", (request, state) -> activate(request, state, "washddi", "timer", true));
        service.on("/ws/iotdevice/timeractivation/processrequestpurchase.php", (request, state) -> activate(request, state, "iotdevice", "timer", true));
        service.on("/ws/iotdevice/timeractivation/processrequestmember.php", (request, state) -> activate(request, state, "iotdevice", "timer", true));
        service.on("/ws/iotdevice/timeractivation/gettransactionstatus.php", EquipmentPaths::timerStatus);
        service.on("/ws/iotdevice/timeractivation/stoptimer.php", EquipmentPaths::stopTimer);

        service.on("/ws/exacta/gettransactionstatus.php", EquipmentPaths::payStationTransactionStatus);
    }

    /**
     * Records a transaction that the equipment carries out once the customer enters a wash code at the pay station.
     * details may hold the amounts the purchase status reports (totalAmount, chargeAmount, accountBalance,
     * accountBalanceUpdated, couponAmount; numeric strings, "0.00" when absent) and anything else worth keeping.
     */
    static JSONObject recordTransaction(WebServiceStandIn service, String transactionId, JSONObject details) throws Exception {
        JSONObject record = details == null ? new JSONObject() : new JSONObject(details.toString());
        for (String amount : AMOUNTS) {
            if (record.optString(amount).isEmpty()) {
                record.put(amount, "0.00");
            }
        }
        record.put("equipment", "paystation")
                .put("activation", "washcode")
                .put("transactionId", transactionId)
                .put("status", "complete")
                .put("receivedAt", System.currentTimeMillis());
        service.array(REQUESTS).put(record);
        return record;
    }

    /** The POS type of the program at the location: the program's own when it has one, else the location's. */
    static Object getCarWashPosType(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject location = StartUpPaths.location(service, request.param("locationid"));
        if (location == null) {
            return WebServiceStandIn.error("Unknown location");
        }
        JSONObject program = StartUpPaths.program(location, request.param("programid"));
        if (program == null) {
            return WebServiceStandIn.error("Unknown program");
        }
        return WebServiceStandIn.ok().put("posType", program.optString("posType", location.optString("posType")));
    }

    /**
     * Activates the bay named by the request's qrcodeid. Automatic synchronous paths report the wash started;
     * asynchronous wash-bay triggers and timers answer the transaction id that the status paths report on.
     */
    static Object activate(WebServiceStandIn.Request request, WebServiceStandIn service, String equipment,
                           String activation, boolean answersTransaction) throws Exception {
        JSONObject record = request.json() == null ? new JSONObject() : request.json();
        record.put("path", request.path)
                .put("equipment", equipment)
                .put("activation", activation)
                .put("receivedAt", System.currentTimeMillis());
        service.array(REQUESTS).put(record);

        String email = service.signedInEmail(request);
        if (email == null) {
            return refuse(record, WebServiceStandIn.SESSION_EXPIRED);
        }
        record.put("signedInEmail", email);
        JSONObject bay = service.find("washBays", "qrCodeId", request.param("qrcodeid"));
        if (bay == null || request.param("qrcodeid").isEmpty()) {
            return refuse(record, "This QR code is not recognised. Please scan the QR code on the pay station of your wash bay.");
        }
        if (!bay.optString("locationId").equals(request.param("locationid"))) {
            return refuse(record, "This QR code belongs to a wash bay at another location. Please check in at the location you are at.");
        }
        if (!bay.optString("activation").equals(activation)) {
            return refuse(record, "timer".equals(activation)
                    ? "This QR code is on an automatic wash bay, not a self-serve bay. Please scan the QR code on your self-serve bay."
                    : "This QR code is on a self-serve bay, not an automatic wash bay. Please scan the QR code on your automatic wash bay.");
        }
        String bayName = bay.optString("bayName");
        record.put("bayName", bayName);

        JSONObject answer = WebServiceStandIn.ok();
        if ("timer".equals(activation)) {
            String transactionId = request.param("transactionid");
            record.put("transactionId", transactionId.isEmpty() ? newTransactionId(service) : transactionId)
                    .put("status", "running")
                    .put("startedAt", System.currentTimeMillis());
            answer.put("responseMessage", "The timer on " + bayName + " has started. Enjoy your wash!");
        } else if (answersTransaction) {
            record.put("transactionId", newTransactionId(service)).put("status", "complete");
            answer.put("responseMessage", "Sending your wash to " + bayName + "...");
        } else {
            record.put("status", "complete");
            answer.put("responseMessage", "Your wash has been activated on " + bayName + ". Please pull forward.");
        }
        if (answersTransaction) {
            answer.put("transactionId", record.getString("transactionId"));
        }
        return answer;
    }

    /** Status of an exacta or unitec wash-bay trigger: complete and successful once the trigger was recorded. */
    static Object washBayTriggerStatus(WebServiceStandIn.Request request, WebServiceStandIn service, String equipment) throws Exception {
        if (service.signedInEmail(request) == null) {
            return WebServiceStandIn.error(WebServiceStandIn.SESSION_EXPIRED)
                    .put("responseMessage", WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject record = transaction(service, request.param("id"));
        if (record == null || !equipment.equals(record.optString("equipment"))) {
            return WebServiceStandIn.error("Unknown transaction")
                    .put("transactionComplete", "Y")
                    .put("washActivationSuccess", "N")
                    .put("responseMessage", "We could not find this wash activation. Please contact support.");
        }
        return WebServiceStandIn.ok()
                .put("transactionId", record.optString("transactionId"))
                .put("transactionComplete", "Y")
                .put("washActivationSuccess", "Y")
                .put("responseMessage", "Your wash has been activated on " + record.optString("bayName") + ". Please pull forward.");
    }

    /** A running timer reports the seconds elapsed; a stopped one reports the transaction complete. */
    static Object timerStatus(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (service.signedInEmail(request) == null) {
            return timerError(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject record = timer(service, request.param("id"));
        if (record == null) {
            return timerError("No timer was started for this transaction.");
        }
        boolean stopped = "stopped".equals(record.optString("status"));
        long endedAt = stopped ? record.getLong("stoppedAt") : System.currentTimeMillis();
        return WebServiceStandIn.ok()
                .put("transactionComplete", stopped ? "Y" : "N")
                .put("timerStopped", stopped ? "Y" : "N")
                .put("timeElapsedSeconds", String.valueOf((endedAt - record.getLong("startedAt")) / 1000));
    }

    static Object stopTimer(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (service.signedInEmail(request) == null) {
            return timerError(WebServiceStandIn.SESSION_EXPIRED);
        }
        JSONObject record = timer(service, request.param("id"));
        if (record == null) {
            return timerError("No timer was started for this transaction.");
        }
        if ("stopped".equals(record.optString("status"))) {
            return timerError("This timer has already stopped.");
        }
        record.put("status", "stopped").put("stoppedAt", System.currentTimeMillis());
        return WebServiceStandIn.ok();
    }

    /** The pay station's report on a wash code transaction: complete, with the amounts it was recorded with. */
    static Object payStationTransactionStatus(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        if (service.signedInEmail(request) == null) {
            return WebServiceStandIn.error(WebServiceStandIn.SESSION_EXPIRED).put("transactionComplete", "N");
        }
        JSONObject record = transaction(service, request.param("id"));
        if (record == null || !"paystation".equals(record.optString("equipment"))) {
            return WebServiceStandIn.error("Unknown transaction").put("transactionComplete", "N");
        }
        JSONObject answer = WebServiceStandIn.ok()
                .put("transactionId", record.optString("transactionId"))
                .put("transactionComplete", "Y");
        for (String amount : AMOUNTS) {
            answer.put(amount, record.optString(amount));
        }
        return answer;
    }

    private static JSONObject refuse(JSONObject record, String message) throws Exception {
        record.put("status", "refused").put("reason", message);
        return WebServiceStandIn.error(message).put("responseMessage", message);
    }

    private static JSONObject timerError(String message) throws Exception {
        return WebServiceStandIn.refused(message).put("transactionComplete", "N");
    }

    private static String newTransactionId(WebServiceStandIn service) throws Exception {
        return String.format(Locale.US, "TRX-%06d", service.array(REQUESTS).length());
    }

    /** The latest recorded request carrying the transaction id (refused requests carry none). */
    private static JSONObject transaction(WebServiceStandIn service, String transactionId) throws Exception {
        JSONArray requests = service.array(REQUESTS);
        for (int i = requests.length() - 1; i >= 0 && !transactionId.isEmpty(); i--) {
            JSONObject record = requests.getJSONObject(i);
            if (transactionId.equals(record.optString("transactionId")) && !"refused".equals(record.optString("status"))) {
                return record;
            }
        }
        return null;
    }

    private static JSONObject timer(WebServiceStandIn service, String transactionId) throws Exception {
        JSONObject record = transaction(service, transactionId);
        return record != null && "timer".equals(record.optString("activation")) ? record : null;
    }
}
