/*
 * Base handler for the REST endpoints. getResponse checks the token, picks the overridable method
 * from the HTTP verb, and derives that method's arguments from the request path, query or body.
 * Subclasses override only the verbs they serve; the defaults throw MethodNotAllowedException,
 * which becomes 405.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.renrilin.core.CommandException;
import com.renrilin.service.IClientRuntimeService;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The base of the REST handlers. A request needs a valid token (unless HTTP auth is disabled or the
 * handler's {@link #checkAuthorized} lets it through); then GET goes to {@link #get}, POST to
 * {@link #post} and PUT to {@link #put}, with the id that follows the handler's path. A method the handler
 * does not serve answers 405.
 */
public abstract class ARestHandler extends AHttpHandler {
    private static final long serialVersionUID = 1L;

    /** Runs commands against the app. */
    protected final transient IClientRuntimeService runtime;

    protected ARestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        // The runtime is taken once from the app at construction; being transient, it is not part
        // of the serialised handler.
        this.runtime = app.getRuntime();
    }

    @Override
    public HttpResponse getResponse(final HttpServletRequest request) throws CommandException {
        // The token check runs before the verb is looked at.
        if (!isHttpAuthDisabled()) {
            checkAuthorized(request);
        }
        final String method = request.getMethod();
        if ("GET".equalsIgnoreCase(method)) {
            return get(getId(request), new QueryParams(request));
        } else if ("POST".equalsIgnoreCase(method)) {
            // POST gets the whole request as well as the body, unlike PUT, which gets the id
            // instead.
            return post(readBody(request), request);
        } else if ("PUT".equalsIgnoreCase(method)) {
            return put(getId(request), readBody(request));
        }
        // Any other verb, such as DELETE or HEAD, is refused here; matching ignores case, but the
        // method name is reported as sent.
        throw new MethodNotAllowedException(method);
    }

    /**
     * @param id what follows the handler's path, e.g. "42" for .../Handler/42; null when nothing does
     */
    public HttpResponse get(final String id, final QueryParams queryParams) throws CommandException {
        throw new MethodNotAllowedException("GET");
    }

    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException, JsonParseException {
        throw new MethodNotAllowedException("POST");
    }

    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        throw new MethodNotAllowedException("PUT");
    }

    /**
     * Path info after the handler, minus one leading slash: a null path gives null, "/" gives
     * null, "/42" gives "42", and "/a/b" gives "a/b", since only the first slash is removed.
     */
    private static String getId(final HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return null;
        }
        final String id = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
        return id.isEmpty() ? null : id;
    }

    private static BodyParams readBody(final HttpServletRequest request) {
        try {
            // The whole body is read into a string before BodyParams wraps it; an I/O failure
            // becomes UncheckedIOException because getResponse declares only CommandException.
            return new BodyParams(convertStreamToString(request.getInputStream()));
        } catch (final IOException e) {
            throw new UncheckedIOException("Unable to read the request body", e);
        }
    }
}
