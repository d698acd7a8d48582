package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * A message between the UI and the service.
 */
public interface IServiceMessage extends IMessage {
}
