/*
 * Exception carrying a BillingResult. All constructors funnel into the (BillingResult, Exception)
 * one, which uses the result's combined message as the exception message and keeps the result for
 * getResult(). The code-and-message constructors build the BillingResult themselves.
 */
package com.lorrelio.manly_pro.utils.showme;

public class IabException extends Exception {
    BillingResult mResult;

    public IabException( BillingResult r) {
        this( r, null);
    }

    public IabException(int response, String message) {
        this( new BillingResult(response, message));
    }
    public IabException( BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public BillingResult getResult() { return mResult; }
}
