/* STAND-IN for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which is not served here: only the members that the app calls. */
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
    InvalidInitException(String message) {
        super(message);
    }
}
