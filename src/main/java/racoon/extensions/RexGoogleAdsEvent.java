/*
 * Codes queued by RexGoogleAds when a banner loads or fails to load.
 */
package racoon.extensions;

class RexGoogleAdsEvent 
{
    public static int BANNER_AVAILABLE 		    = 1;
    public static int BANNER_NOT_AVAILABLE	    = 2;
}
