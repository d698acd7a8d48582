package com.renrilin.service.storage;

/** The platform tier's validator of the authorized storage; the platform module binds it by name only. */
public class AuthorizedStorageValidator {
}
