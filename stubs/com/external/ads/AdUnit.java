// Stand-in for the outside ad network SDK's ad interface (the audience-network banner SDK, not served here),
// which the app names com.external.ads.AdUnit (and, shortened, com.c.a.a_2).
package com.external.ads;

public interface AdUnit {
}
