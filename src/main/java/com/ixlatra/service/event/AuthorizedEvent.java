package com.ixlatra.service.event;

/** Posted on the app's event bus once the device is authorized and the authorized tier runs. */
public class AuthorizedEvent {
}
