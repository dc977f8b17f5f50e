/* STAND-IN for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which is not served here: only the members that the app calls. */
package com.adobe.marketing.mobile;

import java.util.Map;

public class Identity {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Identity");
    }

    public static void syncIdentifiers(Map<String, String> identifiers, VisitorID.AuthenticationState authenticationState) {
        MobileCore.hit("syncIdentifiers " + identifiers + " " + authenticationState);
    }
}
