/*
 * Servlet base class where subclasses implement getResponse and service is the single entry for
 * every HTTP method. service turns the answer or the exception into a status, a JSON content type,
 * UTF-8 encoding and the body. Error bodies are built by errorResponse from an ErrorResponse
 * through one shared Gson. Helpers give subclasses the token check, whether the UI runs on another
 * machine and the request body as text.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * The servlet base of the UI server's handlers. Every request, whatever its method, goes to
 * {@link #getResponse}; what that answers is written back as JSON. A failure becomes an error status with
 * a JSON body {@code {"errors":[NAME],"message":...}}:
 * <ul>
 * <li>{@link HttpException}: its status (400 BAD_REQUEST, 401 UNAUTHORIZED, 405 METHOD_NOT_ALLOWED), and
 * its message;</li>
 * <li>a JSON body that does not parse: 400 BAD_REQUEST;</li>
 * <li>{@link CommandException}: 500 with the error it names (else SYSTEM), and its message;</li>
 * <li>anything else: 500 SYSTEM, without details.</li>
 * </ul>
 */
public abstract class AHttpHandler extends HttpServlet {
    /**
     * HttpServlet is Serializable, which is why the version id is fixed here and the fields below
     * are transient.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(AHttpHandler.class, "UI:: ");
    /**
     * One Gson shared by all handlers for error bodies.
     */
    private static final Gson gson = new RestJsonBuilder().create();

    /** The names of the errors this base answers with. */
    private enum Error {
        BAD_REQUEST, UNAUTHORIZED, METHOD_NOT_ALLOWED, SYSTEM
    }

    /**
     * Transient, so these are left out if the servlet is serialized.
     */
    protected final transient CPService app;
    protected final transient HttpTokenAuthorizer httpAuthorizer;

    protected AHttpHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        this.app = app;
        this.httpAuthorizer = httpAuthorizer;
    }

    /**
     * Answers one request. The exceptions named in the class comment become error responses.
     */
    public abstract HttpResponse getResponse(HttpServletRequest request) throws CommandException;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        HttpResponse answer;
        // JsonParseException is a RuntimeException, so its catch has to come before the
        // RuntimeException catch, which would otherwise also take it.
        try {
            answer = getResponse(request);
        } catch (final HttpException e) {
            log.info("{} {} answered {}: {}", request.getMethod(), request.getRequestURI(), e.getStatus(), e.getMessage());
            // The status stays as thrown, and errorFor gives its name: 405 becomes
            // METHOD_NOT_ALLOWED, while 404 would keep status 404 with the name SYSTEM.
            answer = errorResponse(e.getStatus(), errorFor(e.getStatus()), e.getMessage());
        } catch (final JsonParseException e) {
            log.info("{} {}: the JSON body does not parse: {}", request.getMethod(), request.getRequestURI(), e.getMessage());
            answer = errorResponse(HttpServletResponse.SC_BAD_REQUEST, Error.BAD_REQUEST, "Invalid JSON");
        } catch (final CommandException e) {
            log.warnWithDebugStack("{} {} failed: {}", e, request.getMethod(), request.getRequestURI(), e.getMessage());
            // The error the exception names is used as it is; only a null one becomes SYSTEM.
            answer = errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getError() != null ? e.getError() : Error.SYSTEM, e.getMessage());
        } catch (final RuntimeException e) {
            log.error("{} {} failed", request.getMethod(), request.getRequestURI(), e);
            // The exception and its stack go only to the log.
            answer = errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Error.SYSTEM, null);
        }
        response.setStatus(answer.getStatus());
        // Content type and encoding are set before getWriter, as the servlet API requires for the
        // writer to use UTF-8.
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // A null body sends only the status and headers.
        if (answer.getBody() != null) {
            response.getWriter().write(answer.getBody());
        }
    }

    /** Whether the UI server asks for no token. */
    protected boolean isHttpAuthDisabled() {
        // Goes through the app's UI controller, so it reads the property at each call.
        return app.getUI().isHttpAuthDisabled();
    }

    /**
     * Refuses a request without a valid token. A handler that needs none overrides this.
     */
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        // The decision rests with the HttpTokenAuthorizer.
        if (!httpAuthorizer.isAuthorized(request)) {
            throw new UnauthorizedException("A valid token is required");
        }
    }

    /**
     * Whether the UI that sent the request runs on another machine, that is, the request did not come
     * from a loopback address.
     */
    public static boolean isRemoteUISession(final HttpServletRequest request) {
        try {
            // For an IP literal, which a remote address normally is, getByName only parses it and
            // does no DNS lookup.
            return !InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
        } catch (final UnknownHostException e) {
            // An address that can't be parsed counts as remote.
            return true;
        }
    }

    /** Reads the stream to its end as UTF-8 text. */
    public static String convertStreamToString(final InputStream in) throws IOException {
        // Reads the whole stream into memory and does not close it.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Error errorFor(final int status) {
        // Only these three statuses have names; every other status maps to SYSTEM.
        switch (status) {
            case HttpServletResponse.SC_BAD_REQUEST:
                return Error.BAD_REQUEST;
            case HttpServletResponse.SC_UNAUTHORIZED:
                return Error.UNAUTHORIZED;
            case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
                return Error.METHOD_NOT_ALLOWED;
            default:
                return Error.SYSTEM;
        }
    }

    private static HttpResponse errorResponse(final int status, final Enum<?> error, final String message) {
        return new HttpResponse(status, gson.toJson(new ErrorResponse(error, message)));
    }

    private static final class ErrorResponse extends ARestResponse {
        private final String message;

        /**
         * addError records the error's name, which becomes the "errors" member of the body.
         */
        private ErrorResponse(final Enum<?> error, final String message) {
            this.message = message;
            addError(error);
        }
    }
}
