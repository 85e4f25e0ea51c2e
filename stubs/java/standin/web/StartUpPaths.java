/*
 * Part of the web-service stand-in (see WebServiceStandIn): the start-up, device and content paths.
 */
package standin.web;

import org.json.JSONObject;

class StartUpPaths {

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/getappcontent.php", (request, state) -> state.data.getJSONObject("appContent"));
        service.on("/ws/mobile/getmenuitems.php", (request, state) -> state.data.getJSONArray("menuItems"));
    }
}
