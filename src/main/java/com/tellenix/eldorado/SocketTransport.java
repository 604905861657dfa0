/*
 * Keeps one TCP or TLS connection to a configured server for native code, using a reader thread, a
 * writer thread and an Android Handler thread. Static entry points post connect, send and
 * disconnect requests to the Handler. connect starts both threads, and the reader posts each
 * socket event back to the Handler, where inputStreamHandleEvent turns it into a state change,
 * delivered bytes or a reconnect. Results for native code (state codes, received bytes, errors,
 * reconnect notices) are queued onto the activity's GL view. The socket, streams, write queue and
 * flags are fields shared by all three threads.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTransport {

	/**
	 * Opens the socket, then blocks reading it until end of stream or an exception; every outcome
	 * is posted to the Handler rather than handled on this thread.
	 */
	private class SocketReader extends Thread 
	{
		/**
		 * Read from the handler thread through stopThread and from this thread, so it is volatile.
		 * It starts true, so a stopThread that comes before run() sticks.
		 */
		private volatile boolean m_IsRunning = true;

		@Override
		public void run() 
		{
			boolean err = false;
				
			try {
				logger.trace("Starting socket reader");

				boolean connected;
				// connectSocket assigns m_Socket, from which the streams below are taken, or
				// leaves it null on failure.
				connected = connectSocket();
				
				if (!connected)
				{
					logger.trace("Socket connection did not open");
					publishProgress(SocketState.ERROR_OCCURRED, null, 0);
				}
				else
				{
					byte[] readBytes;
					
					m_InputStream = m_Socket.getInputStream();
					m_OutputStream = m_Socket.getOutputStream();
	
					// Signal the connection is ready
					publishProgress(SocketState.OPEN_COMPLETED, null, 0);
					Thread.sleep(10);
					
					// A new buffer is allocated for each read because the array is handed to the
					// Handler thread and then to native code; reusing one array would let the next
					// read overwrite bytes not yet delivered.
					readBytes = new byte[kSocket_bufferSize];
					
					int numRead;
					// read blocks until data arrives, and numRead says how many of the 32768 bytes
					// are valid: a 100-byte message posts numRead=100 with the rest of the array
					// unused.
					numRead = m_InputStream.read(readBytes, 0, kSocket_bufferSize);
	
					// Input stream will return -1 if the input data has ended.
					while (numRead != -1)
					{
						publishProgress(SocketState.INPUT_HAS_BYTES, readBytes, numRead);
						
						readBytes = new byte[kSocket_bufferSize];
						numRead = m_InputStream.read(readBytes, 0, kSocket_bufferSize);
					}
					
					// There are no more bytes
					publishProgress(SocketState.END_ENCOUNTERED, null, 0);
				}
			} catch (Exception e) {
				logger.error("Exception reading from socket. e={}", e.toString());
				err = true;
			}

			// Socket was shutdown explicity, don't do any error processing
			if (m_IsRunning && err)
			{
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						logger.trace("Posting write error. state={}", SocketState.ERROR_OCCURRED);
						inputStreamHandleEvent(SocketState.ERROR_OCCURRED, null, 0);
					}
				});
			}
		}

		/**
		 * Creates a plain or TLS socket according to m_PrefersSSL and connects with a 5000 ms
		 * timeout; any exception or AssertionError yields false and a null m_Socket.
		 */
		private boolean connectSocket()
		{
			boolean isConnected;

			try	{
				logger.trace("opening socket");

				if (m_PrefersSSL)
				{
					SocketFactory socketFactory = SSLSocketFactory.getDefault();
					m_Socket = socketFactory.createSocket();
					// The handshake checks that the certificate is for the server's host name.
					SSLParameters sslParameters = ((SSLSocket) m_Socket).getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) m_Socket).setSSLParameters(sslParameters);
				}
				else
				{
					m_Socket = new Socket();
				}

				logger.info("connectSocket server={} port={}", m_Server, m_Port);
				SocketAddress sockaddr = new InetSocketAddress(m_Server, m_Port);
				m_Socket.connect(sockaddr, kSocket_connectTimeout);

				isConnected = m_Socket.isConnected();
			} catch (IOException e) {
				logger.error("connectSocket IOException. e={}", e.toString());
				isConnected = false;
			} catch (Exception e) {
				logger.error("connectSocket Exception. e={}", e.toString());
				isConnected = false;
			} catch (java.lang.AssertionError e) {
				logger.error("connectSocket AssertionError e={}", e.toString());
				isConnected = false;
			}

			if (!isConnected)
			{
				m_Socket = null;
			}

			return isConnected;
		}

		// Hand the socket event over to the handler thread
		private void publishProgress(final SocketState state, byte[] data, int len) { 

			// Data and length travel in one message object, so each posted event carries its own
			// buffer and count.
			final SocketStateMessage msg = new SocketStateMessage(state, data, len);
			m_Handler.post(new IGRunnable("", "", msg) {
				@Override
				public void run() {
					SocketStateMessage hmsg = (SocketStateMessage) obj;
					inputStreamHandleEvent(hmsg.state, hmsg.data, hmsg.len);
				}
			});

		} 

		/**
		 * Only clears the running flag and the outer reference; a blocked read is not interrupted
		 * here but ends when disconnect closes the socket.
		 */
		public synchronized void stopThread() {
			logger.trace("Stopping socket reader");

			m_ReadTask = null;
			m_IsRunning = false;
		}

	} 

	/**
	 * Polls the shared write queue and writes the oldest entry to the output stream, sleeping 100
	 * ms whenever the queue is empty; it idles until the reader has set m_OutputStream.
	 */
	private class SocketWriter extends Thread 
	{
		private volatile boolean m_IsRunning = true;		

		@Override
		public void run() {
			boolean err = false;

			try {
				while (m_IsRunning) 
				{
					if (m_OutputStream == null || m_WriteQueue.size() == 0)
					{
						// Nothing to do.
					}
					else
					{
						// Pop the message off the queue
						byte[] data;
						// The head is read before the lock is taken; entries are removed only
						// below and sendMessage only appends, so index 0 is still this entry at
						// the remove.
						data = m_WriteQueue.get(0);

						// Write it to the socket
						m_OutputStream.write(data);

						// Clear the sent message from the queue
						synchronized (m_WriteQueue) {
							m_WriteQueue.remove(0);
						}
					}

					// Sleeping only when the queue is empty lets queued messages go out back to
					// back.
					if (m_WriteQueue.size() == 0 && m_IsRunning)
					{
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
				logger.error("SocketWriter: e={}", e.toString());
				err = true;
			}

			// Socket was shutdown explicity, don't do any error processing
			if (m_IsRunning && err)
			{
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						inputStreamHandleEvent(SocketState.ERROR_OCCURRED, null, 0);
					}
				});
			}
		}

		public synchronized void stopThread() {
			m_WriteTask = null;
			m_IsRunning = false;
		}
	} 

	public static final int kSocket_bufferSize = 32768;
	private static final Logger logger = LoggerFactory.getLogger(SocketTransport.class);

	/**
	 * Reconnect delays in seconds: the first wait is 0.1 × 1.5 = 0.15 s, then 0.225 s, 0.3375 s
	 * and so on, capped at 60 s.
	 */
	public static final float kReconnectDefault = 0.1f;
	public static final float kReconnectBackoffMult = 1.5f;
	public static final float kReconnectMax = 60.0f;
	public static final int kSocket_connectTimeout = 5000;
	/**
	 * Codes passed to onAndroidSocketError; reconnect sends -100.
	 */
	public static final int eTransportErr_noErr = 0;
	public static final int eTransportErr_reconnect = -100;

	public enum SocketState {
		OPEN_COMPLETED ("open_completed"),
		INPUT_HAS_BYTES ("input_has_bytes"),
		OUTPUT_HAS_SPACE ("output_has_space"),
		ERROR_OCCURRED ("error_occurred"),
		END_ENCOUNTERED ("end_encountered");

		private String desc;

		SocketState(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return this.desc;
		}
	};

	/**
	 * The numeric code, not the name, is what setState passes to native code, so changing a code
	 * changes what native code receives.
	 */
	public enum NetworkState {
		INIT (0, "init"),
		PENDING_AUTH (1, "pending_auth"),
		AUTHENTICATED (2, "authenticated"),
		CONNECTING (3, "connecting"),
		CONNECTED (4, "connected"),
		DISCONNECTING (5,	"disconnecting"),
		DISCONNECTED (6, "disconnected"),
		UNAVAILABLE (7, "unavailable");

		private int code;
		private String desc;

		NetworkState(int code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public int getCode() {
			return this.code;
		}

		public String getDesc() {
			return this.desc;
		}
	};


	Activity m_Activity = null;;

	/**
	 * Defaults only; initSocket replaces server, port and SSL choice before each connect.
	 */
	String m_Server = "10.0.2.2";
	int m_Port = 1025;
	boolean m_PrefersSSL = false;

	SocketReader m_ReadTask = null;
	SocketWriter m_WriteTask = null;

	Socket m_Socket = null;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * calls sharedManager.
	 */
	Handler m_Handler = new Handler();

	InputStream m_InputStream = null;
	OutputStream m_OutputStream = null;

	ByteArrayBuffer m_SendBuffer = null;
	ByteArrayBuffer m_ReceiveBuffer = null;

	/**
	 * Synchronized list created by connect and nulled by disconnect; sendMessage drops data while
	 * it is null.
	 */
	List<byte[]> m_WriteQueue = null;

	NetworkState m_NetworkState = NetworkState.INIT;

	/**
	 * Set by disconnectExplicit to suppress reconnects and further input delivery; cleared by
	 * initSocket.
	 */
	boolean m_NeedsExplicitClose = false;

	/**
	 * Set when a delayed reconnect fires, so the next CONNECTED state also sends a reconnect
	 * notice to native code.
	 */
	boolean m_NeedsReconnectNotification = false;
	float m_CurReconnectTime = kReconnectDefault;

	private static SocketTransport singletonObject;

	SocketTransport()
	{
		m_ReadTask = null;
		m_WriteTask = null;
		m_Socket = null;
		m_InputStream = null;
		m_OutputStream = null;
		m_SendBuffer = null;
		m_ReceiveBuffer = null;
		m_WriteQueue = null;
		m_NetworkState = NetworkState.INIT;
		m_NeedsReconnectNotification = false;
		m_CurReconnectTime = kReconnectDefault;
		m_NeedsExplicitClose = false;
	}

    /**
     * Runs initSocket then connect on the Handler thread; address, port and SSL flag ride in the
     * IGRunnable as arg1, obj and obj2.
     */
    public static void androidConnectSocket(final String address, final int port, final boolean isSSL)
    {
		sharedManager().m_Handler.post(
			new IGRunnable(address, "", port, isSSL) {
				public void run() {
					logger.info("Posted androidConnectSocket");
					String theAddress = arg1;
					int thePort = (Integer) obj;
					boolean bIsSSL = (Boolean) obj2;

					logger.debug("androidConnectSocket: address={}, port={}, ssl={}", theAddress, thePort, bIsSSL);
					sharedManager().initSocket(theAddress, thePort, bIsSSL);
					sharedManager().connect();
				}
			});
    }

	/**
	 * The bytes are queued on the Handler thread, and the writer thread then sends them in order.
	 */
	public static void androidSendBytes(final byte[] data)
	{
		SocketSendEnvelope envelope = new SocketSendEnvelope(data);

		sharedManager().m_Handler.post(
			new IGRunnable("", "", envelope) {
				public void run() {
					logger.trace("Posted androidSendBytes");
					SocketSendEnvelope rcvEnv = (SocketSendEnvelope) obj;
					sharedManager().sendMessage(rcvEnv.m_Bytes);
				}
		});
	}

	/**
	 * Unlike an error, this marks the close as explicit so no reconnect follows.
	 */
	public static void androidDisconnectExplicitSocket()
	{
		sharedManager().m_Handler.post(new Runnable() {
			public void run() {
				logger.trace("Posting explicit disconnect");
				sharedManager().disconnectExplicit();
			}
		});
	}

	/* Outbound JNI handlers */
    private void ________OUTBOUND_JNI_HANDLERS_____(){}

    /**
     * This and the next three methods hand results to native code through the GL view's
     * queueEvent; m_Activity must be set through setActivity and be an eldorado before any socket
     * event, or the cast fails.
     */
    public void sendAndroidSocketError(final int err)
    {
		eldorado eld = (eldorado) m_Activity;
		eld.getGLView().queueEvent(
			new IGRunnable(err) {
				public void run() {
					Integer iErr = (Integer) obj;
					onAndroidSocketError((int) iErr);
				}
			}
		);
    }

    public void sendAndroidSocketChangeState(final int state)
    {
		eldorado eld = (eldorado) m_Activity;
		eld.getGLView().queueEvent(
			new IGRunnable(state) {
				public void run() {
					Integer iState = (Integer) obj;
					onAndroidSocketChangeState((int) iState);
				}
			}
		);
    }

    /**
     * Bytes and length are wrapped together so the queued event delivers exactly len valid bytes.
     */
    public void sendAndroidReceiveBytes(final byte[] data, final int len)
    {
		final SocketStateMessage sm = new SocketStateMessage(SocketState.INPUT_HAS_BYTES, data, len);
		eldorado eld = (eldorado) m_Activity;
		eld.getGLView().queueEvent(
			new IGRunnable(sm) {
				public void run() {
					SocketStateMessage inData = (SocketStateMessage) obj;
					onAndroidReceiveBytes(inData.data, inData.len);
				}
			}
		);
    }

    public void sendAndroidSocketReconnect()
    {
		eldorado eld = (eldorado) m_Activity;
		eld.getGLView().queueEvent(
			new IGRunnable(null) {
				public void run() {
					onAndroidSocketReconnect();
				}
			}
		);
    }


    public static native void onAndroidSocketChangeState(int newState);
    public static native void onAndroidReceiveBytes(byte[] data, int len);
    public static native void onAndroidSocketError(int errorcode);
    public static native void onAndroidSocketReconnect();

	/* Socket lifecycle management */
    private void ________SOCKET_LIFECYCLE_____(){}

    /**
     * Resets the backoff, reconnect and explicit-close flags, so a connection made after an
     * explicit disconnect can reconnect again. On a debug emulator build, localhost would be the
     * emulator itself, so it is replaced.
     */
    public void initSocket(String address, int port, boolean isSSL)
    {
		final String curEmulator = Build.PRODUCT;
		
		// Emulator debug hack
		if (EldoradoApplication.IS_DEBUG() && (curEmulator.equals("google_sdk") || curEmulator.equals("sdk")) && address.equals("localhost"))
		{
			address = "10.0.2.2";
			logger.info("SocketTranport.initSocket - found localhost on emulator.  Changing to 10.0.2.2");
		}
		
		m_Server = address;
		m_Port = port;
		m_PrefersSSL = isSSL;
		m_NeedsReconnectNotification = false;
		m_CurReconnectTime = kReconnectDefault;
		m_NeedsExplicitClose = false;
    }

    /**
     * Refuses to start while a reader exists; otherwise creates fresh buffers and queue, reports
     * CONNECTING, then starts the reader, which connects, and the writer.
     */
    public void connect()
    {
        logger.info("SocketTransport.connect()");
		
		if (m_ReadTask != null)
		{
			logger.error("Attempting to connect with an existing socket");
		}
		else
		{
			m_ReceiveBuffer = new ByteArrayBuffer(1024);
			m_SendBuffer = new ByteArrayBuffer(1024);
			m_WriteQueue = Collections.synchronizedList(new ArrayList<byte[]>());
			setState(NetworkState.CONNECTING);
			
			m_ReadTask = new SocketReader();
			m_ReadTask.start();

			m_WriteTask = new SocketWriter();
			m_WriteTask.start();
		}
    }

    public void disconnectExplicit()
    {
        logger.info("Explicitly disconnecting socket");
		m_NeedsExplicitClose = true;
		disconnect();
    }

    /**
     * Closing the streams and socket ends the reader's blocked read; each close has its own try,
     * so one failure does not skip the rest, and all references are cleared before DISCONNECTED is
     * reported.
     */
    public void disconnect()
    {
		try {
			if (m_InputStream != null)
			{
				m_InputStream.close();
			}
		} catch (Exception e) {
			logger.error("Exception closing input stream. e={}", e.toString());
		}

		try {
			if (m_OutputStream != null)
			{
				m_OutputStream.close();
			}
		} catch (Exception e) {
			logger.error("Exception closing input stream. e={}", e.toString());
		}

		try {
			if (m_Socket != null)
			{
				m_Socket.close();
			}
		} catch (Exception e) {
			logger.info("Exception closing socket. e={}", e.toString());
		}

		try {
			// When these fields are null, as before any connect, the exception is caught and
			// logged.
			m_WriteTask.stopThread();
			m_ReadTask.stopThread();
		} catch (Exception e) {
			logger.info("Exception stopping socket threads. e={}", e.toString());
		}

		m_InputStream = null;
		m_OutputStream = null;
		m_Socket = null;
		m_ReadTask = null;
		m_WriteTask = null;

		m_ReceiveBuffer = null;
		m_SendBuffer = null;
		m_WriteQueue = null;
		setState(NetworkState.DISCONNECTED);
    }

	/**
	 * Skipped after an explicit disconnect; otherwise tears down the connection, reports -100 to
	 * native code, grows the delay and schedules connect, so after two failures the waits are 150
	 * ms and 225 ms.
	 */
	private void reconnect()
	{
		if (!m_NeedsExplicitClose)
		{
			disconnect();
			sendAndroidSocketError(eTransportErr_reconnect);

			incrementReconnectTime();
			logger.info("Reconnecting in {}s", m_CurReconnectTime);

			// Seconds to milliseconds: 0.15 s becomes 150.
			long waitSecs = (long) (m_CurReconnectTime * 1000);
			// new Handler() binds to the calling thread's looper, which is the Handler thread when
			// reached through posted socket events.
			new Handler().postDelayed(
				new IGRunnable("", "", null) {
					public void run() {
						logger.info("Reconnect starting");

						m_NeedsReconnectNotification = true;
						// Checked again because an explicit disconnect may arrive during the wait.
						if (!m_NeedsExplicitClose)
						{
							connect();
						}
					}
				}, waitSecs);
		}
	}
	
    public void sendMessage(byte[] dataBytes)
    {
        if (m_WriteQueue == null)
        {
            logger.error("Cannot send message.  No socket");
        }
		else
		{
			synchronized (m_WriteQueue) {
				m_WriteQueue.add(dataBytes);
			}
		}
    }

    private void resetReconnectTime()
    {
        logger.info("Resetting reconnect time");
		m_CurReconnectTime = kReconnectDefault;
    }

    /**
     * Multiplies by 1.5 and clamps, so 48 s becomes 72 s and is then held at 60.
     */
    private void incrementReconnectTime()
    {
        m_CurReconnectTime *= kReconnectBackoffMult;
		if (m_CurReconnectTime > kReconnectMax)
		{
			m_CurReconnectTime = kReconnectMax;
		}
    }

    /**
     * Reports the state's code to native code; on CONNECTED it also resets the backoff and, if
     * this connection came from a delayed reconnect, sends one reconnect notice.
     */
    private void setState(NetworkState newState)
    {
		logger.info("setState - {}", newState.getDesc());

		m_NetworkState = newState;
        sendAndroidSocketChangeState(newState.getCode());
		
		if (newState == NetworkState.CONNECTED)
		{
			resetReconnectTime();

			if (m_NeedsReconnectNotification)
			{
				sendAndroidSocketReconnect();
			}
			m_NeedsReconnectNotification = false;
		}
    }

    /**
     * Dispatches reader events on the Handler thread; both end of stream and errors lead to
     * reconnect.
     */
    public void inputStreamHandleEvent(SocketState socketState, byte[] data, int len)
    {
		switch (socketState)
		{
		case OPEN_COMPLETED:
			setState(NetworkState.CONNECTED);
			break;

		case OUTPUT_HAS_SPACE:
			// We poll target for bytes to send right now, so we can ignore this
			break;

		case INPUT_HAS_BYTES:
			readFromInputStream(data, len);
			break;

		// Re-connect
		case END_ENCOUNTERED:
		case ERROR_OCCURRED:
			reconnect();
			break;

		default:
			// Something went wrong.
			logger.error("Unexpected input stream state={}", socketState);
			break;
		}
	}

    /**
     * Input arriving after an explicit close is dropped, and counts of zero or less are logged and
     * dropped.
     */
    private void readFromInputStream(byte[] data, int len)
    {
		if (m_NeedsExplicitClose)
		{
			logger.debug("Not sending {} bytes because explicit close has been signaled", len);
		}
        else if (len <= 0)
        {
            logger.error("Read zero (or less) bytes from input stream. len={}", len);
        }
        else
        {
			sendAndroidReceiveBytes(data, len);
        }
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls create only one.
     */
    public static synchronized SocketTransport sharedManager()
	{
		if (singletonObject == null)
		{
			singletonObject = new SocketTransport();
		}

		return singletonObject;
	}

	/**
	 * Cloning is refused so the instance stays single.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();   
	}

	public void setActivity(Activity activity)
	{
		m_Activity = activity;
	}

	public Activity getMainActivity()
	{
		return m_Activity;
	}
}
