package com.renrilin.service.auth;

import com.google.common.util.concurrent.Service;

/** The universal tier's service that brings the authority connection back. */
public interface AuthorityReconnectService extends Service {
}
