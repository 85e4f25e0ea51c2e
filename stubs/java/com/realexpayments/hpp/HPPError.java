// Stand-in for the Realex Payments HPP Android SDK's com.realexpayments.hpp.HPPError, not the real library:
// an error of the hosted payment page.
package com.realexpayments.hpp;

public class HPPError extends RuntimeException {

    public HPPError(String message) {
        super(message);
    }
}
