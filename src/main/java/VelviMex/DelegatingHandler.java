/*
 * Adapts EventListener callbacks to a Callbacks delegate and holds a TextFormatter, set up as
 * non-strict with mode 0 and an empty prefix and suffix, which format uses. Each callback passes
 * its arguments unchanged when a delegate is set and does nothing otherwise. Several callbacks are
 * routed to a differently named delegate method, in exchanged pairs.
 */
package VelviMex;

public class DelegatingHandler implements EventListener {

   private TextFormatter engine = null;
   private Callbacks delegate = null;


   public DelegatingHandler() {
      // With no delegate, every callback below does nothing and only format does any work.
      this(null);
   }

   public DelegatingHandler(Callbacks delegate) {
      this(delegate, null);
   }

   public DelegatingHandler(Callbacks delegate, Object owner) {
      this.delegate = delegate;
      try {
         // A null owner is replaced by this handler, so the formatter always receives a non-null
         // owner.
         this.engine = new TextFormatter(this, owner == null ? this : owner);
         // The initializing flag is raised around the setter calls and cleared afterwards, even
         // when a setter throws, because the catch swallows the exception.
         this.engine.initializing = true;
         this.engine.setStrict(false);
         this.engine.setMode(0);
         this.engine.setPrefix("");
         this.engine.setSuffix("");
      }
      catch (InvalidArgumentException ia) {
         ;
      }
      this.engine.initializing = false;
   }

   public String format(String text) {
      String result;
      try {
         // The formatter's checked InvalidArgumentException is rethrown unchecked as
         // WrappedRuntimeException, so callers of format need not declare it.
         result = this.engine.formatText(text);
      }
      catch (InvalidArgumentException ex) {
         throw new WrappedRuntimeException(ex);
      }
      return result;
   }

   // =========
   // callbacks
   // =========

   @Override
   public void onAttributeStart(String text, String keys, int keyType, String slot) {
      if (this.delegate != null) {
         // This goes to the delegate's onElementStart, while onElementStart below goes to
         // onAttributeStart, so the two are exchanged.
         this.delegate.onElementStart(text, keys, keyType, slot);
      }
   }

   @Override
   public void onCharacters(String letters, String encStyle, String content) {
      if (this.delegate != null) {
         // This goes to onUnparsedEntity, and onUnparsedEntity below goes to onCharacters.
         this.delegate.onUnparsedEntity(letters, encStyle, content);
      }
   }

   @Override
   public void endDocument() {
      if (this.delegate != null) {
         this.delegate.endDocument();
      }
   }

   @Override
   public void onElementStart(String phraseUri, String localName, int lineCount, String rawPicture) {
      if (this.delegate != null) {
         this.delegate.onAttributeStart(phraseUri, localName, lineCount, rawPicture);
      }
   }

   @Override
   public void onErrorCode(int errorCode, String text) {
      if (this.delegate != null) {
         this.delegate.onErrorCode(errorCode, text);
      }
   }

   @Override
   public void onNotation(String name, String uri) {
      if (this.delegate != null) {
         this.delegate.onNotation(name, uri);
      }
   }

   @Override
   public void onElementDecl(String text, String uri, String nature, String formatStyle) {
      if (this.delegate != null) {
         // This goes to onEntityDecl, and onEntityDecl below goes to onElementDecl.
         this.delegate.onEntityDecl(text, uri, nature, formatStyle);
      }
   }

   @Override
   public void onAttribute(String emailType, String content, String description) {
      if (this.delegate != null) {
         this.delegate.onAttribute(emailType, content, description);
      }
   }

   @Override
   public void onUnparsedEntity(String text, String contentType, String rawPoint) {
      if (this.delegate != null) {
         this.delegate.onCharacters(text, contentType, rawPoint);
      }
   }

   @Override
   public void onDirective(String rm) {
      if (this.delegate != null) {
         this.delegate.onDirective(rm);
      }
   }

   @Override
   public void onEntityDecl(String text, String nature, String uri, String aspect) {
      if (this.delegate != null) {
         this.delegate.onElementDecl(text, nature, uri, aspect);
      }
   }

   @Override
   public void onAttributeDecl(int i1, String i2, int i3, String i4, String i5, String i6, String i7, int i8) {
      if (this.delegate != null) {
         this.delegate.onAttributeDecl(i1, i2, i3, i4, i5, i6, i7, i8);
      }
   }
}
