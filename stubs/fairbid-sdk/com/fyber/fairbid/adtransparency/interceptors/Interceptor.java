// Stand-in for the com.fyber:fairbid-sdk module, which no registry serves: the bridge that IronSourceInjector registers.
package com.fyber.fairbid.adtransparency.interceptors;

public class Interceptor {

    public static class LoadListener {
    }
}
