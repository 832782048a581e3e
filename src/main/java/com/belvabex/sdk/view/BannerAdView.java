/*
 * Banner ad view: each of the three constructors builds the AdView base, then sets the placement
 * type to banner, including the constructor used for layout inflation with attributes.
 */
package com.belvabex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

public class BannerAdView extends AdView {

	public BannerAdView(Context context) {
		super(context);
		this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeBanner);
	}

	public BannerAdView(Context context, AdViewListener adViewListener) {
		super(context, adViewListener);
		this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeBanner);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setCurrentPlacementAdType(PlacementAdType.PlacementAdTypeBanner);

	}

}
