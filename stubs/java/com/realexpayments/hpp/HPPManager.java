// Stand-in for the Realex Payments HPP Android SDK's com.realexpayments.hpp.HPPManager, not the real
// library: a billing stand-in. It keeps the payment details and makes the fragment that stands for the
// hosted payment page (HPPManagerFragment), which never completes a payment by itself.
package com.realexpayments.hpp;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Only keeps the settings and packs them into an HPPManagerFragment's arguments; nothing here
 * calls the request producer or response consumer URLs, which the real SDK's fragment posts to
 * around the hosted page.
 */
public class HPPManager {

    private String hppURL;
    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private String merchantId;
    private String account;
    private String amount;
    private String currency;
    private final Bundle supplementaryData = new Bundle();

    public void setHppURL(String hppURL) {
        this.hppURL = hppURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {
        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {
        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSupplementaryData(String key, String value) {
        supplementaryData.putString(key, value);
    }

    public Fragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putString("HPP_URL", hppURL);
        arguments.putString("HPP_REQUEST_PRODUCER_URL", hppRequestProducerURL);
        arguments.putString("HPP_RESPONSE_CONSUMER_URL", hppResponseConsumerURL);
        arguments.putString("MERCHANT_ID", merchantId);
        arguments.putString("ACCOUNT", account);
        arguments.putString("AMOUNT", amount);
        arguments.putString("CURRENCY", currency);
        arguments.putBundle("SUPPLEMENTARY_DATA", supplementaryData);
        HPPManagerFragment fragment = new HPPManagerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
