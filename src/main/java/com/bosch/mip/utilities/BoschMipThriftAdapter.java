package com.bosch.mip.utilities;

import com.bosch.mip.BoschMipWrapper;
import com.bosch.mip.data.ComError;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.thrift.TByteArrayOutputStream;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/* Adapter class for thrift input/output streams. */

public class BoschMipThriftAdapter extends TTransport {
	/* Identifier of the target service */
	private final String serviceId;
	/* Stores the response of the service */
	private ByteBuffer inputData = null;
	/* Exception returned from service */
	private Exception responseException = null;
	/* TTL of the data to be sent */
	private int timetolive = 0;
	/* Packet identifier */
	private long packetID = 0;

	BoschMipWrapper boschMipWrapper = null;

	/* Stores the return value of the sendData function */
	private ComError errCode;

	/* Stores output buffer to write to */
	private final TByteArrayOutputStream writeBuffer = new TByteArrayOutputStream(
			1024);

	/**
	 * Creates a BoschMipThriftAdapter for a service with id <code>serviceId</code>.
	 */
	public BoschMipThriftAdapter(String serviceId, BoschMipWrapper boschMipWrapper) throws TTransportException {
		this.serviceId = serviceId;
		this.boschMipWrapper = boschMipWrapper;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void open() throws TTransportException {
	}

	@Override
	public void close() {
		synchronized (this) {
			// Close sends nothing and keeps the buffer. It only wakes one thread waiting on this
			// object's monitor.
			notify();
		}
	}

	@Override
	public int read(final byte[] buf, final int off, final int len)
			throws TTransportException {
		// Reading is not supported and always fails, so this transport only writes; replies to a
		// request cannot be read back through it.
		throw new TTransportException();
	}

	@Override
	public void write(final byte[] buf, final int off, final int len)
			throws TTransportException {
		writeBuffer.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		inputData = null;
		responseException = null;
		try {
			writeBuffer.flush();
		} catch (IOException e) {
			throw new TTransportException(e);
		}
		byte[] buf = writeBuffer.toByteArray();
		// The bytes are copied out first, then the buffer is emptied, so the next message starts
		// clean even if sendData below throws.
		writeBuffer.reset();
		// Everything written since the last flush goes out as one packet, with the current
		// serviceId, timetolive and packetID. The result is kept for getErrCode.
		errCode = boschMipWrapper.sendData(buf, buf.length, serviceId, timetolive, packetID);
	}

	/**
	 * @return the timetolive
	 */
	public int getTimetolive() {
		return timetolive;
	}

	/**
	 * @param timetolive
	 *            the timetolive to set
	 */
	public void setTimetolive(int timetolive) {
		this.timetolive = timetolive;
	}

	/**
	 * @return the packetID
	 */
	public Long getPacketID() {
		return packetID;
	}

	/**
	 * @param packetID
	 *            the packetID to set
	 */
	public void setPacketID(Long packetID) {
		// Passing a null Long fails here with a NullPointerException when it is unboxed.
		this.packetID = packetID;
	}

	/**
	 * @return the boschMipWrapper
	 */
	public BoschMipWrapper getBoschMipWrapper() {
		return boschMipWrapper;
	}

	/**
	 * @param boschMipWrapper the boschMipWrapper to set
	 */
	public void setBoschMipWrapper(BoschMipWrapper boschMipWrapper) {
		this.boschMipWrapper = boschMipWrapper;
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @return the errCode
	 */
	public ComError getErrCode() {
		return errCode;
	}

}
