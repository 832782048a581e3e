// Stand-in for the Fyber (SponsorPay) virtual currency listener (shrunk name).
package com.sponsorpay.publisher.a;

public interface b {
    void onSPCurrencyServerError(a_2 error);

    void onSPCurrencyDeltaReceived(e delta);
}
