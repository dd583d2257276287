// Stand-in for the AppsFlyer SDK's obfuscated class s and its conversion-data callback s.c.
package com.appsflyer;

import java.util.Map;

public final class s {

    public interface c {
        void ˊ(Map<String, String> conversionData);

        void ˎ(String error);
    }
}
