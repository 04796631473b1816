// Stand-in for com.google.firebase.auth.FirebaseUser: an anonymous user.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
