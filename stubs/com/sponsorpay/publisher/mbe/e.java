// Stand-in for the Fyber (SponsorPay) BrandEngage offer listener (shrunk name).
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface e {
    void onSPBrandEngageOffersAvailable(Intent intent);

    void onSPBrandEngageOffersNotAvailable();

    void onSPBrandEngageError(String message);
}
