/* Stand-in for the Play in-app billing helper's result (see BillingHelper). */
package com.draviria.apple1.store;

public class BillingResult {

    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
