// Stand-in for AdColony's V4VC (reward) listener (shrunk name).
package com.jirbo.adcolony;

public interface am {

    void onAdColonyV4VCReward(av reward);
}
