/*
 * Stand-in for the ad SDK's Ad type (the ad service is not rebuilt here): what the activities'
 * listener callbacks are handed.
 */
package com.google.ads;

public interface Ad {
}
