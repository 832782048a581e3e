/*
 * Event codes RexAdColony queues, read back through its GetEventType.
 */
package racoon.extensions;

class RexAdColonyEvent
{
	public static int EARN_REWARDS 			= 1;
	public static int VIDEO_COMPLETE 		= 2;
	public static int VIDEO_FAILED 			= 3;
}
