/*
 * Stand-in for the AdMob SDK: the size of a banner: its height in density-independent pixels.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
