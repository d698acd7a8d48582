package com.ixlatra.service.ui.http;

/** The session of a UI request that came over HTTP; its answer goes back on the same HTTP exchange. */
public class HttpSession {
}
