/*
 * Wraps an existing HttpsURLConnection and forwards the overridden calls to it, while filling in
 * an HttpInformationEntry for the request. The constructor passes the URL and entry to
 * SNInstrumentation.getRequestInfo and adds the entry's two trace headers to the request. Calls
 * that can throw pass their exception to SNInstrumentation.getException and then rethrow it
 * unchanged, so callers see the same failure. A successful getInputStream or getContent, or a
 * getResponseCode other than 200, runs reportEntry. reportEntry copies the response into the entry
 * and syncs it, and the entryReported flag limits this to once per wrapper.
 */
package com.mivaro.statistics.tools;

import android.annotation.TargetApi;

import com.mivaro.statistics.beans.HttpInformationEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class InstrumentedHttpsConnection extends HttpsURLConnection
{
    /**
     * The real connection that carries the request; the overrides read from and write to it rather
     * than to the superclass's own fields.
     */
    private HttpsURLConnection connection;
    
    /**
     * Record filled in for this request and passed to each SNInstrumentation call; the constructor
     * reads its trace header keys, so it must be supplied.
     */
    private HttpInformationEntry entry;
    
    /**
     * Set by the first reportEntry call, so later body reads or response code checks do not record
     * or sync the entry again.
     */
    private boolean entryReported = false;
    
    protected InstrumentedHttpsConnection(HttpsURLConnection connection,
            HttpInformationEntry httpInfoEntry)
    {
        // The superclass needs a URL; getURL() is served by the wrapped connection
        super(connection.getURL());
        this.connection = connection;
        this.entry = httpInfoEntry;
        // Passes the URL and entry to SNInstrumentation at construction time, before any network
        // activity on the wrapped connection.
        SNInstrumentation.getRequestInfo(this.connection.getURL(), this.entry);
        // HttpURLConnection refuses new request properties once it is connected, so the trace
        // headers must be attached here, before the caller triggers a connect.
        this.connection.setRequestProperty(httpInfoEntry.getHiro_trace_id_key(),
                httpInfoEntry.getHiro_trace_id());
        this.connection.setRequestProperty(httpInfoEntry.getHiro_trace_type_key(),
                httpInfoEntry.getHiro_trace_type());
    }
    
    @Override
    public String getCipherSuite()
    {
        return this.connection.getCipherSuite();
    }
    
    @Override
    public Certificate[] getLocalCertificates()
    {
        return this.connection.getLocalCertificates();
    }
    
    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
    {
        // Only SSLPeerUnverifiedException is caught; it is recorded in the entry and rethrown, so
        // the caller's handling is unchanged.
        try {
            return this.connection.getServerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
        
    }
    
    @Override
    public void disconnect()
    {
        this.connection.disconnect();
    }
    
    @Override
    public boolean usingProxy()
    {
        return this.connection.usingProxy();
    }
    
    @Override
    public void connect() throws IOException
    {
        // A connect failure is recorded but does not report the entry; reporting waits for a
        // response to be read.
        try {
            this.connection.connect();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
    }
    
    @Override
    public boolean getAllowUserInteraction()
    {
        return this.connection.getAllowUserInteraction();
    }
    
    @Override
    public int getConnectTimeout()
    {
        return this.connection.getConnectTimeout();
    }
    
    @Override
    public Object getContent() throws IOException
    {
        // Reporting happens only after the content is obtained; if the call throws, reportEntry is
        // skipped and the exception passed to getException is the only record.
        Object result;
        try {
            result = this.connection.getContent();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
        reportEntry();
        return result;
    }
    
    @Override
    public Object getContent(Class[] types) throws IOException
    {
        Object result;
        try {
            // Same recording as getContent(): a failure goes to getException and a success to
            // reportEntry.
            result = this.connection.getContent(types);
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
        reportEntry();
        return result;
    }
    
    @Override
    public HostnameVerifier getHostnameVerifier()
    {
        return this.connection.getHostnameVerifier();
    }
    
    @Override
    public Principal getLocalPrincipal()
    {
        return this.connection.getLocalPrincipal();
    }
    
    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        return this.connection.getPeerPrincipal();
    }
    
    @Override
    public SSLSocketFactory getSSLSocketFactory()
    {
        return this.connection.getSSLSocketFactory();
    }
    
    @Override
    public void setHostnameVerifier(HostnameVerifier v)
    {
        this.connection.setHostnameVerifier(v);
    }
    
    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf)
    {
        this.connection.setSSLSocketFactory(sf);
    }
    
    @Override
    public String getContentEncoding()
    {
        return this.connection.getContentEncoding();
    }
    
    @Override
    public int getContentLength()
    {
        return this.connection.getContentLength();
    }
    
    @Override
    public String getContentType()
    {
        return this.connection.getContentType();
    }
    
    @Override
    public long getDate()
    {
        return this.connection.getDate();
    }
    
    @Override
    public InputStream getErrorStream()
    {
        // Does not trigger reportEntry; a failed response gets reported through getResponseCode
        // when the caller checks the status.
        return this.connection.getErrorStream();
    }
    
    @Override
    public long getHeaderFieldDate(String field, long defaultValue)
    {
        return this.connection.getHeaderFieldDate(field, defaultValue);
    }
    
    @Override
    public boolean getInstanceFollowRedirects()
    {
        return this.connection.getInstanceFollowRedirects();
    }
    
    @Override
    public Permission getPermission() throws IOException
    {
        return this.connection.getPermission();
    }
    
    @Override
    public String getRequestMethod()
    {
        return this.connection.getRequestMethod();
    }
    
    @Override
    public int getResponseCode() throws IOException
    {
        // A 200 is not reported here; its report waits for getInputStream or getContent. For
        // example, a 404 runs reportEntry at once, while a 200 leaves entryReported false until
        // the body stream is opened.
        int result;
        try {
            result = this.connection.getResponseCode();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
        // Non-200 responses are reported right away
        if (result != 200)
        {
            reportEntry();
        }
        return result;
    }
    
    @Override
    public String getResponseMessage() throws IOException
    {
        try {
            // A failed message lookup is recorded, but it never triggers reportEntry.
            return this.connection.getResponseMessage();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
    }
    
    @Override
    public void setChunkedStreamingMode(int chunkLength)
    {
        this.connection.setChunkedStreamingMode(chunkLength);
    }
    
    @Override
    public void setFixedLengthStreamingMode(int contentLength)
    {
        this.connection.setFixedLengthStreamingMode(contentLength);
    }
    
    @Override
    public void setInstanceFollowRedirects(boolean followRedirects)
    {
        this.connection.setInstanceFollowRedirects(followRedirects);
    }
    
    @Override
    public void setRequestMethod(String method) throws ProtocolException
    {
        // A ProtocolException, such as one for a method the connection rejects or a method set
        // after connecting, is recorded before it is rethrown.
        try {
            this.connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
    }
    
    @Override
    public boolean getDefaultUseCaches()
    {
        return this.connection.getDefaultUseCaches();
    }
    
    @Override
    public boolean getDoInput()
    {
        return this.connection.getDoInput();
    }
    
    @Override
    public boolean getDoOutput()
    {
        return this.connection.getDoOutput();
    }
    
    @Override
    public long getExpiration()
    {
        return this.connection.getExpiration();
    }
    
    @Override
    public String getHeaderField(int pos)
    {
        return this.connection.getHeaderField(pos);
    }
    
    @Override
    public String getHeaderField(String key)
    {
        return this.connection.getHeaderField(key);
    }
    
    @Override
    public int getHeaderFieldInt(String field, int defaultValue)
    {
        return this.connection.getHeaderFieldInt(field, defaultValue);
    }
    
    @Override
    public String getHeaderFieldKey(int posn)
    {
        return this.connection.getHeaderFieldKey(posn);
    }
    
    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        return this.connection.getHeaderFields();
    }
    
    @Override
    public long getIfModifiedSince()
    {
        return this.connection.getIfModifiedSince();
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Opening the stream marks the end of the request: reportEntry stamps the end time here,
        // before the caller reads any of the body.
        InputStream result;
        try {
            result = this.connection.getInputStream();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
        reportEntry();
        return result;
    }
    
    @Override
    public long getLastModified()
    {
        return this.connection.getLastModified();
    }
    
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        try {
            // No report here, because the request body is still being written and no response
            // exists yet.
            return this.connection.getOutputStream();
        } catch (IOException e) {
            SNInstrumentation.getException(e, this.entry);
            throw e;
        }
    }
    
    @Override
    public int getReadTimeout()
    {
        return this.connection.getReadTimeout();
    }
    
    @Override
    public Map<String, List<String>> getRequestProperties()
    {
        return this.connection.getRequestProperties();
    }
    
    @Override
    public String getRequestProperty(String field)
    {
        return this.connection.getRequestProperty(field);
    }
    
    @Override
    public URL getURL()
    {
        return this.connection.getURL();
    }
    
    @Override
    public boolean getUseCaches()
    {
        return this.connection.getUseCaches();
    }
    
    @Override
    public void setAllowUserInteraction(boolean newValue)
    {
        this.connection.setAllowUserInteraction(newValue);
    }
    
    @Override
    public void setConnectTimeout(int timeoutMillis)
    {
        this.connection.setConnectTimeout(timeoutMillis);
    }
    
    @Override
    public void setDefaultUseCaches(boolean newValue)
    {
        this.connection.setDefaultUseCaches(newValue);
    }
    
    @Override
    public void setDoInput(boolean newValue)
    {
        this.connection.setDoInput(newValue);
    }
    
    @Override
    public void setDoOutput(boolean newValue)
    {
        this.connection.setDoOutput(newValue);
    }
    
    @Override
    public void setIfModifiedSince(long newValue)
    {
        this.connection.setIfModifiedSince(newValue);
    }
    
    @Override
    public void setReadTimeout(int timeoutMillis)
    {
        this.connection.setReadTimeout(timeoutMillis);
    }
    
    @Override
    public void setRequestProperty(String field, String newValue)
    {
        this.connection.setRequestProperty(field, newValue);
    }
    
    @Override
    public void setUseCaches(boolean newValue)
    {
        this.connection.setUseCaches(newValue);
    }
    
    /**
     * Long overload of the streaming mode; the annotation marks it for API level 19 so that lint
     * accepts the call on the wrapped connection.
     */
    @TargetApi(19)
    @Override
    public void setFixedLengthStreamingMode(long contentLength)
    {
        this.connection.setFixedLengthStreamingMode(contentLength);
    }
    
    @Override
    public void addRequestProperty(String field, String newValue)
    {
        this.connection.addRequestProperty(field, newValue);
    }
    
    @Override
    public String toString()
    {
        // Gives the wrapped connection's description, so logs show the inner connection rather
        // than this wrapper.
        return this.connection.toString();
    }
    
    /**
     * Copies the status code, content length, header map and end time into the entry, then syncs
     * it. The flag is set before these reads, so an exception thrown partway through still leaves
     * the entry marked and no second attempt is made.
     */
    private void reportEntry()
    {
        if (!this.entryReported && this.entry != null)
        {
            this.entryReported = true;
            try {
                // Reads the code again from the wrapped connection; if that fails, the error is
                // only logged and the entry's status code is left as it was.
                this.entry.setStatusCode(
                        Integer.toString(this.connection.getResponseCode()));
            } catch (IOException e) {
                StatLogger.logError("HttpsURLConnection.getResponseCode() IOException");
            }
            
            // getContentLength gives -1 when the length is unknown, and the entry then stores the
            // string "-1".
            this.entry.setResponseLength(Integer.toString(this.connection.getContentLength()));
            this.entry.setEndTime(System.currentTimeMillis());
            // The header map is stored in its Map.toString form, for example
            // {Content-Type=[text/html]}.
            this.entry.setResponseHead(this.connection.getHeaderFields().toString());
            // An entry that getException has already synced is not synced twice.
            if ("".equals(this.entry.getExceptionCode())) {
                SNInstrumentation.SyncHttpList(this.entry);
            }
        }
    }
}
