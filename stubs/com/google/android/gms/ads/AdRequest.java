// Stand-in for Google's ads SDK ad request (not served by the registries here). Only the members
// that Main uses.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
