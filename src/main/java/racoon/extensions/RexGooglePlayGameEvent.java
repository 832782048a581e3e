/*
 * Integer event codes that RexGooglePlayGame queues for sign-in success and failure.
 */
package racoon.extensions;

class RexGooglePlayGameEvent {
	public static int SIGNIN_SUCCEEDED = 1;
	public static int SIGNIN_FAILED = 2;
}
