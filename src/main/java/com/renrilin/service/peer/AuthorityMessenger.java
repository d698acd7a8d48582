package com.renrilin.service.peer;

/** Sends messages to the authority; the app hands it to the authorized tier. */
public class AuthorityMessenger {
}
