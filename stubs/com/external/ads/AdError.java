// Stand-in for the outside ad network SDK's error object (not served here), which the app names
// com.external.ads.AdError (and, shortened, com.c.a.c_2). The stand-in never fails, so it is never made.
package com.external.ads;

public class AdError {
}
