// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// MainActivity calls, and it fetches and shows no ads.
package com.google.android.gms.ads;

public abstract class AdListener {
}
