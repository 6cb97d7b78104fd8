/*
 * Wraps an Apache ResponseHandler so that each response first goes through
 * SNInstrumentation.handleResponse with this entry. The delegate then handles whatever response
 * that call returns, and a null delegate is rejected when the wrapper is built.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.beans.HttpInformationEntry;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public final class InstrumentedResponseHandler<T> implements ResponseHandler<T>
{
    
    private ResponseHandler<? extends T> delegate;
    
    private HttpInformationEntry entry;
    
    public InstrumentedResponseHandler(HttpInformationEntry httpInfoEntry,
            ResponseHandler<? extends T> delegate)
    {
        if (delegate == null)
        {
            throw new IllegalArgumentException("Response handler must not be null.");
        }
        this.entry = httpInfoEntry;
        this.delegate = delegate;
    }
    
    public T handleResponse(HttpResponse httpResponse)
            throws ClientProtocolException, IOException
    {
        // The delegate receives the returned response, which may differ from the one passed in.
        HttpResponse response = SNInstrumentation.handleResponse(httpResponse, this.entry);
        return this.delegate.handleResponse(response);
    }
}
