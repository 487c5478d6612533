// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// MainActivity calls, and it fetches and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	public static void initialize(Context context, String appId) {
	}
}
