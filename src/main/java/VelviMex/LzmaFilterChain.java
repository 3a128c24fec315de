/*
 * Encoded element with tag 48, made of a literal part, a match part and an optional length part.
 * encode writes the parts in that order into a scratch buffer, wraps the buffer with the tag and
 * writes the bytes out. filter parses input through the parts in the same order, and decides once
 * whether a length part follows.
 */
package VelviMex;

class LzmaFilterChain extends EncodedElement
{
   LiteralEncoder         literalEncoder = new LiteralEncoder();
   MatchEncoder           matchEncoder = new MatchEncoder();
   LengthEncoder          lengthEncoder = new LengthEncoder();
   private boolean headerEmitted = false;

   public LzmaFilterChain()
   {
      tag = 48;
   }

   @Override
   public void encode( EncodingBuffer out ) throws InvalidArgumentException
   {
      EncodingBuffer result = new EncodingBuffer();
      literalEncoder.encode( result );
      matchEncoder.encode( result );
      // The length part is written only when it is marked present.
      if ( lengthEncoder.isPresent() )
         lengthEncoder.encode( result );
      result.wrap( tag );
      out.write( result.toByteArray() );
   }

   @Override
   protected int filter( byte[] buff, int len )
   {
      len = literalEncoder.parse( buff, len );
      // When a part has not finished parsing, the length reached so far is returned and the later
      // parts are not tried.
      if ( !literalEncoder.parsed )
         return len;
      len = matchEncoder.parse( buff, len );
      if ( !matchEncoder.parsed )
         return len;
      // This runs only once. With no bytes left the length part is marked absent; otherwise the
      // next tag decides.
      if ( !headerEmitted )
         if ( len >= buff.length )
            lengthEncoder.setPresent( false );
         else
            checkHeader( buff, len );
      if ( lengthEncoder.isPresent() )
         len = lengthEncoder.parse( buff, len );
      return finish( buff, len );

   }

   private void checkHeader( byte[] buff, int len )
   {
      int b = readTag( buff, len );
      // A tag of 48 marks the length part present. Any other tag leaves its flag as it was.
      if ( 48 == b )
         lengthEncoder.setPresent( true );
      headerEmitted = true;
   }

}
