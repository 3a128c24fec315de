/*
 * Byte buffer with separate read and write positions, where writes are capped by a limit set
 * relative to the write position. Bytes enter in one of three ways: plain writes, copyMatch
 * copying earlier output forward, or tryWriteFast copying a 16-byte block from a caller's array.
 * read drains whatever lies between the two positions. Both positions and limitPos start at 0, so
 * every write of one or more bytes fails until setWriteLimit is called.
 */
package VelviMex;

public class ByteStreamBuffer {
    static int  minLength = 5;
    static int extraLimit = 10;
    private long readPos = 0;
    private long start;
    private long writePos;
    private long limitPos;
    ByteArrayBuilder buffer;
 
   public ByteStreamBuffer () {
        buffer = new ByteArrayBuilder();
        start =0 ;
        writePos =0;
    }
    // can put  no more than limit len
   public void setWriteLimit(long limit)  {
        // The limit counts from where writing now stands, e.g. writePos 100 and limit 50 allow
        // writes up to position 150.
        limitPos = writePos +  limit;
   }
   public int available()  {
       return (int)(writePos - readPos);
   }
    public int read(byte[] b, int off, int len) {
        // Copies at most len bytes but never past writePos, so it returns 0, not -1, when nothing
        // is available.
        int tillpos = (int)(readPos + len);
        if (tillpos > writePos) tillpos = (int)writePos;
        byte[] copy = buffer.copyOfRange((int)readPos, tillpos);
        System.arraycopy(copy, 0, b, off, copy.length);
        readPos += copy.length;
        return copy.length;
    }

    public boolean write(byte[] bs, int off, int len) {
        int writepos = (int)writePos;
        // Rejects the whole write, writing nothing, when fewer than len bytes of room remain.
        if (limitPos-writepos < len) return false;
        writeBytesAt(writepos,bs,off,len);
        writePos= writepos+len;
        return true;
    }



    private static void copyRange(byte[] device, int offset2, byte[] buffer2, int position2, int len2) {
        for (int k=0; k<len2; k++) buffer2[position2+k]=device[offset2+k];
    }

    private void writeBytesAt(int  todriver, byte[] bytes, int offset,int len) {
        for (int i=0; i<len; i++) {
            byte b = bytes[offset+i];
            int j = todriver+i;
            if (j>=buffer.size()) {buffer.add(b); continue;}
            buffer.array()[j] = b;
        }
    }
    // copies match_len bytes that start match_offset bytes before the write position
    public boolean copyMatch(int match_offset, int match_len) {
        int writepos = (int)writePos;
        long availlen = limitPos-writepos;
        assert writepos>=start;
        // The offset may reach no further back than start, e.g. with start 0 and writepos 5, an
        // offset of 6 returns false.
        if ( writepos-start <= match_offset-1 ) return false;
        // Writes 16 bytes but advances only by match_len, hence the need for 16 bytes of room;
        // with an offset of at least 8, the second read reaches only bytes already written.
        if (match_len<=16 && match_offset >= 8 && availlen >= 16){
            byte[] buffer = new byte[8];
            copy8Bytes(this.buffer.array(), writepos - match_offset, buffer, 0);
            writeBytesAt(writepos, buffer, 0, buffer.length);
            copy8Bytes(this.buffer.array(), writepos + -match_offset + 8, buffer, 0);
            writeBytesAt(writepos + 8, buffer, 0, buffer.length);
        } else {
            byte[] buffer = this.buffer.array();
            // Grows the builder so match_len bytes fit at writepos, then takes the array again so
            // the copy targets the grown storage.
            int delta = writepos + match_len - this.buffer.size();
            if (delta > 0) {
                buffer = new byte[delta];
                this.buffer.append(buffer);
                buffer = this.buffer.array();
            }
            if (availlen >= match_len + extraLimit) {
                // Both branches copy one byte at a time going forward, so an offset shorter than
                // the length repeats the pattern, e.g. offset 1 and length 4 write the previous
                // byte four times.
                ByteStreamBuffer.copyRange(this.buffer.array(), writepos - match_offset, buffer, writepos, match_len);
            } else {
                if (availlen < match_len) return false;
                copyBytes(this.buffer.array(), writepos - match_offset, buffer, writepos, match_len);
            }
        }
        writePos = writepos+match_len;
        return true;
    }

    static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        assert len >0;
        do {
            dst[dstPos++] = src[srcPos++];
        } while  (-- len >0);
    }

    public boolean tryWriteFast(byte[] buffer, int offset, int match_offset, int match_len) {
        int writepos = (int)writePos;
        long  availlen = limitPos-writepos;
        // Same 16-byte scheme as the fast path of copyMatch, but it reads from the caller's array
        // and needs an offset of at least 21; otherwise nothing is written.
        if (match_len<=16 && match_offset >= 16+minLength && availlen >= 16) {
            byte[] buffer8b = new byte[8];
            copy8Bytes(buffer, offset, buffer8b, 0);
            writeBytesAt(writepos, buffer8b, 0, buffer8b.length);
            copy8Bytes(buffer, offset + 8, buffer8b, 0);
            writeBytesAt(writepos + 8, buffer8b, 0, buffer8b.length);
            writePos = writepos + match_len;
            return true;
        }
        return false;
    }

    private static void copy8Bytes(byte[] buffer, int offsetFrom, byte[] buffer8b, int offsetTo) {
        System.arraycopy(buffer, offsetFrom, buffer8b, offsetTo, 8);
    }

}
