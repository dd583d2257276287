// Stand-in for the Helpshift SDK's Metadata: the custom metadata and tags sent with a conversation.
package com.helpshift.support;

import java.util.Map;

public class Metadata {

    private final Map data;
    private final String[] tags;

    public Metadata(Map data, String[] tags) {
        this.data = data;
        this.tags = tags;
    }

    public Map getData() {
        return data;
    }

    public String[] getTags() {
        return tags;
    }
}
