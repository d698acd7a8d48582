/*
 * Subclasses the base REST handler with no overrides, passing the app and token authorizer
 * straight through. The companion object only fixes the serialization id.
 */
package com.renrilin.service.settings

import com.ixlatra.service.CPService
import com.ixlatra.service.ui.http.HttpTokenAuthorizer
import com.ixlatra.service.ui.http.rest.ARestHandler

/** Mounted by the UI server. The base REST handler: it needs a token and answers 405 to every method. */
class SettingRestHandler(app: CPService, httpAuthorizer: HttpTokenAuthorizer) : ARestHandler(app, httpAuthorizer) {
    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
