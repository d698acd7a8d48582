package com.renrilin.service.io;

/** The message agent that answers file-system requests from the authority; the authorized tier lists it for the peer layer. */
public class FileSystemAgent {
}
