// Stand-in for the Stripe Android SDK's com.stripe.android.view.CardInputWidget, not the real library: a row
// of three fields (card number, expiry MM/YY, CVC). getCard() gives the card entered, or null while it is
// incomplete or invalid. The listener hears when each field becomes complete and which field has focus.
// setCardNumber, setExpiryDate and setCvcCode fill the fields from code, as typing would.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Locale;

/**
 * Three plain number fields, with no grouping of card digits and no slash put into the expiry as
 * one types. Unlike the Stripe widget, finishing a field does not move focus to the next one. The
 * expiry counts only when its digits number exactly four, so 1226 reads as December 2026.
 */
public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {
        String FOCUS_CARD = "focus_card";
        String FOCUS_EXPIRY = "focus_expiry";
        String FOCUS_CVC = "focus_cvc";

        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private final EditText cardNumberEditText;
    private final EditText expiryDateEditText;
    private final EditText cvcEditText;
    private CardInputListener cardInputListener;
    private boolean cardNumberComplete = false;
    private boolean expiryDateComplete = false;
    private boolean cvcComplete = false;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CardInputWidget(Context context, AttributeSet attributeSet, int defaultStyleAttribute) {
        super(context, attributeSet, defaultStyleAttribute);
        setOrientation(HORIZONTAL);
        cardNumberEditText = addField(context, "Card number", 3f, CardInputListener.FOCUS_CARD);
        expiryDateEditText = addField(context, "MM/YY", 1.5f, CardInputListener.FOCUS_EXPIRY);
        cvcEditText = addField(context, "CVC", 1f, CardInputListener.FOCUS_CVC);
    }

    private EditText addField(Context context, String hint, float weight, final String focusField) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null) {
                    cardInputListener.onFocusChange(focusField);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                updateCompletion();
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return editText;
    }

    public void setCardInputListener(CardInputListener cardInputListener) {
        this.cardInputListener = cardInputListener;
    }

    public void setCardNumber(String cardNumber) {
        cardNumberEditText.setText(cardNumber);
    }

    // year may be given with two or four digits.
    public void setExpiryDate(int month, int year) {
        expiryDateEditText.setText(String.format(Locale.US, "%02d/%02d", month, year % 100));
    }

    public void setCvcCode(String cvcCode) {
        cvcEditText.setText(cvcCode);
    }

    public Card getCard() {
        Card card = buildCard();
        return card.validateCard() ? card : null;
    }

    private Card buildCard() {
        Integer expiryMonth = null;
        Integer expiryYear = null;
        String expiryDigits = expiryDateEditText.getText().toString().replaceAll("[^0-9]", "");
        if (expiryDigits.length() == 4) {
            expiryMonth = Integer.valueOf(expiryDigits.substring(0, 2));
            expiryYear = 2000 + Integer.parseInt(expiryDigits.substring(2));
        }
        return new Card(cardNumberEditText.getText().toString(), expiryMonth, expiryYear, cvcEditText.getText().toString());
    }

    // Each listener method is called when its field turns from incomplete to complete.
    private void updateCompletion() {
        Card card = buildCard();
        boolean cardNumberNowComplete = card.validateNumber();
        boolean expiryDateNowComplete = card.validateExpiryDate();
        boolean cvcNowComplete = card.validateCVC();
        boolean cardNumberBecameComplete = cardNumberNowComplete && !cardNumberComplete;
        boolean expiryDateBecameComplete = expiryDateNowComplete && !expiryDateComplete;
        boolean cvcBecameComplete = cvcNowComplete && !cvcComplete;
        cardNumberComplete = cardNumberNowComplete;
        expiryDateComplete = expiryDateNowComplete;
        cvcComplete = cvcNowComplete;
        if (cardInputListener == null) {
            return;
        }
        if (cardNumberBecameComplete) {
            cardInputListener.onCardComplete();
        }
        if (expiryDateBecameComplete) {
            cardInputListener.onExpirationComplete();
        }
        if (cvcBecameComplete) {
            cardInputListener.onCvcComplete();
        }
    }
}
