/*
 * Fetches a URL on a background thread into the public data array and reports start, percentage,
 * done or failure codes to an optional ProgressListener. startDownload stores the URL and launches
 * the thread, download reads bytes one at a time and grows the buffer as it goes, and getContent
 * decodes the first bytesRead bytes as UTF-8 text once the download is finished.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Downloader extends Thread {

	public String url;
	ProgressListener listener;
	private int bytesRead;
	private int progress;
	private boolean cancelled;
	public byte[] data;
	
	
	public void startDownload(String url) {
		try {
			// Re-encodes the URL through its UTF-8 bytes and the platform default charset; if that
			// throws, url keeps its earlier value.
			this.url = new String(url.getBytes("UTF-8"));
			
			System.out.println(this.url);
		} catch (Exception e) {
			
		}
		progress = 0;
		// A new Thread wraps this object, so run executes on that thread and not through this
		// Thread's own start.
		new Thread(this).start();
    }
	
	public int getProgress(){
		return this.progress;
	}

	public void run(){
		try {
			download(this.url);
		} catch (IOException e) {
		}		
	}
	
	public void download(String url) throws IOException {

        HttpConnection c = null;
        InputStream is = null;
        int len = 0;
        int ch = 0;
        reportProgress(PRG_START, 0);
        progress = 0;
        try {
            if (url.startsWith("sms")) {
                c = new XConnection();
            } else
            {
                c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            }

            c.setRequestProperty("Connection", "Close");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept_language", "zh-cn");

            is = c.openInputStream();

            // When the server gives no length, reading goes on to the end of the stream, and data
            // is cut to the bytes read.
            len = (int) c.getLength();
            boolean sized = len >= 0;
            if (!sized) {
                len = Integer.MAX_VALUE;
            }
            data = new byte[Math.min(len, 1024)];

            int index = 0;
            bytesRead = 0;
            while ((ch = is.read()) != -1) {
                // The response code is checked once per byte read; any status other than 200 drops
                // the data and reports failure with 101.
                if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                    is.close();
                    c.close();
                    data = null;
                    System.gc();
                    reportProgress(PRG_FAILED, 101);
                    return;
                }
                bytesRead++;
                if (index >= data.length) {
                    // Capacity doubles but never passes len: with len 3000 the buffer grows from
                    // 1024 to 2048 to 3000.
                    byte[] grown = new byte[Math.min(len, Math.max(data.length * 2, 1))];
                    System.arraycopy(data, 0, grown, 0, index);
                    data = grown;
                }
                data[index] = (byte) ch;
                index++;

                if ((index >= len) || cancelled) {
                    break;
                }
                // Progress is reported only when the whole percentage changes, for example at
                // every second byte when len is 200; with no length it stays 0 until the final
                // 100.
                if (index * 100 / len != progress) {
                    progress = index * 100 / len;
                    reportProgress(PRG_DATA, index * 100 / len);
                }
            }

            if (!sized) {
                byte[] read = new byte[index];
                System.arraycopy(data, 0, read, 0, index);
                data = read;
            }
            progress = 100;
            reportProgress(PRG_DATA, progress);

            reportProgress(PRG_DONE, 0);
            return;

        } catch (Exception e) {
        	e.printStackTrace();
            reportProgress(PRG_FAILED, 101);
            
        } finally {
            // The finally block runs after success too, and a null stream or connection, meaning
            // opening failed, adds another failure report.
            if (is != null) {
                is.close();
            } else {
                reportProgress(PRG_FAILED, 101);
            }
            if (c != null) {
                c.close();
            } else {
                reportProgress(PRG_FAILED, 101);
            }
            System.gc();
        }
    }
	
	public String getContent() {
        return GameCanvas.decodeUtf8(this.data, 0, this.bytesRead).trim();
    }
	/**
	 * Type codes sent to the listener: 0 at start, 2 with a percentage, 3 on failure with data
	 * 101, and 1 when done with data 0.
	 */
	private static final int PRG_START = 0;
    private static final int PRG_DATA = 2;
    private static final int PRG_FAILED = 3;
    private static final int PRG_DONE = 1;
	protected final void reportProgress(int type, int data) {
        if (listener != null) {
            listener.onProgress(type, data);
        }
    }
	
	public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

}
