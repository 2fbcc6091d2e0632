// Stand-in for Google's ad library, which the registries here do not serve.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
}
