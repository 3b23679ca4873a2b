package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (no registry here serves that SDK). It carries
 * nothing: the stand-in AdView loads no ad.
 */
public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
