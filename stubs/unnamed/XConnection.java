/*
 * Implements HttpConnection with no connection: every stream opener and getResponseCode throw
 * IOException, and most getters give null, zero or the passed default.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the handset's SMS channel, which this machine lacks. Opening it fails as on a
 * handset without SMS, so Downloader reports the failure.
 */
public class XConnection implements HttpConnection {

	public InputStream openInputStream() throws IOException {
		throw new IOException("no SMS channel");
	}

	public DataInputStream openDataInputStream() throws IOException {
		throw new IOException("no SMS channel");
	}

	public OutputStream openOutputStream() throws IOException {
		throw new IOException("no SMS channel");
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException("no SMS channel");
	}

	public void setRequestProperty(String key, String value) {
	}

	public void close() {
	}

	public int getResponseCode() throws IOException {
		throw new IOException("no SMS channel");
	}

	public long getLength() {
		return -1;
	}

	public String getURL() { return null; }
	public String getProtocol() { return "sms"; }
	public String getHost() { return null; }
	public String getFile() { return null; }
	public String getRef() { return null; }
	public String getQuery() { return null; }
	public int getPort() { return 0; }
	public String getRequestMethod() { return GET; }
	/**
	 * The method is ignored, so getRequestMethod stays GET after POST is set, unlike MIDP.
	 */
	public void setRequestMethod(String method) { }
	public String getRequestProperty(String key) { return null; }
	public String getResponseMessage() { return null; }
	public long getExpiration() { return 0; }
	public long getDate() { return 0; }
	public long getLastModified() { return 0; }
	public String getHeaderField(String name) { return null; }
	public int getHeaderFieldInt(String name, int def) { return def; }
	public long getHeaderFieldDate(String name, long def) { return def; }
	public String getHeaderField(int n) { return null; }
	public String getHeaderFieldKey(int n) { return null; }
	public String getType() { return null; }
	public String getEncoding() { return null; }
}
