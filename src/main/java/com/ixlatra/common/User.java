/*
 * Immutable, serializable record of a user's id, login name, and first and last names, fixed at
 * construction.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * A user known to the authority.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int userId;
    private final String username;
    private final String firstName;
    private final String lastName;

    public User(final int userId, final String username, final String firstName, final String lastName) {
        this.userId = userId;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        // Prints only the id and the username and leaves the names out, e.g. User[7, jdoe].
        return "User[" + userId + ", " + username + "]";
    }
}
