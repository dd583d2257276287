/*
 * Single-method callback that is handed the running Application object.
 */
package com.zalvera.nativeservices.core;

import android.app.Application;

public interface ApplicationInitListener {

    void onInitialized(Application application);

}
