package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes a bidirectional or unidirectional stream.
 */
public class QuicStream extends ParseNodeBase
{
  private long streamId = 0;
  private int streamType = 0;

  /**
   * Indicates if the stream is closed.
   */
  private boolean closed = false;

  /**
   * The last write length.
   */
  private int lastWriteLength = 0;

  /**
   * Indicates if the quic stream had data written.
   */
  private boolean written = false;

  /**
   * Represents the flag when the QUIC stream or session is blocked by the remote peer.
   */
  private boolean blocked = false;

  private SendBuffer sendBuffer = new SendBuffer();

  /**
   * Outgoing stream frames queued again for sending.
   */
  private Vector pendingFrames = new Vector();

  /**
   * Unacknowledged stream frames keyed by stream offset.
   */
  private Hashtable framesByOffset = new Hashtable();

  /**
   * Number of bytes written to the stream but not yet acknowledged by
   * the peer. Used to provide backpressure on
   * {@link #write(byte[], int, int, boolean)}.
   */
  private int bufferedBytes = 0;

  /**
   * Next byte offset for the next outgoing stream frame.
   */
  private long writeOffset = 0L;

  private boolean stopSending = false;

  private boolean finWritten = false;

  private ReassemblyBuffer reassembler = new ReassemblyBuffer();

  private boolean dataPending = false;

  private boolean finReceived = false;

  private long resetErrorCode = 0L;

  private FlowController flowController = null;

  private QuicConnection connection = null;

  public QuicStream(QuicConnection connection, long id)
  {
    // The low two bits of the id give the stream type: 0 and 1 are bidirectional, 2 is
    // client-initiated unidirectional and 3 is server-initiated unidirectional.
    streamType = (int)(id & 0x3);
    this.streamId = id;
    this.connection = connection;

    TransportParams transportParams = null;
    transportParams = connection.getConfig().getTransportParams();

    long stmInBiLocalWindow;
    long stmInBiRemoteWindow;
    long stmInUniWindow;

    stmInBiLocalWindow = transportParams.bidiLocalWindow;
    stmInBiRemoteWindow = transportParams.bidiRemoteWindow;
    stmInUniWindow = transportParams.uniWindow;

    // Unidirectional streams (types 2 and 3) keep the unidirectional window.
    long stmInWindow = stmInUniWindow;

    if (streamType == 0 || streamType == 1)
    {
      // A bidirectional stream this side opened (type 0 on a client, type 1 on a server) takes the
      // remote window, and one the peer opened takes the local window.
      if ((streamType == 0 && connection.isClient() == true) ||
        (streamType == 1 && connection.isClient() == false))
      {
        stmInWindow = stmInBiRemoteWindow;
      }
      else
      {
        stmInWindow = stmInBiLocalWindow;
      }
    }

    this.flowController = new FlowController(
      connection,
      streamId,
      connection.getInitialSendWindow(),
      connection.getInitialReceiveWindow(),
      stmInWindow);
  }

  /**
   * Writes data to the QUIC stream.
   * <p>
   * Appends as much of the data as the send window allows to the stream's send buffer.
   *
   * @param data The data being written on the stream.
   * @param offset The start index of data to write.
   * @param length The length of data to write.
   * @param finish The flag indicating the stream is finishing writing data.
   * @return int
   */
  public int write(byte[] data, int offset, int length, boolean finish)
  {
    checkWritable();

    // getSendWindow never goes below 0, so a full window appends nothing. Example: length 5000
    // with a window of 3000 appends 3000 bytes and then throws.
    lastWriteLength = (int)Math.min(length, getSendWindow());

    if (lastWriteLength > 0)
    {
      sendBuffer.append(data, offset, lastWriteLength);
    }

    // Accepted bytes stay buffered even when the write throws below, so callers read
    // getLastWriteLength to learn how much was taken.
    bufferedBytes += lastWriteLength;

    if (lastWriteLength < length)
    {
      long availableConnectionWindow = connection.getAvailableConnectionWindow();

      // Blocked is set only when the connection window is exhausted; acknowledge clears it and
      // notifies the connection.
      blocked = availableConnectionWindow == 0;

      throw new InvalidArgumentException(
          135, "Operation would block.");
    }

    written = true;
    // Each successful write overwrites the flag, so a later write with finish false clears it
    // again.
    finWritten = finish;
    
    return lastWriteLength;
  }

  public byte[] receive(StreamFrame frame)
  {
    written = true;
    // Stays set once any received frame has carried FIN.
    finReceived |= frame.isFin();

    // A frame without an offset field is placed at offset 0.
    long offset = frame.hasOffset() ? frame.offset : 0L;

    switch (reassembler.insert(offset, frame.data))
    {
      case -1: // duplicate
        connection.log("Duplicated Stream Frame received: stream id: " + frame.streamId +
          ", offset: " + offset+ ", expected offset: " +
          reassembler.getExpectedOffset());
        break;
      case 1: // out of order
        connection.log("Out of order Stream Frame received: stream id: " + frame.streamId +
          ", offset: " + offset+ ", expected offset: " +
          reassembler.getExpectedOffset());
        break;
      default:
        break;
    }

    // Returns whatever contiguous bytes are now readable, which can include data buffered from
    // earlier out-of-order frames.
    return reassembler.readContiguous();
  }

  public void reset(StopSendingFrame frame)
  {
    // Drops all unsent and unacknowledged data. The stop-sending flag makes checkWritable reject
    // further writes.
    sendBuffer = new SendBuffer();
    pendingFrames.clear();
    framesByOffset.clear();
    bufferedBytes = 0;
    stopSending = true;
  }

  public void onStopSending(ResetStreamFrame frame)
  {
    reassembler.reset();
    dataPending = true;
  }

  /**
   * Aborts the QUIC stream.
   * <p>
   * Marks the stream as closed and stopped and records the error code.
   *
   * @param errorCode The error code.
   */
  public void abort(long errorCode)
  {
    dataPending = true;
    stopSending = true;
    closed = true;
    resetErrorCode = errorCode;
  }

  /**
   * Pops the pending stream frame for sending.
   *
   * @param maxLength int
   * @return StreamFrame
   */
  public StreamFrame pollFrame(int maxLength)
  {
    // A closed stream returns null even while data is still queued.
    if (!isClosed() && hasPendingData())
    {
      // Caps the frame at the stream's flow-control window.
      if (maxLength > flowController.getAvailableWindow())
      {
        maxLength = (int)flowController.getAvailableWindow();
      }

      StreamFrame frame = null;

      if (pendingFrames.size() > 0)
      {
        // Requeued frames go first. The first one that fits whole is taken, and frames are never
        // split. If none fits, new data comes from the send buffer.
        for (int i = 0; i < pendingFrames.size(); i++)
        {
          StreamFrame pf = (StreamFrame)pendingFrames.get(i);

          if (maxLength >= pf.data.length)
          {
            pendingFrames.removeElementAt(i);
            frame = pf;
            break;
          }
        }
      }

      if (frame == null && sendBuffer.size() > 0)
      {
        byte[] data = sendBuffer.pull(maxLength);
        // New frames take writeOffset, which advances by the bytes pulled, so fresh frames cover
        // contiguous offsets.
        frame = new StreamFrame(streamId, writeOffset, data.length, data, false);
        writeOffset += data.length;
      }

      if (frame != null)
      {
        // The frame is charged to flow control and kept by offset until acknowledge or requeue
        // removes it.
        flowController.adjust(frame.data.length);
        MapUtil.put(framesByOffset,
          Long.valueOf(frame.offset),
          frame);
      }

      // FIN is set only on a frame that empties the send buffer. Requeued frames may still be
      // pending at that point.
      if (finWritten && sendBuffer.size() == 0 && frame != null)
      {
        frame.setFin(true);
      }

      return frame;
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns {@code true} while this stream has data queued for sending.
   *
   * @return boolean
   */
  public boolean hasPendingData()
  {
    return sendBuffer.size() > 0 || pendingFrames.size() > 0;
  }

  /**
   * Length of the data waiting to be sent on this stream.
   *
   * @return int
   */
  public int pendingLength()
  {
    // Counts only bytes not yet sent. Frames awaiting acknowledgement are not included.
    int result = sendBuffer.size();

    if (pendingFrames.size() > 0)
    {
      for (int i = 0; i < pendingFrames.size(); i++)
      {
        StreamFrame frame = (StreamFrame)pendingFrames.get(i);
        result += frame.data.length;
      }
    }

    return result;
  }

  /**
   * Generates stream control frames based on the current stream state.
   *
   * @return Control frames waiting to be sent.
   */
  public Vector getControlFrames()
  {
    Vector v = new Vector();

    if (dataPending && canSendData())
    {
      // With no error code recorded, sends an empty frame carrying FIN at the current write
      // offset. Otherwise it sends a ResetStreamFrame with the code.
      if (resetErrorCode == 0L)
      {
        v.add(new StreamFrame(streamId, writeOffset, 0, EmptyBytes.EMPTY, true));
      }
      else
      {
        v.add(new ResetStreamFrame(streamId, resetErrorCode, writeOffset));
      }
    }

    // True for bidirectional streams and for unidirectional streams the peer writes to.
    if (dataPending && shouldSendFin())
    {
      v.add(new StopSendingFrame(streamId, resetErrorCode));
    }

    return v;
  }

  public void acknowledge(StreamFrame frame)
  {
    framesByOffset.remove(Long.valueOf(frame.offset));
    // Lowers the unacknowledged count, which reopens the backpressure window in getSendWindow.
    bufferedBytes -= frame.data.length;

    if (blocked)
    {
      blocked = false;
      connection.onStreamUnblocked(streamId);
    }
  }

  public void requeue(StreamFrame frame)
  {
    framesByOffset.remove(Long.valueOf(frame.offset));
    pendingFrames.add(frame);
    // Returns the credit pollFrame charged, because the frame is charged again when it is polled.
    flowController.adjust(-1 * frame.data.length);
  }

  public FlowController getFlowController()
  {
    return flowController;
  }

  private boolean canSendData()
  {
    // False once FIN has been written. Otherwise true for bidirectional streams and for
    // unidirectional streams this side opened.
    if (finWritten)
    {
      return false;
    }
    else
    {
      if (streamType == 0 || streamType == 1)
      {
        return true;
      }
      else if (streamType == 2)
      {
        return connection.isClient();
      }
      else if (streamType == 3)
      {
        return !connection.isClient();
      }
      else
      {
        return false;
      }
    }
  }

  private boolean shouldSendFin()
  {
    if (streamType == 0 || streamType == 1)
    {
      return true;
    }
    else if (streamType == 2)
    {
      return !connection.isClient();
    }
    else if (streamType == 3)
    {
      return connection.isClient();
    }
    else
    {
      return false;
    }
  }

  /**
   * Check to see whether the QUIC stream can be written to.
   */
  private void checkWritable()
  {
    // Closed stream can not be written
    if (closed == true)
    {
      throw new InvalidArgumentException(
          1003, "Cannot write to a closed stream");
    }

    // Check whether the stream is in Stop Sending state
    if (stopSending == true)
    {
      throw new InvalidArgumentException(
          1003, "Cannot write to a stop sending stream");
    }

    // Check to see if the transport is a unidirectional stream
    switch (streamType)
    {
      case 2:
        if (connection.isClient() != true)
        {
          throw new InvalidArgumentException(
            1003, "Server cannot write to a Client-Initiated Unidirectional Stream");

        }
        break;
      case 3:
        if (connection.isClient() == true)
        {
          throw new InvalidArgumentException(
            1003, "Client cannot write to a Server-Initiated Unidirectional Stream");
        }
        break;
      default:
        break;
    }
  }

  /**
   * Gets the available number of bytes that can be sent over the stream.
   * <p>
   * Gets the available number of bytes on the stream for send. This number is
   * determined by the minimum of the stream flow control window, the connection
   * send window, and the application backpressure limit after accounting for
   * data that has been queued but not yet acknowledged.
   *
   * @return long
   */
  public long getSendWindow()
  {
    long localWindow = flowController.getAvailableWindow();
    int pendingLength = pendingLength();
    // Caps unacknowledged data at 1,048,576 bytes. Example: stream window 64000, connection window
    // 50000, 10000 pending and 1,040,000 buffered give min(40000, 8576) = 8576.
    int backpressureWindow = 1_048_576 - bufferedBytes;

    return Math.max(Math.min(
      Math.min(localWindow, connection.getConnectionWindow()) - pendingLength,
      backpressureWindow), 0L);
  }

  /**
   * Leaves the connection and flow controller null, so only the plain getters are usable on such
   * an instance.
   */
  public QuicStream()
  {
  }

  /**
   * Returns the QUIC stream id.
   *
   * @return long
   */
  public long getStreamId()
  {
    return streamId;
  }

  /**
   * Returns the QUIC stream type.
   *
   * @return int
   */
  public int getStreamType()
  {
    return streamType;
  }

  /**
   * Returns the last write length.
   *
   * @return int
   */
  public int getLastWriteLength()
  {
    return lastWriteLength;
  }
  
  /**
   * Indicates if the stream is closed.
   *
   * @return boolean
   */
  public boolean isClosed()
  {
    return closed;
  }
  
  /**
   * Indicates if the stream has window available for send.
   * <p>
   * Returns true when the connection is connected and the send window is not empty.
   *
   * @return boolean
   */
  public boolean hasWindowAvailable()
  {
    if (connection.isConnected() == false)
    {
      return false;
    }

    return getSendWindow() > 0L;
  }
  
  /**
   * Indicates if the quic stream had data written.
   *
   * @return boolean
   */
  public boolean wasWritten()
  {
    return written;
  }

  public boolean hasBufferedData()
  {
    return bufferedBytes > 0;
  }

  public boolean isFinReceived()
  {
    return finReceived;
  }
}
