// Stand-in for the Realex Payments HPP Android SDK's com.realexpayments.hpp.HPPManagerListener, not the real
// library: what the Activity hosting the hosted payment page must implement.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {
    void hppManagerCompletedWithResult(T result);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
