// Stand-in for the Stripe Android SDK's com.stripe.android.net.TokenParser, not the real library: reads a
// token from Stripe's JSON form of it ({"id": "tok_..."}).
package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser {

    public static Token parseToken(String jsonToken) throws JSONException {
        return new Token(new JSONObject(jsonToken).getString("id"));
    }
}
