/*
 * Two integer codes marking a call as succeeded or failed.
 */
package racoon.extensions;

class ParseEvent
{
	public static int PARSE_CALL_SUCCESS = 1;	
	public static int PARSE_CALL_FAILED = 2;
}
