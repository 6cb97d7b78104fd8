/*
 * Wraps an existing HttpURLConnection and forwards each overridden method to it, while filling a
 * StatisticsRecord for the request. The constructor passes the URL and record to
 * SNInstrumentation.getRequestInfo. Calls that can fail with an IOException hand it to
 * SNInstrumentation.getException together with the record, then rethrow it unchanged through
 * sneakyThrow. When getContent or getInputStream succeeds, the response code, content length and
 * end time are stored and the record goes to SNInstrumentation.SyncHttpList. Only calls made
 * through this wrapper update the record.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.model.StatisticsRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public final class StatisticsHttpConnection extends HttpURLConnection {

	/**
	 * The real connection that does all the network work; every method shown here delegates to it.
	 */
	private HttpURLConnection connection;
	/**
	 * Record for this one request. It is private and assigned only in the constructor, so it is
	 * non-null once construction finishes.
	 */
	private StatisticsRecord snHttpInfo;

	/**
	 * super needs a URL before the field can be set, so the wrapped connection's URL is reused.
	 * The record is then prepared from that same URL.
	 */
	protected StatisticsHttpConnection(HttpURLConnection connection) {
		super(connection.getURL());
		this.connection = connection;
		snHttpInfo = new StatisticsRecord();
		SNInstrumentation.getRequestInfo(this.connection.getURL(), snHttpInfo);
	}

	public final void addRequestProperty(String field, String newValue) {
		this.connection.addRequestProperty(field, newValue);
	}

	public final void disconnect() {
		this.connection.disconnect();
	}

	public final boolean usingProxy() {
		return this.connection.usingProxy();
	}

	/**
	 * A failed connect is recorded first and then rethrown as the original IOException, even
	 * though this override declares no checked exception.
	 */
	public final void connect() {
		try {
			this.connection.connect();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
	}

	public final boolean getAllowUserInteraction() {
		return this.connection.getAllowUserInteraction();
	}

	public final int getConnectTimeout() {
		return this.connection.getConnectTimeout();
	}


	public final Object getContent() {
		try {
			Object object = null;
			try {
				object = this.connection.getContent();
			} catch (IOException ioeException) {
				SNInstrumentation.getException(ioeException, snHttpInfo);
				throw ioeException;
			}


			// This point is reached only after the content was obtained. An unknown length comes
			// back as -1, so a 200 reply of unknown size is stored as "200" and "-1". An
			// IOException from getResponseCode here skips getException and is rethrown by the
			// outer catch.
			if (snHttpInfo != null) {
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				snHttpInfo.setContentLength(connection.getContentLength() + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				// Each successful call syncs the same record again, so fetching content twice
				// reports the request twice.
				SNInstrumentation.SyncHttpList(snHttpInfo);	
			}
	
			return object;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Records the request the same way as getContent(), but asks the wrapped connection for one of
	 * the caller's types.
	 */
	public final Object getContent(Class[] conTypes) {
		try {
			Object object = null;
			try {
				object = this.connection.getContent(conTypes);
			} catch (IOException ioeException) {
				SNInstrumentation.getException(ioeException, snHttpInfo);
				throw ioeException;
			}
			if (snHttpInfo != null) {
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				snHttpInfo.setContentLength(connection.getContentLength() + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				SNInstrumentation.SyncHttpList(snHttpInfo);
			}
			return object;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	public final String getContentEncoding() {
		return this.connection.getContentEncoding();
	}

	public final int getContentLength() {
		return this.connection.getContentLength();
	}

	public final String getContentType() {
		return this.connection.getContentType();
	}

	public final long getDate() {
		return this.connection.getDate();
	}

	public final InputStream getErrorStream() {
		return this.connection.getErrorStream();
	}

	public final long getHeaderFieldDate(String field, long defVal) {
		return this.connection.getHeaderFieldDate(field, defVal);
	}

	public final boolean getInstanceFollowRedirects() {
		return this.connection.getInstanceFollowRedirects();
	}

	public final Permission getPermission() throws IOException {
		return this.connection.getPermission();
	}

	public final String getRequestMethod() {
		return this.connection.getRequestMethod();
	}

	/**
	 * Only a failure to read the status is recorded here; a successful code is not written to the
	 * record.
	 */
	public final int getResponseCode() {
		int code = 0;
		try {
			code = this.connection.getResponseCode();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return code;
	}

	public final String getResponseMessage() {
		String responseString = null;
		try {
			responseString = this.connection.getResponseMessage();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return responseString;
	}

	public final void setChunkedStreamingMode(int chunkLength) {
		this.connection.setChunkedStreamingMode(chunkLength);
	}

	public final void setFixedLengthStreamingMode(int contentLength) {
		this.connection.setFixedLengthStreamingMode(contentLength);
	}

	public final void setFixedLengthStreamingMode(long contentLength) {
		this.connection.setFixedLengthStreamingMode(contentLength);
	}

	public final void setInstanceFollowRedirects(boolean followRedirects) {
		this.connection.setInstanceFollowRedirects(followRedirects);
	}

	/**
	 * ProtocolException is declared and passes straight through without being recorded, unlike the
	 * other failing calls.
	 */
	public final void setRequestMethod(String method) throws ProtocolException {
		this.connection.setRequestMethod(method);
	}

	public final boolean getDefaultUseCaches() {
		return this.connection.getDefaultUseCaches();
	}

	public final boolean getDoInput() {
		return this.connection.getDoInput();
	}

	public final boolean getDoOutput() {
		return this.connection.getDoOutput();
	}

	public final long getExpiration() {
		return this.connection.getExpiration();
	}

	public final String getHeaderField(int pos) {
		return this.connection.getHeaderField(pos);
	}

	public final String getHeaderField(String key) {
		return this.connection.getHeaderField(key);
	}

	public final int getHeaderFieldInt(String field, int defaultValue) {
		return this.connection.getHeaderFieldInt(field, defaultValue);
	}

	public final String getHeaderFieldKey(int position) {
		return this.connection.getHeaderFieldKey(position);
	}

	public final Map<String, List<String>> getHeaderFields() {
		return this.connection.getHeaderFields();
	}

	public final long getIfModifiedSince() {
		return this.connection.getIfModifiedSince();
	}

	public final InputStream getInputStream() {
		try {
			InputStream inputStream = null;
			try {
				inputStream = this.connection.getInputStream();
			} catch (IOException ioeIOException) {
				SNInstrumentation.getException(ioeIOException, snHttpInfo);
				throw ioeIOException;
			}

			// The record is synced as soon as the stream is returned, so the end time marks when
			// the response headers were available, not when the body had been read.
			if (snHttpInfo != null) {
				snHttpInfo.setStatusCode(connection.getResponseCode() + "");
				snHttpInfo.setContentLength(connection.getContentLength() + "");
				snHttpInfo.setEndTime(System.currentTimeMillis());
				SNInstrumentation.SyncHttpList(snHttpInfo);
			}
			return inputStream;
		} catch (IOException exception) {
			throw sneakyThrow(exception);
		}
	}

	public final long getLastModified() {
		return this.connection.getLastModified();
	}

	/**
	 * Only a failure to open the request body stream is recorded; the bytes written to it are not
	 * counted.
	 */
	public final OutputStream getOutputStream() {

		OutputStream outputStream = null;
		try {
			outputStream = this.connection.getOutputStream();
		} catch (IOException ioeException) {
			SNInstrumentation.getException(ioeException, snHttpInfo);
			throw sneakyThrow(ioeException);
		}
		return outputStream;
	}

	public final int getReadTimeout() {
		return this.connection.getReadTimeout();
	}

	public final Map<String, List<String>> getRequestProperties() {
		return this.connection.getRequestProperties();
	}

	public final String getRequestProperty(String field) {
		return this.connection.getRequestProperty(field);
	}

	public final URL getURL() {
		return this.connection.getURL();
	}

	public final boolean getUseCaches() {
		return this.connection.getUseCaches();
	}

	public final void setAllowUserInteraction(boolean newValue) {
		this.connection.setAllowUserInteraction(newValue);
	}

	public final void setConnectTimeout(int timeoutMillis) {
		this.connection.setConnectTimeout(timeoutMillis);
	}

	public final void setDefaultUseCaches(boolean newValue) {
		this.connection.setDefaultUseCaches(newValue);
	}

	public final void setDoInput(boolean newValue) {
		this.connection.setDoInput(newValue);
	}

	public final void setDoOutput(boolean newValue) {
		this.connection.setDoOutput(newValue);
	}

	public final void setIfModifiedSince(long newValue) {
		this.connection.setIfModifiedSince(newValue);
	}

	public final void setReadTimeout(int timeoutMillis) {
		this.connection.setReadTimeout(timeoutMillis);
	}

	public final void setRequestProperty(String field, String newValue) {
		this.connection.setRequestProperty(field, newValue);
	}

	public final void setUseCaches(boolean newValue) {
		this.connection.setUseCaches(newValue);
	}

	public final String toString() {
		return this.connection.toString();
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast targets an erased type variable, so no check happens and the original checked
		// exception propagates as it is. The RuntimeException return type only lets callers write
		// throw sneakyThrow(e) so that the compiler sees the branch end.
		throw (T) throwable;
	}
}
