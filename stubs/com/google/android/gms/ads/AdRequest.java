// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// MainActivity calls, and it fetches and shows no ads.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
