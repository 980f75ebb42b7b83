/*
 * Pairs a billing response code with readable text. A null or blank message is replaced by
 * IabHelper's description of the code; otherwise the description is appended, so "X" becomes "X
 * (response: " + description + ")".
 */
package com.lorrelio.manly_pro.utils.showme;

public class BillingResult {
    int responseCode;
    String message;
    public BillingResult(int response, String message) {

        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message =  IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " +  IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() { return message; }

    @Override public String toString() { return "IabResult: " + getMessage(); }
}
