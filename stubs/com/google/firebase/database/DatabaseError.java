/* Stand-in for the Firebase Realtime Database SDK's DatabaseError (see FirebaseDatabase). The
 * in-memory tree has no access rules or connection, so no error is ever reported. */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
