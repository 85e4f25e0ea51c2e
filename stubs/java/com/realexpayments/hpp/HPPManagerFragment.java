// Stand-in for the Realex Payments HPP Android SDK's com.realexpayments.hpp.HPPManagerFragment, not the real
// library: a billing stand-in for the hosted payment page. It needs its Activity to be an
// HPPManagerListener, shows the payment it stands for and a Cancel button, and never completes a payment:
// Cancel removes the page and tells the listener hppManagerCancelled().
package com.realexpayments.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HPPManagerFragment extends Fragment {

    private HPPManagerListener<?> listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof HPPManagerListener)) {
            throw new ClassCastException(activity.toString() + " must implement HPPManagerListener");
        }
        listener = (HPPManagerListener<?>) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(inflater.getContext());
        description.setText("Hosted payment page " + arguments.getString("HPP_URL") + "\nAmount " + arguments.getString("AMOUNT") + " " + arguments.getString("CURRENCY"));
        layout.addView(description);
        Button cancelButton = new Button(inflater.getContext());
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HPPManagerListener<?> cancelledListener = listener;
                getFragmentManager().beginTransaction().remove(HPPManagerFragment.this).commit();
                cancelledListener.hppManagerCancelled();
            }
        });
        layout.addView(cancelButton);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
