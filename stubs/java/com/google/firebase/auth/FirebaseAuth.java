package com.google.firebase.auth;

/**
 * Stand-in for Firebase sign-in, which no registry serves and which is not rebuilt here: the app
 * signs in through its own backend, so nobody is ever signed in to this one and signOut only
 * forgets the (absent) user.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
