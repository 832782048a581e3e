// Stand-in for AdColony's ad availability listener (shrunk name).
package com.jirbo.adcolony;

public interface au {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
