// Stand-in for the billing service (in-app billing helper): the result of a billing operation, a response code and a message.
package com.ixtafen.guoj.canvas.utils.billing;

/**
 * Response codes the app switches on: 0 ok, 1 user cancelled, 3 billing unavailable, 6 error,
 * 7 item already owned, 8 item not owned, -1005 user cancelled (helper side).
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
