/*
 * Wraps an existing HttpURLConnection so that each request is timed and recorded into an
 * HttpInformationEntry. Construction tags the request with trace headers taken from the entry.
 * Most overrides simply forward to the wrapped connection, while connect, getContent,
 * getResponseCode, getResponseMessage, getInputStream and getOutputStream also hand any
 * IOException to SNInstrumentation.getException before rethrowing it. Obtaining content or the
 * input stream, or seeing a non-200 status, triggers recordResponse, which fills status, length,
 * end time and headers once and then passes the entry to SNInstrumentation.SyncHttpList.
 */
package com.mivaro.statistics.tools;

import android.annotation.TargetApi;
import android.os.Build;

import com.mivaro.statistics.beans.HttpInformationEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
* http请求代理类
*/
public final class InstrumentedHttpURLConnection extends HttpURLConnection {

	/**
	 * The wrapped connection must not be connected yet, since setRequestProperty fails on a
	 * connected HttpURLConnection; the two calls below copy the trace key/value pairs from entry
	 * onto the request after SNInstrumentation.getRequestInfo has been given the URL and entry.
	 * super only satisfies the superclass constructor; behaviour comes from the forwarded calls.
	 */
	protected InstrumentedHttpURLConnection(HttpURLConnection httpUrlConn, HttpInformationEntry entry) {
		super(httpUrlConn.getURL());
		connection = httpUrlConn;
		this.entry = entry;
		SNInstrumentation.getRequestInfo(connection.getURL(),entry);
		connection.setRequestProperty(entry.getHiro_trace_id_key(), entry.getHiro_trace_id());
		connection.setRequestProperty(entry.getHiro_trace_type_key(), entry.getHiro_trace_type());
	}

	/**
	 * The real connection that every override forwards to.
	 */
	private HttpURLConnection connection;

	/**
	 * Set on the first recordResponse, so the entry is completed and synced at most once per
	 * connection however many reads follow.
	 */
	private boolean statusRecorded = false;

	private HttpInformationEntry entry;

	/**
	 * Reads status, content length (-1 when unknown, stored as "-1"), end time and header map from
	 * the wrapped connection rather than this object's overrides, so it never re-enters
	 * getResponseCode. A failing getResponseCode only logs; the remaining fields are still filled.
	 */
	private void recordResponse() {
		if(!statusRecorded && entry != null) {
			statusRecorded = true;
			try {
				entry.setStatusCode(Integer.toString(connection.getResponseCode()));
			} catch (IOException e) {
				StatLogger.logError("HttpURLConnection.getResponseCode() IOException");
			}
			entry.setResponseLength(Integer.toString(connection.getContentLength()));
			entry.setEndTime(System.currentTimeMillis());
			entry.setResponseHead(connection.getHeaderFields().toString());
			// An entry that getException has already synced (a 404 read through getInputStream,
			// then getResponseCode) is not synced twice.
			if ("".equals(entry.getExceptionCode())) {
				SNInstrumentation.SyncHttpList(entry);
			}
		}
	}

	// Following are wrapped HttpURLConnection methods----

	@Override
	public void addRequestProperty(String field, String newValue) {
		connection.addRequestProperty(field, newValue);
	}

	@Override
	public void disconnect() {
		// Forwards only; an entry not yet completed by a read or a non-200 status is not recorded
		// here.
		connection.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}

	@Override
	public void connect() throws IOException {
		// Failures go with the entry to SNInstrumentation.getException and are rethrown unchanged,
		// so callers see the same exception; getContent, getResponseCode, getResponseMessage,
		// getInputStream and getOutputStream follow the same pattern.
		try {
			connection.connect();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
	}

	@Override
	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	@Override
	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	@Override
	public Object getContent() throws IOException {
		Object content;
		try {
			content = connection.getContent();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		// Recording happens only after the content was obtained, so a failed read leaves the entry
		// to getException instead.
		recordResponse();
		return content;
	}

	@Override
	public Object getContent(Class[] types) throws IOException {
		Object content;
		try {
			content = connection.getContent(types);
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		recordResponse();
		return content;
	}

	@Override
	public String getContentEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public int getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

	@Override
	public long getDate() {
		return connection.getDate();
	}

	@Override
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
		return connection.getHeaderFieldDate(field, defaultValue);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	@Override
	public Permission getPermission() throws IOException {
		return connection.getPermission();
	}

	@Override
	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@Override
	public int getResponseCode() throws IOException {
		int responseCode;
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		// A 200 is not recorded here; it is completed later by getInputStream or getContent, so
		// its end time marks when the body is opened. Other codes complete the entry now, so a
		// caller that stops after checking the status still gets a synced entry.
		if(responseCode != 200) {
			recordResponse();
		}
		return responseCode;
	}

	@Override
	public String getResponseMessage() throws IOException {
		String responseMessage;
		try {
			responseMessage = connection.getResponseMessage();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		// Unlike getResponseCode, a successful call records nothing.
		return responseMessage;
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	@Override
	public boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput() {
		return connection.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return connection.getDoOutput();
	}

	@Override
	public long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public String getHeaderField(int pos) {
		return connection.getHeaderField(pos);
	}

	@Override
	public String getHeaderField(String key) {
		return connection.getHeaderField(key);
	}

	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
		return connection.getHeaderFieldInt(field, defaultValue);
	}

	@Override
	public String getHeaderFieldKey(int posn) {
		return connection.getHeaderFieldKey(posn);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream inputStream;
		try {
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		// The stream is returned unwrapped, so bytes read from it are not counted; the recorded
		// response length is the Content-Length value.
		recordResponse();
		return inputStream;
	}

	@Override
	public long getLastModified() {
		return connection.getLastModified();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream outputStream;
		try {
			outputStream = connection.getOutputStream();
		} catch (IOException e) {
			SNInstrumentation.getException(e,entry);
			throw e;
		}
		// outputStream未包装
		return outputStream;
	}

	@Override
	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String field) {
		return connection.getRequestProperty(field);
	}

	@Override
	public URL getURL() {
		return connection.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return connection.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean newValue) {
		connection.setAllowUserInteraction(newValue);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		connection.setConnectTimeout(timeoutMillis);
	}

	@Override
	public void setDefaultUseCaches(boolean newValue) {
		connection.setDefaultUseCaches(newValue);
	}

	@Override
	public void setDoInput(boolean newValue) {
		connection.setDoInput(newValue);
	}

	@Override
	public void setDoOutput(boolean newValue) {
		connection.setDoOutput(newValue);
	}

	@Override
	public void setIfModifiedSince(long newValue) {
		connection.setIfModifiedSince(newValue);
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		connection.setReadTimeout(timeoutMillis);
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		connection.setRequestProperty(field, newValue);
	}

	@Override
	public void setUseCaches(boolean newValue) {
		connection.setUseCaches(newValue);
	}

	@Override
	public String toString() {
		// Reports the wrapped connection's description, so logs show the real connection rather
		// than this wrapper.
		return connection.toString();
	}

}
