// Stand-in for AdColony's ad listener (shrunk name): an ad started, an attempt to show it ended.
package com.jirbo.adcolony;

public interface an {

    void onAdColonyAdStarted(al ad);

    void onAdColonyAdAttemptFinished(al ad);
}
