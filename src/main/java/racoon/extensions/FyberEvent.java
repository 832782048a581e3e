/*
 * Distinct integer codes 1 to 6 covering coin earnings, video outcomes and offer availability.
 */
package racoon.extensions;

class FyberEvent
{
	public static int EARN_COINS 			= 1;
	public static int VIDEO_COMPLETE 		= 2;
	public static int VIDEO_FAILED 			= 3;
	public static int VIDEO_ABORTED			= 4;
	public static int OFFERS_AVAILABLE 		= 5;
	public static int OFFERS_NOT_AVAILABLE 	= 6;
}
