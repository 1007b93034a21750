/*
 * Stand-in for the Android Market licensing library's callback interface (outside code that can't
 * be had here), with only the members the app implements and uses.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        /**
         * The real library's ApplicationErrorCode has more codes than NOT_MARKET_MANAGED.
         */
        NOT_MARKET_MANAGED
    }
}
