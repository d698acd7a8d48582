package com.renrilin.service.peer;

/** Sends messages to the default peer, the authority; the app is it. */
public interface IDefaultMessenger {
}
