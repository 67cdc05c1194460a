// Stand-in for the com.fyber:fairbid-sdk module, which no registry serves: the class that FairBidInjector rewrites.
package com.fyber;

public class FairBid {
}
