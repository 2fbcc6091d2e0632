// Stand-in for Google's ad library, which the registries here do not serve: a request that asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
