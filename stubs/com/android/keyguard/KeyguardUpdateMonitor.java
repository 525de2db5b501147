/*
 * Stand-in for SystemUI's KeyguardUpdateMonitor (not on this machine): only the face-unlock
 * check the module hooks. Left alone, SystemUI would listen for a face.
 */
package com.android.keyguard;

public class KeyguardUpdateMonitor {
    public boolean shouldListenForFace() {
        return true;
    }
}
