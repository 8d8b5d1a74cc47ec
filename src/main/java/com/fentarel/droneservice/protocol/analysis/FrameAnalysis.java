/*
 * Splits a raw byte stream into framed packets and hands each packet to the dispatcher registered
 * for its id. setInput runs on the reading side: it reads one chunk into a free ByteSlice and
 * queues it as filled. processPending runs through runLoop: it takes filled slices, parses them
 * and returns them to the free queue. Parsing is a state machine over state and remaining, so a
 * header or body split across reads is resumed on the next slice. A body is copied into a Packet,
 * which is then enqueued or dispatched.
 */
package com.fentarel.droneservice.protocol.analysis;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.bytes.ChecksumUtils;
import com.fentarel.droneservice.support.RcLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameAnalysis extends AbstractAnalyzer {
	private final int bufferSize;
	/**
	 * Only `buffers` slices are ever created, and each is either held by one method or queued
	 * once, so neither bounded queue is offered more than its capacity.
	 */
	private LinkedBlockingQueue<ByteSlice> freeBuffers;
	private LinkedBlockingQueue<ByteSlice> filledBuffers;

	// 0: scanning, 1: header split across reads, 2: last byte may start a header, 3: filling packet body
	private int state = 0;
	/**
	 * Header bytes still missing in states 1 and 2, or body bytes still missing in state 3.
	 */
	private int remaining = 0;

	// 8-byte frame header: [2..3] body size, [4..5] id, [6] command type, [7] checksum of bytes 0..6
	private byte[] header = new byte[] {0x66, 0x66, 0, 0, 0, 0, 0, 0};

	private Packet pendingBlock;
	/**
	 * Takes reads when no slice is free, so the stream still advances while that chunk is dropped.
	 */
	private byte[] discardBuffer;

	public FrameAnalysis(int buffers, int size) {
		this.bufferSize = size;
		this.freeBuffers = new LinkedBlockingQueue<ByteSlice>(buffers);
		this.filledBuffers = new LinkedBlockingQueue<ByteSlice>(buffers);
		for (int i = 0; i < buffers; i++) {
			freeBuffers.offer(new ByteSlice(bufferSize));
		}

		discardBuffer = new byte[bufferSize];
	}

	@Override
	public void setInput(InputStream in) throws IOException {
		int count;
		ByteSlice slice = null;
		try {
			// poll does not wait; with no free slice the read falls through to the discard buffer.
			slice = freeBuffers.poll();
			if (slice == null) {
				count = in.read(discardBuffer);
			} else {
				// A -1 result is still queued; processPending ignores slices with length 0 or
				// less.
				count = slice.length = in.read(slice.data);
				filledBuffers.offer(slice);
			}
		} catch (Exception e) {
			if (slice != null) {
				freeBuffers.offer(slice);
			}
			count = in.read(discardBuffer);
		}
		// -1 is the end of the stream: thrown, so the caller's read loop ends.
		if (count < 0) {
			throw new EOFException();
		}
	}

	@Override
	protected void onStarted() {
		super.onStarted();
		runLoop(new Runnable() {
			@Override
			public void run() {
				try {
					processPending();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void processPending() {
		ByteSlice slice = null;
		try {
			// Waits at most one second, so each call returns even when no data arrives.
			slice = filledBuffers.poll(1000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}

		if (slice == null) {
			return;
		}

		try {
			int len = slice.length;

			if (len <= 0) {
				return;
			}

			byte[] buffer = slice.data;

			switch (state) {
			case 0:
				parseChunk(buffer, 0, len);
				break;
			case 1:
				parseHeaderBlock(buffer, len);
				break;
			case 2:
				// 102 equals the header's first byte 0x66; if this read does not continue it, the
				// previous last byte was not a header start.
				if (buffer[0] != 102) {
					remaining = 0;
					state = 0;
					parseChunk(buffer, 0, len);
				} else {
					parseHeaderBlock(buffer, len);
				}
				break;
			case 3:
				fillPending(buffer, len);
				break;
			}
		} finally {
			// Runs on every path, including the early return for an empty slice.
			freeBuffers.offer(slice);
		}
	}

	private void parseChunk(byte[] buf, int off, int len) {
		while (len > 0) {
			int k = ByteUtils.indexOf(buf, off, len, EMPTY_KEY);
			if (k < 0) {
				// A trailing 0x66 with no full marker may begin a header in the next read; seven
				// header bytes would then remain.
				if (buf[off + len - 1] == 102) {
					state = 2;
					remaining = 7;
				}
				return;
			}

			off += k;
			len -= k;

			// For example, 5 bytes from the marker to the end give a partial header and remaining
			// 8 - 5 = 3.
			if (len < 8) {
				System.arraycopy(buf, off, header, 0, len);
				state = 1;
				remaining = 8 - len;
				return;
			} else {
				copyHeader(buf, off);

				if (checkHeaderCrc()) {
					// check crc ok
					int ret = startBlock(buf, off + 8, len - 8);
					off += 8 + ret;
					len -= 8 + ret;
				} else {
					RcLog.debug("crc error!");
					// A failed checksum skips only one byte, so a real marker just after this one
					// is still found.
					off++;
					len--;
				}
			}
		}
	}

	private boolean checkHeaderCrc() {
		int crc = ChecksumUtils.checksum(header, 0, 7);
		return crc == header[7];
	}

	private void copyHeader(byte[] buf, int off) {
		// Bytes 0 and 1 of the header are left as they are; only size, id, type and checksum are
		// copied.
		for (int n = 2; n < 8; n++) {
			header[n] = buf[off + n];
		}
	}

	/**
	 * Returns how many body bytes it took from buf, so the caller knows where scanning resumes.
	 */
	private int startBlock(byte[] buf, int off, int len) {
		int size = readUnsignedShort(header, 2);
		int id = readUnsignedShort(header, 4);
		byte cmdType = header[6];

		Dispatcher dispatcher = getDispatcher(id);
		if (dispatcher != null) {
			Packet packet = obtainPacket();
			packet.init(id, size, cmdType);

			if (packet.getData() == null || size > packet.getData().length) {
				RcLog.debug("frame size error!");
				// The body does not fit the packet, so up to size bytes from this read are
				// skipped.
				return Math.min(size, len);
			}

			if (len < size) {
				state = 3;
				System.arraycopy(buf, off, packet.getData(), 0, len);
				pendingBlock = packet;
				pendingBlock.setDispatcher(dispatcher);
				remaining = size - len;
				return len;
			} else {
				System.arraycopy(buf, off, packet.getData(), 0, size);
				dispatcher.enqueue(packet);
				return size;
			}
		}

		// No dispatcher for this id: the body bytes present in this read are skipped.
		return Math.min(size, len);
	}

	private void parseHeaderBlock(byte[] buf, int len) {
		int ret = copyHeaderBytes(buf, 0, len);
		if (remaining > 0) {
			state = 1;
			return;
		}

		if (checkHeaderCrc()) {
			// check crc ok
			int r = startBlock(buf, ret, len - ret);
			if (remaining > 0) {
				state = 3;
			} else {
				state = 0;
				parseChunk(buf, ret + r, len - ret - r);
			}
		} else {
			remaining = 0;
			state = 0;
			// check crc error
			parseChunk(buf, 1, len - 1);
		}
	}

	private void fillPending(byte[] buf, int len) {
		int n = Math.min(remaining, len);
		// For example, with size 100 and 60 bytes already copied, remaining is 40: the next bytes
		// land at offset 60, and any extra bytes in the read are parsed from offset 40.
		System.arraycopy(buf, 0, pendingBlock.getData(), pendingBlock.getDataLength() - remaining, n);
		if (n >= remaining) {
			pendingBlock.dispatch();
			pendingBlock = null;
			remaining = 0;
			state = 0;
			parseChunk(buf, n, len - n);
		} else {
			remaining -= n;
		}
	}

	private int copyHeaderBytes(byte[] buf, int off, int len) {
		int n = Math.min(remaining, len);
		// For example, remaining 3 means header[5..7] are still empty.
		int begin = 8 - remaining;
		for (int i = 0; i < n; i++) {
			header[begin + i] = buf[off + i];
		}

		remaining -= n;
		return n;
	}

	private int readUnsignedShort(byte[] b, int off) {
		if (b.length - off < 2) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Little-endian: bytes 0x10, 0x02 give 0x0210, which is 528.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	@Override
	public void onStopped() {
		throw new RuntimeException("This Analysis is not support!");
	}

}
