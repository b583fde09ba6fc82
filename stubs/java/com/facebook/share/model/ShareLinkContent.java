// Stand-in for the Facebook share SDK class ShareLinkContent: only its class literal is used (for ShareDialog.canShow).
package com.facebook.share.model;

public final class ShareLinkContent {
    private ShareLinkContent() {
    }
}
