/*
 * Integer event type codes for RexNotification's event queue.
 */
package racoon.extensions;

class RexNotificationEvent {
	public static int RECEIVE_NOTIFICATION = 1;
	public static int NOTIFICATION_READY = 2;
}
