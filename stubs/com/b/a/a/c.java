// Stand-in for the ad SDK's shrunk HTTP response handler: answers of a_2 arrive here on the main looper.
package com.b.a.a;

import org.apache.http.Header;

public abstract class c {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /** statusCode is 0 when no answer came. */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
