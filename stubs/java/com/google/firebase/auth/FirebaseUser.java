package com.google.firebase.auth;

/**
 * Stand-in for a Firebase signed-in user (see FirebaseAuth); it carries nothing.
 */
public class FirebaseUser {
}
