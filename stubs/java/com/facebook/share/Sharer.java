// Stand-in for the Facebook share SDK interface Sharer: only its Result type is used.
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
