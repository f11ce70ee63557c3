/*
 * Runs a session over separate HTTP POST requests to one gateway, through a single shared
 * instance. Every request is built by openConnection, which writes a header, then a body, then
 * finishRequest, which sends a closing byte and parses the reply: a retry time, a status, and then
 * a session token, an error code or a block of data. Data replies queue in a ring of five slots
 * that readBytes drains in order, polling with empty writes when no slot is ready. send or
 * sendWithWait logs in, and ensureSession repeats that login before streams are handed out and
 * before each data write.
 */
package network2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class GatewayClient extends ConnectionBase {
	private String url;
	private static GatewayClient instance;
	private HttpConnection connection;
	private DataOutputStream requestStream;
	/**
	 * inputStreams, connections and pendingBytes form one ring of five slots: finishRequest fills
	 * the slot at writeIndex, readBytes drains the slot at readIndex, and both indices wrap from 4
	 * to 0.
	 */
	private DataInputStream[] inputStreams = new DataInputStream[5];
	private HttpConnection[] connections = new HttpConnection[5];
	private int[] pendingBytes = new int[5];
	private int writeIndex = 0;
	private int readIndex = 0;
	private GatewayOutputStream gatewayOut;
	private GatewayInputStream gatewayIn;
	private boolean ok = false;
	private String userName;
	private String password;
	private boolean waitMode;
	private String sessionToken = null;
	private int requestType;
	/**
	 * Written into each request header and then incremented; as a byte it wraps from 127 to -128.
	 */
	private byte sequence = 0;
	/**
	 * An absolute time in milliseconds when the reply gave a positive delay; waitForPending waits
	 * until then.
	 */
	public long retryTime;
	public int errorCode;

	public static final GatewayClient getInstance() {
		if (instance == null)
			instance = new GatewayClient();
		return instance;
	}

	private GatewayClient() {
		setUrl("http://gameserver.example/gameserver/gateway");
	}

	public final void setUrl(String url) {
		if (url != null)
			this.url = url;
	}

	public final String getUserName() {
		return this.userName;
	}

	public final String getPassword() {
		return this.password;
	}

	public final boolean isOk() {
		return this.ok;
	}

	public final String getSessionToken() {
		return this.sessionToken;
	}

	/**
	 * Login request of kind 2 carrying the credentials; on success the reply sets sessionToken and
	 * ok, and the credentials are kept so ensureSession can log in again.
	 */
	public final synchronized void send(int requestType, String userName,
			String password) throws IOException {
		this.requestType = requestType;
		this.userName = userName;
		this.password = password;
		openConnection((byte) 2);
		requestStream.writeInt(871);
		requestStream.writeInt(936);
		requestStream.writeInt(requestType);
		requestStream.writeInt(1932025897);
		requestStream.writeUTF(this.userName);
		requestStream.writeUTF(this.password);
		finishRequest();
	}

	/**
	 * Drops every queued reply and the open request and forgets the login, so a later
	 * ensureSession fails with errorCode 7 until send or sendWithWait runs.
	 */
	public final synchronized void reset() {
		closeAll();
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
		if (requestStream != null) {
			try {
				requestStream.close();
			} catch (IOException e) {
			}
			requestStream = null;
		}
		userName = null;
		password = null;
		waitMode = false;
		sessionToken = null;
		ok = false;
	}

	private void closeAll() {
		for (int i = 0; i < 5; i++) {
			pendingBytes[i] = 0;
			if (inputStreams[i] != null) {
				try {
					inputStreams[i].close();
				} catch (IOException e) {
				}
				inputStreams[i] = null;
			}
			if (connections[i] != null) {
				try {
					connections[i].close();
				} catch (IOException e) {
				}
				connections[i] = null;
			}
		}
		writeIndex = 0;
		readIndex = 0;
	}

	/**
	 * Login request of kind 1; in wait mode only the flag byte follows the fixed ints, otherwise
	 * the credentials and email follow, with a null email sent as an empty string.
	 */
	public final synchronized void sendWithWait(int requestType,
			String userName, String password, String email,
			boolean waitMode) throws IOException {
		this.waitMode = waitMode;
		this.requestType = requestType;
		this.userName = userName;
		this.password = password;
		openConnection((byte) 1);
		requestStream.writeInt(871);
		requestStream.writeInt(936);
		requestStream.writeInt(requestType);
		requestStream.writeInt(1932025897);
		requestStream.writeByte(this.waitMode ? 1 : 0);
		if (!this.waitMode) {
			requestStream.writeUTF(this.userName);
			requestStream.writeUTF(this.password);
			requestStream
					.writeUTF(email == null ? "" : email);
		}
		finishRequest();
	}

	public final synchronized void sendRequest(int requestType,
			String message) throws IOException {
		this.requestType = requestType;
		openConnection((byte) 5);
		requestStream.writeInt(1932025897);
		requestStream
				.writeUTF(message == null ? "" : message);
		finishRequest();
	}

	/**
	 * Logs in first if needed, then reuses one wrapper for the whole client, clearing its closed
	 * flag on each call.
	 */
	public final InputStream getInputStream() throws IOException {
		ensureSession();
		if (gatewayIn == null)
			gatewayIn = new GatewayInputStream(this);
		gatewayIn.closed = false;
		return gatewayIn;
	}

	public final OutputStream getOutputStream() throws IOException {
		ensureSession();
		if (gatewayOut == null)
			gatewayOut = new GatewayOutputStream(this);
		gatewayOut.closed = false;
		return gatewayOut;
	}

	/**
	 * Request of kind 3 carrying a length and that many bytes; a length of zero sends no data
	 * bytes and serves as a poll.
	 */
	private synchronized void writeBytes(byte[] data, int offset, int length)
			throws IOException {
		ensureSession();
		openConnection((byte) 3);
		requestStream.writeInt(1932025897);
		requestStream.writeInt(length);
		if (length > 0)
			requestStream.write(data, offset, length);
		finishRequest();
	}

	private synchronized int getPendingBytes() {
		int bytes = 0;
		for (int i = 0; i < 5; i++)
			if (pendingBytes[i] > 0)
				bytes += pendingBytes[i];
		return bytes;
	}

	// Reads through the queued response streams in order, polling for more when none is ready.
	private synchronized int readBytes(byte[] buffer, int offset, int length)
			throws IOException {
		int totalRead = 0;
		int bytesRead = 0;
		// Blocks until length bytes arrive, possibly across slots: with 10 bytes pending in slot 0
		// and 16 requested, slot 0 may be read out, closed and passed, and the last 6 taken from
		// slot 1.
		while (length > 0) {
			while (inputStreams[readIndex] == null) {
				if (gatewayIn.closed)
					throw new EOFException();
				waitForPending();
			}
			bytesRead = inputStreams[readIndex].read(buffer, offset, length);
			if (bytesRead > 0) {
				offset += bytesRead;
				length -= bytesRead;
				pendingBytes[readIndex] -= bytesRead;
				totalRead += bytesRead;
			} else if (bytesRead < 0) {
				// The reply ended before the bytes it announced: its slot is dropped and the read fails.
				pendingBytes[readIndex] = 0;
			}
			// A slot with nothing left is closed, and the read position moves to the next slot,
			// wrapping from 4 to 0.
			if (pendingBytes[readIndex] < 1) {
				try {
					inputStreams[readIndex].close();
				} catch (IOException e) {
				}
				inputStreams[readIndex] = null;
				if (connections[readIndex] != null) {
					try {
						connections[readIndex].close();
					} catch (IOException e) {
					}
					connections[readIndex] = null;
				}
				readIndex++;
				if (readIndex == 5)
					readIndex = 0;
			}
			if (bytesRead < 0)
				throw new EOFException();
		}
		return totalRead;
	}

	/**
	 * The wait releases this monitor, so finishRequest on another thread can fill a slot and
	 * notifyAll. When retryTime is not positive, the poll follows a wait of 1 ms, which still
	 * lets other threads in.
	 */
	private synchronized void waitForPending() throws IOException {
		long now = System.currentTimeMillis();
		try {
			wait(retryTime > now ? retryTime - now : 1);
		} catch (InterruptedException e) {
		}
		// Still nothing queued after the wait, so an empty write asks the gateway for data; its
		// reply may fill the slot and notify.
		if (inputStreams[readIndex] == null && !gatewayIn.closed)
			writeBytes(null, 0, 0);
	}

	private synchronized void openConnection(byte requestKind) throws IOException {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
		// Opens a fresh connection for each request; the true argument asks for timeout
		// exceptions.
		connection = (HttpConnection) Connector
				.open(url, Connector.READ_WRITE, true);
		connection.setRequestMethod("POST");
		requestStream = connection.openDataOutputStream();
		// Header: protocol version, request kind and sequence number
		requestStream.writeUTF("2.1");
		requestStream.write(1);
		requestStream.write(requestKind);
		requestStream.write(sequence++);
		// Data and poll requests also carry the session token and request type.
		if (requestKind == 3 || requestKind == 5) {
			requestStream.writeUTF(sessionToken);
			requestStream.writeInt(requestType);
		}
	}

	/**
	 * Clears errorCode to -1 first; a transport failure maps to 6, a SecurityException to 9, and
	 * any HTTP status other than 200 also ends as 6 and throws IOException.
	 */
	private synchronized void finishRequest() throws IOException {
		IOException exception = null;
		errorCode = -1;
		final int ERROR_CODE_NONE = -1;
		final int REQUEST_CLOSING = 5;
		final int RESPONSE_PENDING = 3;
		final int RESPONSE_FAILED = 4;
		final int ERROR_IO = 6;
		final int OPERATION_OK = 1;
		final int ERROR_SECURITY = 9;
		int responseCode = ERROR_CODE_NONE;
		try {
			requestStream.write(REQUEST_CLOSING);
			requestStream.flush();
			requestStream.close();
			requestStream = null;
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			responseCode = ERROR_IO;
		} catch (SecurityException e) {
			responseCode = ERROR_SECURITY;
		}
		if (responseCode == HttpConnection.HTTP_OK) {
			DataInputStream gatewayReceive = connection
					.openDataInputStream();
			retryTime = readInt(gatewayReceive);
			if (retryTime > 0)
				retryTime += System.currentTimeMillis();
			int requestStatus = gatewayReceive.read();
			// Statuses 1 and 2 both count as success and carry a new session token; status 4
			// carries an error code and one more byte, and the call then throws.
			if (requestStatus == 2 || requestStatus == OPERATION_OK) {
				sessionToken = gatewayReceive.readUTF();
				ok = true;
			} else if (requestStatus == RESPONSE_FAILED) {
				errorCode = readInt(gatewayReceive);
				gatewayReceive.readByte();
				ok = false;
				exception = new IOException();
			}
			if (requestStatus == RESPONSE_PENDING) {
				// The ring is full when the write slot is still occupied, so this reply's data is
				// discarded.
				if (inputStreams[writeIndex] != null) {
					gatewayReceive.close();
					try {
						connection.close();
					} catch (IOException e) {
					}
				} else {
					// Queue the response stream for readBytes
					pendingBytes[writeIndex] = readInt(gatewayReceive);
					// A reply that announces zero or fewer bytes is not queued; its stream and
					// connection are closed.
					if (pendingBytes[writeIndex] > 0) {
						inputStreams[writeIndex] = gatewayReceive;
						connections[writeIndex++] = connection;
						if (writeIndex == 5)
							writeIndex = 0;
						notifyAll();
					} else {
						gatewayReceive.close();
						try {
							connection.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				gatewayReceive.close();
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		} else {
			if (responseCode == ERROR_SECURITY)
				errorCode = ERROR_SECURITY;
			else {
				errorCode = ERROR_IO;
			}
			exception = new IOException();
			// The failed request's stream and connection are closed.
			if (requestStream != null) {
				try {
					requestStream.close();
				} catch (IOException e) {
				}
				requestStream = null;
			}
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		// By now the connection is either queued in a slot or closed, so the field is cleared in
		// both cases.
		connection = null;
		if (exception != null)
			throw exception;
	}

	private int readInt(InputStream in) throws IOException {
		// Big-endian: bytes 0, 0, 1, 2 give 258; at end of stream each read yields -1, which masks
		// to 255, so the result is -1.
		return (in.read() & 255) << 24 | (in.read() & 255) << 16
				| (in.read() & 255) << 8 | in.read() & 255;
	}

	/**
	 * With stored credentials and no wait mode it logs in again; in wait mode it sends an empty
	 * wait request; otherwise it sets errorCode 7 and throws.
	 */
	private synchronized void ensureSession() throws IOException {
		if (!ok) {
			if (userName != null && password != null && !waitMode) {
				send(requestType, userName, password);
			} else {
				if (waitMode) {
					sendWithWait(requestType, "", "", "", true);
				} else {
					errorCode = 7;
					throw new IOException();
				}
			}
		}
	}

	public final synchronized void saveState(DataOutputStream out)
			throws IOException {
		out.writeBoolean(ok);
		if (ok) {
			out.writeUTF(userName);
			out.writeUTF(password);
			out.writeUTF(sessionToken);
		}
		// Stores the low 16 bits of requestType with bit 16 set as a flag, so type 7 is written as
		// 65543.
		out.writeInt(requestType & 65535 | 65536);
		if (ok)
			out.writeBoolean(waitMode);
	}

	public final synchronized void restoreState(DataInputStream in)
			throws IOException {
		ok = in.readBoolean();
		if (ok) {
			userName = in.readUTF();
			password = in.readUTF();
			sessionToken = in.readUTF();
		}
		requestType = readInt(in);
		// The upper half holds that flag; without it waitMode is reset, and with it waitMode is
		// read only when a login was saved, matching saveState.
		int flags = requestType >> 16 & 65535;
		requestType &= 65535;
		if (flags == 0) {
			waitMode = false;
		} else if (ok) {
			waitMode = in.readBoolean();
		}
	}

	/**
	 * These static bridges give other classes in this package access to the private request stream
	 * and slot operations.
	 */
	static final void writeBytesOf(GatewayClient instance, byte[] data,
			int offset, int length) throws IOException {
		instance.writeBytes(data, offset, length);
	}

	static final DataOutputStream getOutputStreamOf(GatewayClient instance) {
		return instance.requestStream;
	}

	static final DataOutputStream setOutputStreamOf(GatewayClient instance,
			DataOutputStream dataOutputStream) {
		return instance.requestStream = dataOutputStream;
	}

	static final int getPendingBytesOf(GatewayClient instance) {
		return instance.getPendingBytes();
	}

	static final int readBytesOf(GatewayClient instance, byte[] bs, int offset,
			int length) throws IOException {
		return instance.readBytes(bs, offset, length);
	}

	static final void closeOf(GatewayClient instance) {
		instance.closeAll();
	}
}
