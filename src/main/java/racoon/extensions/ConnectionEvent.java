/*
 * Integer codes marking a RexConnection load as completed or failed.
 */
package racoon.extensions;

class ConnectionEvent
{
	public static int LOAD_COMPLETE 		= 1;
	public static int LOAD_FAILED 			= 2;
}
