// Stand-in for com.google.firebase.auth.AuthResult: the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
