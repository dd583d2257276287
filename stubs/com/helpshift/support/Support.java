// Stand-in for the Helpshift SDK's Support: keeps the metadata callback that the SDK calls when a conversation starts.
package com.helpshift.support;

public final class Support {

    private static MetadataCallable metadataCallback;

    private Support() {
    }

    public static void setMetadataCallback(MetadataCallable callable) {
        metadataCallback = callable;
    }

    public static MetadataCallable getMetadataCallback() {
        return metadataCallback;
    }
}
