// Stand-in for the ads SDK: a request for an ad; nothing goes on the network.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
