/*
 * SQL function TEXT_ENCODE(text, charset name) that returns the text encoded as bytes. A null in
 * either argument yields an empty byte array. A charset given as char[] is turned into a String
 * first. Other argument types raise coded errors, and Charset.forName throws for unknown or
 * illegal names.
 */
package VelviMex;

import java.nio.charset.Charset;

public class TextEncodeFunction extends SqlFunction
{
  public TextEncodeFunction()
  {
    super("TEXT_ENCODE", -3, 2, 2);
  }
  
  @Override
  public Object evaluate(QueryContext docContext, Object[] parms)
    throws Exception
  {
    checkArguments(parms);
    if ( (isNull(parms[0])) || (isNull(parms[1])) ) {
      return new byte[0];
    }
    if (!(parms[0] instanceof String)) {
      throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().code(327684).message("TEXT_ENCODE requires a String as the first input.").build());
    }
	
    if ((parms[1] instanceof char[]))
      parms[1] = new String((char[]) parms[1]);
    if (!(parms[1] instanceof String)) {
      throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().code(327684).message("TEXT_ENCODE requires a Charset name as the second input.").build());
    }
	
    Charset charset = Charset.forName((String) parms[1]);
    TextEncoder encoder = new TextEncoder();
    return encoder.encode(parms[0], charset, new byte[0]);
  }
}
