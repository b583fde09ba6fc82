// Stand-in for the Facebook Audience Network interface Ad: a marker type; no ad ever exists.
package com.facebook.ads;

public interface Ad {
}
