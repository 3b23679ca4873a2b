package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner size: only the smart banner the app asks for, a
 * full-width strip 50 px high.
 */
public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int m_heightPixels;

	private AdSize(int heightPixels) {
		m_heightPixels = heightPixels;
	}

	public int getHeightInPixels() {
		return m_heightPixels;
	}
}
