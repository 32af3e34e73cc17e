// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// Written from this app's calls; the error every stand-in SDK call throws.
package com.vdt.face_recognition.sdk;

public class SDKException extends RuntimeException {
    public SDKException(String message) {
        super(message);
    }
}
