// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: developer mode is off.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
