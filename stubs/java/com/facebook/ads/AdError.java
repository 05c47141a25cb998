/*
 * Stand-in for the Facebook Audience Network error type (com.facebook.ads).
 */
package com.facebook.ads;

public class AdError {
}
