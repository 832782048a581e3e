// Stand-in for the Fyber (SponsorPay) currency delta (shrunk name): a() is the coins earned.
package com.sponsorpay.publisher.a;

public class e {
    private final double coins;

    public e(double coins) {
        this.coins = coins;
    }

    public double a() {
        return coins;
    }
}
