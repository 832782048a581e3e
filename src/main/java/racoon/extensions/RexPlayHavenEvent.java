/*
 * Integer codes that RexPlayHaven puts first in each event pair and the game reads back through
 * GetEventType.
 */
package racoon.extensions;

class RexPlayHavenEvent {

    // Content events
    public static int CONTENT_LOADED = 1;
    public static int CONTENT_FAILED_TO_LOAD = 2;

    // RewardListener
    public static int RECEIVED_REWARD = 3;

    // VgpListener
    public static int RECEIVED_VGP = 4;

    // View events
    public static int VIEW_DISMISSED = 5;
    public static int VIEW_FAILED = 6;

}
