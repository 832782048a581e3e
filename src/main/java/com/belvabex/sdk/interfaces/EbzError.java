/*
 * Reasons a load fails, passed to a listener's onLoadFail.
 */
package com.belvabex.sdk.interfaces;

public enum EbzError {
    EbzNoAdsAvailable,
    EbzAdServerBadResponse,
    EbzAdServerError,
    EbzNetworkError,
    EbzAdFailsToLoad
}
