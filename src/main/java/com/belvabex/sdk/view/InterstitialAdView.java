/*
 * Interstitial ad view: each constructor, whether given a listener, only a context, or layout
 * attributes, first builds the AdView base and then sets the placement type to interstitial.
 */
package com.belvabex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

public class InterstitialAdView extends AdView { 

	public InterstitialAdView(Context context, AdViewListener adViewListener) {
		super(context, adViewListener);
        this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeInterstitial);

	}

	public InterstitialAdView(Context context) {
		super(context);
        this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeInterstitial);

	}
	
	public InterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeInterstitial);
	}

}
