/*
 * Implements the password hash interface with no members of its own.
 */
package com.ixlatra.service;

public class PasswordHashUtils implements IPasswordHashUtils {
}
