/*
 * Stand-in for the AdMob SDK's AdRequest, which can't be had here; ad services are not rebuilt.
 * Only the Gender enum that the app names is kept.
 */
package com.google.ads;

public class AdRequest {

	public enum Gender {
		MALE, FEMALE
	}
}
