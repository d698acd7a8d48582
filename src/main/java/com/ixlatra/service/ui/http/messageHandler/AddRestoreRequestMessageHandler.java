/*
 * Turns an AddRestoreMessage into a restore job queued with BackupService at normal priority. The
 * REST post path parses the raw body and serialises the answer itself. The static addRestore is
 * shared with LegacyHttpHandler, so both endpoints queue jobs the same way and return an empty
 * AddRestoreResponseMessage.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.model.RestorePriority;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.service.backup.BackupService;

import jakarta.servlet.http.HttpServletRequest;

/** The /v1/AddRestore handler: the posted {@link AddRestoreMessage} becomes a restore job in the restore queue. */
public class AddRestoreRequestMessageHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;

    public AddRestoreRequestMessageHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) {
        // Reading and writing each use a Gson built from RestJsonBuilder, so the answer follows
        // the same JSON conventions as the request.
        final AddRestoreMessage message = new RestJsonBuilder().create().fromJson(params.getRawJson(), AddRestoreMessage.class);
        return new HttpResponse(new RestJsonBuilder().create().toJson(addRestore(app, message)));
    }

    /** Builds the restore job the message asks for (a message with a missing field is a bad request) and queues it. */
    public static AddRestoreResponseMessage addRestore(final CPService app, final AddRestoreMessage message) {
        // The job is built from the message, the app and the messaging settings provider before it
        // is handed to the backup service; if building throws, nothing is queued and no response
        // is made.
        DependencyInjectionBridge.getDependency(BackupService.class).addRestore(
                message.createRestoreJob(app, DependencyInjectionBridge.getDependency(IMessagingSettingProvider.class)),
                RestorePriority.NORMAL);
        return new AddRestoreResponseMessage();
    }
}
