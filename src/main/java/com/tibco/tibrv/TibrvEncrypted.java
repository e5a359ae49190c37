/*
 * Holds a framed byte array: a 4-byte total length equal to the payload length plus 9, a fixed
 * 4-byte magic int, a 1-byte type, then the payload, optionally transformed by a TibrvCryptFilter.
 * Type 7 marks a raw byte array and type 1 a serialized TibrvMsg. decrypt reads the frame back,
 * checks the magic value and the length, reverses the filter, and rebuilds the object according to
 * the type.
 */
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TibrvEncrypted {
	byte[] contents;

	TibrvEncrypted(byte[] contents) {
		this.contents = contents;
	}

	/**
	 * With a null filter the payload is framed unchanged.
	 */
	void wrapArray(byte[] payload, TibrvCryptFilter filter, short type) {
		byte[] ebuf = null;
		if (filter != null) {
			ebuf = filter.encrypt(payload);
		} else {
			ebuf = payload;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeStructured(bos, ebuf, type);
		this.contents = bos.toByteArray();
	}

	public TibrvEncrypted(byte[] payload, TibrvCryptFilter filter) {
		wrapArray(payload, filter, (short) 7);
	}

	public TibrvEncrypted(TibrvMsg payload, TibrvCryptFilter filter)
			throws TibrvException {
		wrapArray(payload.getAsBytes(), filter, (short) 1);
	}

	public String toString() {
		return "TibrvEncrypted[" + this.contents.length + " encrypted bytes]";
	}

	public Object decrypt(TibrvCryptFilter filter) throws TibrvException {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(this.contents));

			int totallen = in.readInt();
			// The stored length includes the 9 header bytes; for example, a 100-byte payload is
			// stored as 109, which gives 100 here.
			totallen -= 9;
			int magic = in.readInt();
			if (magic != -1722421573)
				throw new TibrvException("Invalid Message Header",
						TibrvStatus.INVALID_MSG);
			byte short_type = in.readByte();

			// Rejects a negative length or one longer than the bytes that follow the header.
			if (totallen < 0 || totallen > this.contents.length - 9)
				throw new TibrvException("Invalid Message Header",
						TibrvStatus.INVALID_MSG);

			byte[] ebuf = new byte[totallen];

			in.readFully(ebuf, 0, ebuf.length);
			in.close();
			byte[] payload = null;

			if (filter != null) {
				payload = filter.decrypt(ebuf);
			} else {
				payload = ebuf;
			}
			if (short_type == 7)
				return payload;
			if (short_type == 1)
				return new TibrvMsg(payload);
			// Any type other than 7 or 1 is reported as INVALID_MSG.
			throw new TibrvException("Invalid Message Header",
					TibrvStatus.INVALID_MSG);
		} catch (IOException e) {
		}
		// Reached only when the stream throws IOException; the caller then gets null instead of an
		// exception.
		return null;
	}

	/**
	 * DataOutputStream writes the ints big-endian, and the short type is truncated to one byte.
	 */
	static void writeStructured(OutputStream out, byte[] payload, short type) {
		try {
			DataOutputStream os = new DataOutputStream(out);
			int total_len = payload.length + 9;
			os.writeInt(total_len);
			os.writeInt(-1722421573);
			os.writeByte((byte) type);
			os.write(payload, 0, payload.length);
		} catch (IOException e) {
		}
	}
}
