package unnamed;

import kmlib.KMCore.KMHttpClient;

/**
 * 轻量级的HTTP请求，线程方式执行。 用法： task=new HttpTask(); task.startRequest();
 */
public class HttpTask implements Runnable {

	private Thread worker;
	KMHttpClient client;
	public volatile boolean done = false;
	/**
	 * Holds the value returned by send. Read it only after done is true. It keeps its old value if
	 * send throws.
	 */
	public volatile int result = 0;

	public HttpTask() {
	}

	public void startRequest() {
		// a finished worker can't be started again, so a retry gets a new one
		if (done) {
			worker = null;
		}
		done = false;
		client = new KMHttpClient();
		client.init();
		if (worker == null) {
			worker = new Thread(this);
		}
		worker.start();
	}

	public void run() {
		try {
			result = client.send(2, "302");
		} catch (Exception e) {
			System.out.print("httpresult is error");
		}
		done = true;

	}
}
