/*
 * Stand-in for the ad SDK's ad manager type, which cannot be had here: loads no ad.
 */
package com.adincube.sdk.m.c;

public final class b {
    public void b() {
    }
}
