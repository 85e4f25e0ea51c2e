/*
 * Part of the web-service stand-in (see WebServiceStandIn): the sign-in path. A plain stand-in for a sign-in
 * service: any well-formed e-mail with a non-blank password signs in and gets a fresh access token.
 */
package standin.web;

import org.json.JSONObject;

import java.util.UUID;
import java.util.regex.Pattern;

class AccountPaths {

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    static void register(WebServiceStandIn service) {
        service.on("/ws/mobile/signin.php", AccountPaths::signIn);
    }

    /** Issues a token kept against the e-mail; answers the first name the stand-in holds for that member, or none. */
    static Object signIn(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        String email = request.param("email").trim();
        if (!EMAIL_ADDRESS.matcher(email).matches()) {
            return WebServiceStandIn.error("Please enter a valid email address.");
        }
        if (request.param("password").trim().isEmpty()) {
            return WebServiceStandIn.error("Please enter your password.");
        }
        String accessToken = UUID.randomUUID().toString();
        service.accessTokens.put(accessToken, email);
        JSONObject member = StartUpPaths.member(service, email);
        return WebServiceStandIn.ok()
                .put("accessToken", accessToken)
                .put("firstName", member == null ? "" : member.optString("firstName"));
    }
}
