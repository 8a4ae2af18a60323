/*
 * Stand-in for the AdMob SDK (an ad service that can't be had here): a request for a new ad.
 */
package com.google.ads;

public class AdRequest {
}
