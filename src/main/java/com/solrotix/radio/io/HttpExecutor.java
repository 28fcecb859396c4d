/*
 * Wraps an HTTP client and a content resolver for fetching and applying API responses. executeGet
 * builds a GET request and passes it to execute, which checks the status and reads the body into a
 * string with JsonHelper. execute then hands that string to an optional ApiHandler, which parses
 * it and applies it to the provider. The raw body is returned either way, so callers get it
 * whether or not a handler ran.
 */
package com.solrotix.radio.io;

import android.content.ContentResolver;

import com.solrotix.radio.util.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpExecutor {
	
	private final HttpClient mHttpClient;
    private final ContentResolver mResolver;

    public HttpExecutor(HttpClient httpClient, ContentResolver resolver) {
        mHttpClient = httpClient;
        mResolver = resolver;
    }

    public ContentResolver getResolver() {
        return mResolver;
    }

    /**
     * Fetch and parse the given URL.  Will apply using our {@link ApiHandler} if
     * provided.
     * @throws HandlerException
     */
    public String executeGet(String url, ApiHandler handler) throws ApiHandler.HandlerException {
        final HttpUriRequest request = new HttpGet(url);
        
        return execute(request, handler);
    }

    /**
     * 302 and 401 return the status code as a string without reading the body or running the
     * handler. Any other non-200 status throws HandlerException.
     */
    public String execute(HttpUriRequest request, ApiHandler handler) throws ApiHandler.HandlerException {

        // IOExceptions from the client, from reading the body or from closing the stream are
        // rewrapped with the request line. HandlerException is itself an IOException, so it is
        // caught first and rethrown unchanged.
        try {
            
            final HttpResponse resp = mHttpClient.execute(request);
            final int status = resp.getStatusLine().getStatusCode();
            
            if (status != 200) {
            	if (status == 302) { return "302"; }
            	if (status == 401) { return "401"; }
            	throw new ApiHandler.HandlerException("Unexpected server response " + resp.getStatusLine()
                        + " for " + request.getRequestLine());
            }

            final InputStream input = resp.getEntity().getContent();
            final String response = JsonHelper.readJsonResponse(input);

            try {
                // A null handler just fetches the body. The finally block closes the stream even
                // when the handler throws.
                if (handler != null) handler.parseAndApply(response, mResolver);
            } finally {
                if (input != null) input.close();
            }
            return response;
        } catch (ApiHandler.HandlerException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiHandler.HandlerException("Problem reading remote response for " + request.getRequestLine(), e);
        } 

    }

}
