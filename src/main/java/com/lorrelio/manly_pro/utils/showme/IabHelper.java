package com.lorrelio.manly_pro.utils.showme;

/**
 * Response codes of the billing service and of BillingHelper's own checks, as text for
 * BillingResult.
 */
public class IabHelper {

    /** Thrown when an inventory load is asked for while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User canceled";
            case 2: return "2:Service unavailable";
            case 3: return "3:Billing unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer error";
            case 6: return "6:Error";
            case 7: return "7:Item already owned";
            case 8: return "8:Item not owned";
            case -1002: return "-1002:Bad response received";
            case -1003: return "-1003:Purchase signature verification failed";
            default: return code + ":Unknown";
        }
    }
}
