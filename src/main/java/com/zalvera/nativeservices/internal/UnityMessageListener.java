/*
 * Callback contract that receives a method name with its string message.
 */
package com.zalvera.nativeservices.internal;

public interface UnityMessageListener {

	void OnMessage(String method, String message);

}
