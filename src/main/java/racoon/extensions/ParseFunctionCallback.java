/*
 * Carries a call outcome: success starts false and result starts empty.
 */
package racoon.extensions;

class ParseFunctionCallback
{
	public boolean success = false;	
	public String result = "";
}
