// Stand-in for the Fyber (SponsorPay) currency server error (shrunk name): a() is its message.
package com.sponsorpay.publisher.a;

public class a_2 {
    private final String message;

    public a_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
