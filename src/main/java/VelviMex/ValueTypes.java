package VelviMex;

/**
 * The kinds of the values in the value tree. The codes are the element types of
 * {@link JsonDocumentParser} (0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null).
 */
class ValueTypes
{
	enum Kind
	{
		/**
		 * Each kind carries the parser's own code, so a node's type code compares with code()
		 * without mapping.
		 */
		RECORD(JsonDocumentParser.OBJECT), LIST(JsonDocumentParser.ARRAY), TEXT(JsonDocumentParser.STRING),
		NUMBER(JsonDocumentParser.NUMBER), BOOLEAN(JsonDocumentParser.BOOL), NULL(JsonDocumentParser.NULL);

		private final int code;

		Kind(int code)
		{
			this.code = code;
		}

		public int code()
		{
			return code;
		}

		/** True for the kinds that hold other values: records and lists. */
		public static boolean isStructured(int code)
		{
			// RECORD and LIST give true; text, number, boolean and null give false.
			return code == RECORD.code || code == LIST.code;
		}
	}
}
