/*
 * Receives each message for Unity as a method name plus its text.
 */
package com.zalvera.nativeservices.internal;

/**
 * Implemented by Unity (an AndroidJavaProxy) and handed to Utils.registerUnityMessageListener.
 */
public interface UnityMessageListener {
    void OnMessage(String method, String message);
}
