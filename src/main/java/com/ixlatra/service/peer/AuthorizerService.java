package com.ixlatra.service.peer;

/** The universal tier's access to authorization; the universal module makes its one implementation eagerly. */
public interface AuthorizerService {
}
