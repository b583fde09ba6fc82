// Stand-in for the Facebook Audience Network class AdError: an empty error type; nothing ever reports one.
package com.facebook.ads;

public class AdError {
}
