// Stand-in for an AdColony video ad for one zone (shrunk name): a(listener) sets its listener,
// a_8() and b_5() (display options the stand-in has no use for) return the ad, a_10() is the
// zone's reward amount, b_7() shows it and reports to the listener on the main looper.
package com.jirbo.adcolony;

public class at {

    private final String zoneId;
    private an listener;

    public at(String zoneId) {
        this.zoneId = zoneId;
    }

    public at a(an listener) {
        this.listener = listener;
        return this;
    }

    public at a_8() {
        return this;
    }

    public at b_5() {
        return this;
    }

    public int a_10() {
        return ak.reward(zoneId);
    }

    public void b_7() {
        final al ad = new al(!ak.hasAd(zoneId), ak.paused);
        final int amount = a_10();
        ak.post(() -> {
            if (ad.a() || ad.b()) {
                if (listener != null) {
                    listener.onAdColonyAdAttemptFinished(ad);
                }
                return;
            }
            if (listener != null) {
                listener.onAdColonyAdStarted(ad);
            }
            for (am rewardListener : ak.rewardListeners) {
                rewardListener.onAdColonyV4VCReward(new av(amount > 0));
            }
            if (listener != null) {
                listener.onAdColonyAdAttemptFinished(ad);
            }
        });
    }
}
