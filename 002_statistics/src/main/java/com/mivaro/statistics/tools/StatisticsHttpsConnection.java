/*
 * Wraps an existing HttpsURLConnection and measures HTTPS traffic the same way the plain HTTP
 * wrapper does. Each overridden method forwards to the wrapped connection. Calls that can fail
 * pass the exception and a per-request StatisticsRecord to SNInstrumentation.getException before
 * rethrowing it. A successful getContent or getInputStream stores the response code, content
 * length and end time and hands the record to SNInstrumentation.SyncHttpList. TLS settings go to
 * the wrapped connection, and unlike the HTTP wrapper, setRequestMethod and getServerCertificates
 * also record their failures.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.model.StatisticsRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class StatisticsHttpsConnection extends HttpsURLConnection {

	/**
	 * The real HTTPS connection; network, header and TLS calls are all forwarded to it.
	 */
	private HttpsURLConnection connection;

	/**
	 * Record for this one request. It is private and assigned only in the constructor, so it stays
	 * non-null after construction.
	 */
	private StatisticsRecord snHttpInfo;

	/**
	 * super needs a URL before the field can be set, so the wrapped connection's URL is reused.
	 * The record and that same URL are then passed to SNInstrumentation.getRequestInfo.
	 */
	protected StatisticsHttpsConnection(HttpsURLConnection connection) {
		super(connection.getURL());
		this.connection = connection;
		snHttpInfo = new StatisticsRecord();
		SNInstrumentation.getRequestInfo(this.connection.getURL(), snHttpInfo);
	}

	/**
	 * 
	 * @see javax.net.ssl.HttpsURLConnection#getCipherSuite()
	 */
	@Override
	public final String getCipherSuite() {
		// Forwarded as is. If the wrapped connection is not yet connected, the
		// IllegalStateException that HttpsURLConnection defines reaches the caller without being
		// recorded.
		return (this.connection.getCipherSuite());
	}

	/**
	 * 
	 * @see javax.net.ssl.HttpsURLConnection#getLocalCertificates()
	 */
	@Override
	public final Certificate[] getLocalCertificates() {
		// Returns the wrapped connection's local certificates, which may be null if none were
		// sent; the record is not touched.
		return (this.connection.getLocalCertificates());
	}

	/**
	 * 
	 * @see javax.net.ssl.HttpsURLConnection#getServerCertificates()
	 */
	@Override
	public final Certificate[] getServerCertificates()  {
		Certificate[] certificates=null;
		try {
			// SSLPeerUnverifiedException is the only checked failure here. It is recorded and then
			// rethrown unchanged, although this override declares no exception.
			certificates=  this.connection.getServerCertificates();
		} catch (SSLPeerUnverifiedException ioeSSLPeerUnverifiedException) {
			SNInstrumentation.getException(ioeSSLPeerUnverifiedException, snHttpInfo);
			throw sneakyThrow(ioeSSLPeerUnverifiedException);
		}
		return certificates;
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#disconnect()
	 */
	@Override
	public final void disconnect() {
		// Disconnecting neither completes nor syncs the record; only the content and input-stream
		// paths do that.
		this.connection.disconnect();
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#usingProxy()
	 */
	@Override
	public final boolean usingProxy() {
		return (this.connection.usingProxy());
	}

	@Override
	public final void connect()   {
		try {
			// A failed connect, including a TLS handshake error raised as an IOException, is
			// recorded before it is rethrown undeclared.
			this.connection.connect();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
	}

	/**
	 * 
	 * @see java.net.URLConnection#getAllowUserInteraction()
	 */
	@Override
	public final boolean getAllowUserInteraction() {
		return (this.connection.getAllowUserInteraction());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getConnectTimeout()
	 */
	@Override
	public final int getConnectTimeout() {
		return (this.connection.getConnectTimeout());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getContent()
	 */
	@Override
	public final Object getContent() {
		try {
			Object object = null;
			try {
				object = this.connection.getContent();
			} catch (IOException ioeException) {
				SNInstrumentation.getException(ioeException, snHttpInfo);
				throw ioeException;
			}

			// This point is reached only after the content was read. An unknown length of -1 is
			// stored as the string "-1", so a 200 reply of unknown size gives "200" and "-1".
			if (snHttpInfo != null) {
				// An IOException from getResponseCode at this point skips getException and is
				// rethrown by the outer catch without being recorded.
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				int contentLength = connection.getContentLength();
				snHttpInfo.setContentLength(contentLength + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				// Each successful call syncs the same record again, so reading the content twice
				// reports the request twice.
				SNInstrumentation.SyncHttpList(snHttpInfo);
			}
		
			return object;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * 
	 * @see java.net.URLConnection#getContent(java.lang.Class[])
	 */
	@Override
	public final Object getContent(Class[] conTypes) {
		try {
			Object object = null;
			try {
				// Uses the same recording as getContent(). If none of conTypes is supported, the
				// wrapped connection returns null and the record is still completed.
				object = this.connection.getContent(conTypes);
			} catch (IOException ioeException) {
				SNInstrumentation.getException(ioeException, snHttpInfo);
				throw ioeException;
			}

			if (snHttpInfo != null) {
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				int contentLength = connection.getContentLength();
				snHttpInfo.setContentLength(contentLength + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				SNInstrumentation.SyncHttpList(snHttpInfo);
			}

			return object;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * 
	 * @see java.net.URLConnection#getContentEncoding()
	 */
	@Override
	public final String getContentEncoding() {
		return this.connection.getContentEncoding();
	}

	/**
	 * 
	 * @see java.net.URLConnection#getContentLength()
	 */
	@Override
	public final int getContentLength() {
		return (this.connection.getContentLength());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getContentType()
	 */
	@Override
	public final String getContentType() {
		return (this.connection.getContentType());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getDate()
	 */
	@Override
	public final long getDate() {
		return (this.connection.getDate());
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#getErrorStream()
	 */
	@Override
	public final InputStream getErrorStream() {
		return (this.connection.getErrorStream());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderFieldDate(java.lang.String, long)
	 */
	@Override
	public final long getHeaderFieldDate(String field, long defVal) {
		return (this.connection.getHeaderFieldDate(field, defVal));
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#getInstanceFollowRedirects()
	 */
	@Override
	public final boolean getInstanceFollowRedirects() {
		return (this.connection.getInstanceFollowRedirects());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getPermission()
	 */
	@Override
	public final Permission getPermission() throws IOException {
		return (this.connection.getPermission());
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#getRequestMethod()
	 */
	@Override
	public final String getRequestMethod() {
		return (this.connection.getRequestMethod());
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#getResponseCode()
	 */
	@Override
	public final int getResponseCode() {
		int code = 0;
		try {
			// Only a failure to read the status line is recorded; a successful code is not written
			// to the record here.
			code = this.connection.getResponseCode();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return code;
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#getResponseMessage()
	 */
	@Override
	public final String getResponseMessage() {
		String responseString = null;
		try {
			// Only the failure path touches the record; the message text itself is never stored.
			responseString = this.connection.getResponseMessage();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return responseString;
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#setChunkedStreamingMode(int)
	 */
	@Override
	public final void setChunkedStreamingMode(int chunkLength) {
		this.connection.setChunkedStreamingMode(chunkLength);
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#setFixedLengthStreamingMode(int)
	 */
	@Override
	public final void setFixedLengthStreamingMode(int contentLength) {
		this.connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public final void setFixedLengthStreamingMode(long contentLength) {
		this.connection.setFixedLengthStreamingMode(contentLength);
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#setInstanceFollowRedirects(boolean)
	 */
	@Override
	public final void setInstanceFollowRedirects(boolean followRedirects) {
		this.connection.setInstanceFollowRedirects(followRedirects);
	}

	/**
	 * 
	 * @see java.net.HttpURLConnection#setRequestMethod(java.lang.String)
	 */
	@Override
	public final void setRequestMethod(String method) {
		try {
			// The HTTP wrapper declares ProtocolException and lets it pass. Here, an invalid
			// method or a call made after connecting is recorded first and then rethrown
			// undeclared.
			this.connection.setRequestMethod(method);
		} catch (ProtocolException pioeException) {
			SNInstrumentation.getException(pioeException, snHttpInfo);
			throw sneakyThrow(pioeException);
		}
	}

	/**
	 * 
	 * @see java.net.URLConnection#getDefaultUseCaches()
	 */
	@Override
	public final boolean getDefaultUseCaches() {
		return (this.connection.getDefaultUseCaches());
	}

	/**
	 * 
	 * @return boolean
	 * @see java.net.URLConnection#getDoInput()
	 */
	@Override
	public final boolean getDoInput() {
		return (this.connection.getDoInput());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getDoOutput()
	 */
	@Override
	public final boolean getDoOutput() {
		return (this.connection.getDoOutput());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getExpiration()
	 */
	@Override
	public final long getExpiration() {
		return (this.connection.getExpiration());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderField(int)
	 */
	@Override
	public final String getHeaderField(int pos) {
		return (this.connection.getHeaderField(pos));
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderField(java.lang.String)
	 */
	@Override
	public final String getHeaderField(String key) {
		return (this.connection.getHeaderField(key));
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderFieldInt(java.lang.String, int)
	 */
	@Override
	public final int getHeaderFieldInt(String field, int defaultValue) {
		return (this.connection.getHeaderFieldInt(field, defaultValue));
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderFieldKey(int)
	 */
	@Override
	public final String getHeaderFieldKey(int position) {
		return (this.connection.getHeaderFieldKey(position));
	}

	/**
	 * 
	 * @see java.net.URLConnection#getHeaderFields()
	 */
	@Override
	public final Map<String, List<String>> getHeaderFields() {
		return (this.connection.getHeaderFields());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getIfModifiedSince()
	 */
	@Override
	public final long getIfModifiedSince() {
		return (this.connection.getIfModifiedSince());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getInputStream()
	 */
	@Override
	public final InputStream getInputStream() {
		try {
			InputStream inputStream = null;
			try {
				// An HTTP error status usually makes the wrapped call throw, for example a
				// FileNotFoundException for a 404. That failure is recorded here, and the error
				// body can then be read only through getErrorStream.
				inputStream = this.connection.getInputStream();
			} catch (IOException ioeException) {
				SNInstrumentation.getException(ioeException, snHttpInfo);
				throw ioeException;
			}
			// The length is read before the null check rather than inside it, but the stored
			// values match getContent.
			int contentLength = connection.getContentLength();
			if (snHttpInfo != null) {
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				snHttpInfo.setContentLength(contentLength + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				// The record is synced as soon as the stream is returned, so the end time marks
				// when the response headers arrived, not when the body was fully read.
				SNInstrumentation.SyncHttpList(snHttpInfo);

			}
			return inputStream;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * 
	 * @see java.net.URLConnection#getLastModified()
	 */
	@Override
	public final long getLastModified() {
		return (this.connection.getLastModified());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getOutputStream()
	 */
	@Override
	public final OutputStream getOutputStream() {
		OutputStream outputStream = null;
		try {
			// Only a failure to open the request body stream is recorded; the bytes written to it
			// are not counted in the record.
			outputStream = this.connection.getOutputStream();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return outputStream;
	}

	/**
	 * 
	 * @see java.net.URLConnection#getReadTimeout()
	 */
	@Override
	public final int getReadTimeout() {
		return (this.connection.getReadTimeout());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getRequestProperties()
	 */
	@Override
	public final Map<String, List<String>> getRequestProperties() {
		return (this.connection.getRequestProperties());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getRequestProperty(java.lang.String)
	 */
	@Override
	public final String getRequestProperty(String field) {
		return (this.connection.getRequestProperty(field));
	}

	/**
	 * 
	 * @see java.net.URLConnection#getURL()
	 */
	@Override
	public final URL getURL() {
		return (this.connection.getURL());
	}

	/**
	 * 
	 * @see java.net.URLConnection#getUseCaches()
	 */
	@Override
	public final boolean getUseCaches() {
		return (this.connection.getUseCaches());
	}

	/**
	 * 
	 * @see java.net.URLConnection#setAllowUserInteraction(boolean)
	 */
	@Override
	public final void setAllowUserInteraction(boolean newValue) {
		this.connection.setAllowUserInteraction(newValue);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setConnectTimeout(int)
	 */
	@Override
	public final void setConnectTimeout(int timeoutMillis) {
		this.connection.setConnectTimeout(timeoutMillis);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setDefaultUseCaches(boolean)
	 */
	@Override
	public final void setDefaultUseCaches(boolean newValue) {
		this.connection.setDefaultUseCaches(newValue);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setDoInput(boolean)
	 */
	@Override
	public final void setDoInput(boolean newValue) {
		this.connection.setDoInput(newValue);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setDoOutput(boolean)
	 */
	@Override
	public final void setDoOutput(boolean newValue) {
		this.connection.setDoOutput(newValue);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setIfModifiedSince(long)
	 */
	@Override
	public final void setIfModifiedSince(long newValue) {
		this.connection.setIfModifiedSince(newValue);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setReadTimeout(int)
	 */
	@Override
	public final void setReadTimeout(int timeoutMillis) {
		this.connection.setReadTimeout(timeoutMillis);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setRequestProperty(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public final void setRequestProperty(String field, String newValue) {
		this.connection.setRequestProperty(field, newValue);
	}

	@Override
	public final void addRequestProperty(String field, String newValue) {
		this.connection.addRequestProperty(field, newValue);
	}

	@Override
	public final HostnameVerifier getHostnameVerifier() {
		// Reads the verifier from the wrapped connection, which performs the handshake; the
		// wrapper's inherited verifier is never consulted.
		return this.connection.getHostnameVerifier();
	}

	@Override
	public final void setHostnameVerifier(HostnameVerifier v) {
		// The verifier is installed on the wrapped connection only; the wrapper's own inherited
		// field keeps its default.
		this.connection.setHostnameVerifier(v);
	}

	@Override
	public final SSLSocketFactory getSSLSocketFactory() {
		return this.connection.getSSLSocketFactory();
	}

	@Override
	public final void setSSLSocketFactory(SSLSocketFactory sf) {
		// The factory is handed to the wrapped connection, which opens the sockets, and this
		// object's inherited factory is left untouched.
		this.connection.setSSLSocketFactory(sf);
	}

	/**
	 * 
	 * @see java.net.URLConnection#setUseCaches(boolean)
	 */
	@Override
	public final void setUseCaches(boolean newValue) {
		this.connection.setUseCaches(newValue);
	}

	/**
	 * 
	 * @return String
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Returns the wrapped connection's description, so printing this object shows the real
		// connection and not the wrapper.
		return (this.connection.toString());
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast targets an erased type variable, so no check runs and the checked exception
		// propagates unchanged. The RuntimeException return type only lets callers write throw
		// sneakyThrow(e) so that the compiler sees the branch end.
		throw (T) throwable;
	}
}
