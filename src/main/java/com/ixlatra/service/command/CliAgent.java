package com.ixlatra.service.command;

/** The message agent that takes command-line requests from the authority; the authorized tier lists it for the peer layer. */
public class CliAgent {
}
