/*
 * Timer task that runs one of several numbered jobs or watches a single Request. The constructor
 * sets the mode: a screen gives mode 1, an int gives that mode, and a Request leaves mode at -1 so
 * that run takes the request path. Each run returns at once after cancel, or once a request has
 * finished. The static httpGet and fetchOrError make blocking HTTP GETs, which modes 5 and 6 use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import jimm.AppRoot;

public final class RequestTask extends TimerTask {
	private static long startTime = 0L;
	private BaseScreen screen;
	private int mode = -1;
	private Request request;
	private boolean finished = false;
	private boolean cancelled = false;

	public RequestTask(BaseScreen screen) {
		this.screen = screen;
		mode = 1;
	}

	public RequestTask(Request request) {
		this.request = request;
	}

	public RequestTask(int mode) {
		this.mode = mode;
	}

	/**
	 * Sets the flag so that a run already dispatched still returns without doing work.
	 */
	public final boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public final Request getRequest() {
		return request;
	}

	/**
	 * Turns any failure into an "Error: [...]" text that callers can display directly.
	 */
	private static String fetchOrError (String url) {
		String result;
		try {
			result = httpGet (url);
		} catch (Exception e) {
			result = new StringBuffer ("Error: [").append (e.toString ()).append ("] ").append (e.getMessage ()).toString ();
		}
		return result;
	}
	
	/**
	 * Reads the whole body byte by byte, detects its charset, then decodes and trims it. A status
	 * other than 200 throws IOException, and every failure is rethrown unchecked through
	 * sneakyThrow.
	 */
	public static String httpGet (String url) {
		try {
			String result = new String ();
			HttpConnection hc;
			InputStream in;
			hc = (HttpConnection) Connector.open (url);
			if (hc.getResponseCode () == HttpConnection.HTTP_OK) {
				in = hc.openInputStream ();
				ByteArrayOutputStream bos = new ByteArrayOutputStream ();
				int ch;
				while ((ch = in.read ()) != -1) {
					bos.write (ch);
				}
				byte srcBuf[] = bos.toByteArray ();
				bos.close ();

				result = Codec.decodeText (srcBuf, Codec.detectCharset (srcBuf)).trim ();
			} else {
				throw new IOException ();
			}
			in.close ();
			hc.close ();
			return result;
		} catch (Throwable e) {
			throw sneakyThrow (e);
		}
	}

	/**
	 * Records the time that mode 4 measures against; while startTime is 0, no reconnect happens.
	 */
	public static void markStart() {
		startTime = System.currentTimeMillis();
	}

	public final void run() {
		if (finished || cancelled) {
			return;
		}
		if (mode != -1) {
			switch (mode) {
				case 1: {
					// A hidden screen keeps being refreshed only when it and the current screen
					// are both Chats; otherwise the task cancels itself.
					if (!DisplayManager.isVisible(screen)) {
						if (!(screen instanceof Chat) || !(AppRoot.getCurrentScreen() instanceof Chat)) {
							cancel();
							return;
						}
					}
					screen.refresh();
					return;
				}

				case 2: {
					AppRoot.getRoster().waiting = false;
					AppRoot.getRoster().refresh();
					return;
				}

				case 3: {
					AppRoot.getRoster().setStatusText(Strings.get(571));
					AppRoot.showError(Display.formatError(AppRoot.getSession().getErrorCode()), AppRoot.getSession().getErrorDetails());
					AppRoot.getRoster().refresh();
					cancel();
					return;
				}

				// Reconnects once 30 seconds have passed since markStart, if setting 175 is on and
				// the roster is shown. Also notifies the roster on a new day, and runs the
				// collector when setting 155 is on and free memory is under 30000 bytes.
				case 4: {
					if (startTime > 0L) {
						if ((System.currentTimeMillis() - startTime >= 30000L)) {
							if (Settings.getBoolean(175) && AppRoot.getRoster().isShown()) {
								AppRoot.getRoster().reconnect(AppRoot.getSession());
							}
						}
					}
					if (DateUtil.refreshDay()) {
						AppRoot.getRoster().onTimeChanged();
					}
					if (Settings.getBoolean(155)) {
						if (Runtime.getRuntime().freeMemory() < 30000L) {
							System.gc();
						}
					}
					DateUtil.refreshTime();
					return;
				}

				// Builds a version query URL and shows either the reply or the error text from
				// fetchOrError.
				case 5: {
					StringBuffer url = new StringBuffer("http://version.example/di/getversion.php?v=v");
					url.append(new String(Codec.parseBytes("30 2e 39 30", ' ', 16)));
					url.append("%20su");
					url.append("LoRa");
					url.append("&d=");
					url.append("17.08.2011");
					String result = fetchOrError(url.toString());
					Display.showMessage(new StringBuffer("\n").append(result).toString());
					return;
				}

				// Shows string 41 while the fetch blocks, then replaces it with the result, which
				// is kept in Display.faqText.
				case 6: {
					Display.showText(Strings.get(41));
					Display.faqText = fetchOrError("http://version.example/di/faq.php");
					Display.showText(Display.faqText);
					return;
				}
			}
			return;
		}
		// Request path: string 41 stands in when the request reports no error text.
		String errorText = request.getErrorText();
		if (errorText == null) {
			errorText = Strings.get(41);
		}
		if (finished || cancelled) {
			return;
		}
		((Transport) request.owner).monitor.showStatus(errorText, request.getCaption(), null, request);
		// A retry resets the request to status 1, and a failure marks it finished with status 3;
		// both remove it from the monitor and stop the task. Otherwise the task stays scheduled
		// and shows the status again on its next run.
		if (request.shouldRetry()) {
			((Transport) request.owner).monitor.remove(request);
			request.setStatus(1);
			cancel();
		} else if (request.isFailed()) {
			finished = true;
			((Transport) request.owner).monitor.remove(request);
			request.setStatus(3);
			cancel();
		}
	}

	/**
	 * Cancels the task and, for a request task, sets status 2 and removes the request from the
	 * monitor; always returns true.
	 */
	public final boolean abort() {
		cancel();
		if (request != null) {
			request.setStatus(2);
			((Transport) request.owner).monitor.remove(request);
		}
		return true;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
