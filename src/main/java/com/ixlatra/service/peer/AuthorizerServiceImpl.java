/*
 * An implementation of AuthorizerService that adds no members.
 */
package com.ixlatra.service.peer;

public class AuthorizerServiceImpl implements AuthorizerService {
}
