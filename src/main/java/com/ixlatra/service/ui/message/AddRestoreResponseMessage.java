/*
 * Declares no fields. Only its type and its interfaces carry meaning: a service message that
 * travels over HTTP.
 */
package com.ixlatra.service.ui.message;

import java.io.Serializable;

/**
 * The answer to an {@link AddRestoreMessage}.
 */
public class AddRestoreResponseMessage implements IServiceMessage, IHttpMessage, Serializable {
    private static final long serialVersionUID = 1L;
}
