package com.ixlatra.service;

/** Password hash utilities; the universal module makes its one implementation eagerly. */
public interface IPasswordHashUtils {
}
