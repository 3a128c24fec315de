/*
 * Models a QUIC frame of type 21 that carries a stream ID and a maximum stream data value, both
 * encoded as variable-length integers.
 */
package VelviMex;

class StreamDataBlockedFrame extends QuicFrame {
   public long streamId;
   public long maxStreamData;

   public StreamDataBlockedFrame() {
      this.type = 21;
   }

   public StreamDataBlockedFrame( long streamId, long maxStreamData ) {
      this.type = 21;
      this.streamId = streamId;
      this.maxStreamData = maxStreamData;
   }

   @Override
   public void readFrom( QuicBuffer reader ) {
      // Reads only the two fields, while writeTo writes the type byte before them.
      this.streamId = reader.readVarInt();
      this.maxStreamData = reader.readVarInt();
   }

   @Override
   public void writeTo( QuicBuffer writer ) {
      writer.writeByte( 21 );
      writer.writeVarInt( this.streamId );
      writer.writeVarInt( this.maxStreamData );
   }

   @Override
   public String toString() {
      return "STREAM_DATA_BLOCKED: (StreamID: " + this.streamId + ", MaxStreamData: " + this.maxStreamData + ")";
   }
}
