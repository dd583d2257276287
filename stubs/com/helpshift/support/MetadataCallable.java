// Stand-in for the Helpshift SDK's MetadataCallable.
package com.helpshift.support;

public interface MetadataCallable {

    Metadata call();
}
