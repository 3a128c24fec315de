/*
 * Runs a sending QuicStream against a receiving one on separate connections, with most frames
 * written and parsed again by wire so the frame codecs are tested too. Each test builds fresh
 * streams through connection, whose callback records onStreamUnblocked calls in the shared
 * unblocked list. blockedWrite returns how many bytes a write took before flow control stopped it.
 * Frames must be polled from the sender before they can be received, acknowledged or requeued.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * A client stream and the server's side of it, frames passing through their wire encoding:
 * data in and out of order, the flow-control limit, and stop-sending / reset.
 */
public class QuicStreamTest
{
  /**
   * The window each side grants its peer on a stream: after the first 1000-byte write, 200 bytes
   * of it remain.
   */
  private static final long STREAM_LIMIT = 1200;

  /**
   * Filled by the connections' callback. JUnit makes a new test instance for each test, so every
   * test starts with it empty.
   */
  private final Vector<Long> unblocked = new Vector<Long>();

  /**
   * maxData can be set below STREAM_LIMIT so that the connection limit, not the stream window, is
   * what blocks. The local window sits far above anything the receivers here take in.
   */
  private QuicConnection connection(boolean client, long maxData)
  {
    QuicConfig config = new QuicConfig();
    config.getTransportParams().maxData = maxData;
    config.getTransportParams().bidiRemoteWindow = STREAM_LIMIT;
    config.getTransportParams().bidiLocalWindow = 1 << 20;
    return new QuicConnection(config, client, 1 << 20, 1 << 20) {
      public void onStreamUnblocked(long streamId) { unblocked.add(streamId); }
    };
  }

  /** Encodes and decodes a frame, as sent over the wire. */
  private static QuicFrame wire(QuicFrame frame)
  {
    QuicBuffer out = new QuicBuffer();
    frame.writeTo(out);
    QuicBuffer in = new QuicBuffer(out.toByteArray());
    QuicFrame read = QuicFrame.parse(in);
    // The parse must consume every byte the frame wrote; bytes left over would mean writeTo and
    // parse disagree on the length.
    assertFalse(in.hasRemaining());
    return read;
  }

  private static int blockedWrite(QuicStream s, int length)
  {
    try
    {
      s.write(new byte[length], 0, length, false);
      fail("the write did not block");
    }
    catch (InvalidArgumentException e)
    {
      // write throws with this code when it stops at the limit. The number of bytes it took before
      // stopping is read afterwards from getLastWriteLength.
      assertEquals(135, e.getCode());
    }
    return s.getLastWriteLength();
  }

  @Test
  public void dataFramesAndStreamFlowControl()
  {
    QuicStream sender = new QuicStream(connection(true, 1 << 20), 0);
    QuicStream receiver = new QuicStream(connection(false, 1 << 20), 0);
    byte[] text = new byte[1000];
    Arrays.fill(text, (byte)'q');
    text[999] = '!';
    assertEquals(1000, sender.write(text, 0, 1000, false));

    // Each poll takes at most 600 bytes. The first frame carries bytes 0 to 599 and, starting at
    // offset 0, encodes no offset; the second carries the other 400 from offset 600.
    StreamFrame first = (StreamFrame)wire(sender.pollFrame(600));
    StreamFrame second = (StreamFrame)wire(sender.pollFrame(600));
    assertFalse(first.hasOffset());
    assertEquals(600, second.offset);
    // Received out of order, the second frame is held and yields nothing until the gap before it
    // is filled; the first frame then releases all 1000 bytes at once.
    assertEquals(0, receiver.receive(second).length);
    byte[] got = receiver.receive(first);
    assertArrayEquals(text, got);

    // 200 bytes of the 1200 the peer allows are left: the rest of a write blocks
    assertEquals(200, blockedWrite(sender, 500));
    StreamDataBlockedFrame blocked = new StreamDataBlockedFrame(0, STREAM_LIMIT);
    QuicBuffer out = new QuicBuffer();
    blocked.writeTo(out);
    // The frame's expected wire bytes, checked exactly and then parsed back to the same limit.
    assertArrayEquals(new byte[] { 0x15, 0x00, 0x44, (byte)0xB0 }, out.toByteArray());
    assertEquals(STREAM_LIMIT, ((StreamDataBlockedFrame)QuicFrame.parse(new QuicBuffer(out.toByteArray()))).maxStreamData);

    // a lost frame goes again first, its credit returned
    sender.requeue(second);
    // The 200 bytes of new data are still queued, yet this poll returns the requeued 400-byte
    // frame.
    assertEquals(400, sender.pollFrame(1000).data.length);
  }

  @Test
  public void connectionLimitMarksTheStreamBlockedUntilAcknowledged()
  {
    QuicStream sender = new QuicStream(connection(true, 300), 0);
    // The connection allows 300 bytes in all: 300 of the 400 are taken, and once they are polled a
    // 10-byte write takes none.
    assertEquals(300, blockedWrite(sender, 400));
    StreamFrame frame = sender.pollFrame(1000);
    assertEquals(0, blockedWrite(sender, 10));
    // Acknowledging the polled frame reports stream 0 as unblocked exactly once.
    sender.acknowledge(frame);
    assertEquals(Arrays.asList(0L), unblocked);
  }

  @Test
  public void abortSendsResetAndStopSending()
  {
    QuicStream sender = new QuicStream(connection(true, 1 << 20), 0);
    QuicStream receiver = new QuicStream(connection(false, 1 << 20), 0);
    sender.write(new byte[] { 1, 2, 3 }, 0, 3, false);
    sender.pollFrame(100);
    // Bytes 3 and 4 arrive ahead of a gap at 0 to 2, so the receiver holds them unread.
    receiver.receive(new StreamFrame(0, 3, 2, new byte[] { 9, 9 }, false));
    sender.abort(7);

    Vector frames = sender.getControlFrames();
    ResetStreamFrame reset = (ResetStreamFrame)wire((QuicFrame)frames.get(0));
    assertEquals(7, reset.errorCode);
    // finalSize is 3, the bytes the sender wrote and polled before aborting.
    assertEquals(3, reset.finalSize);
    StopSendingFrame stop = (StopSendingFrame)wire((QuicFrame)frames.get(1));
    assertEquals(7, stop.errorCode);

    // the peer's RESET_STREAM drops what was waiting to be read (2 bytes past a gap)
    receiver.onStopSending(reset);
    assertEquals(3, receiver.receive(new StreamFrame(0, 0, 3, new byte[] { 1, 2, 3 }, false)).length);
    // its STOP_SENDING ends this side's writing
    receiver.write(new byte[] { 5 }, 0, 1, false);
    receiver.reset(stop);
    // reset discards the byte written just before, so nothing is left to poll.
    assertFalse(receiver.hasPendingData());
    assertNull(receiver.pollFrame(100));
    try
    {
      receiver.write(new byte[] { 6 }, 0, 1, false);
      fail("wrote after STOP_SENDING");
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(1003, e.getCode());
    }
  }

  @Test
  public void finArrivingBeforeAGapStaysAndAnOpenStreamSendsNoControlFrames()
  {
    QuicStream sender = new QuicStream(connection(true, 1 << 20), 0);
    QuicStream receiver = new QuicStream(connection(false, 1 << 20), 0);
    sender.write(new byte[] { 1, 2, 3 }, 0, 3, false);
    sender.pollFrame(100);
    // A stream that was neither aborted nor reset queues no control frames.
    assertTrue(sender.getControlFrames().isEmpty());

    // The FIN rides on a frame past the gap, so it yields nothing yet. Once bytes 0 to 2 arrive,
    // all 5 bytes come out and the FIN is recorded.
    assertEquals(0, receiver.receive(new StreamFrame(0, 3, 2, new byte[] { 4, 5 }, true)).length);
    assertEquals(5, receiver.receive(new StreamFrame(0, 0, 3, new byte[] { 1, 2, 3 }, false)).length);
    assertTrue(receiver.isFinReceived());
  }
}
