// Stand-in for a response of Facebook's Graph service, which can't be had here.
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    public GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
