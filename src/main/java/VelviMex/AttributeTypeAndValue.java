/*
 * Decodes and encodes one attribute type-and-value pair, which is an OID plus a string value whose
 * tag picks the matching string reader or writer. decode fills oid, value and valueTag from a
 * BinaryReader and stores value in escaped form. encode unescapes the value again and writes it
 * back with the same tag, or with one chosen by tagFor when no tag was decoded.
 */
package VelviMex;

class AttributeTypeAndValue
{

	/**
	 * Zero means no tag is known yet, and encode then derives one; decode overwrites it with the
	 * tag read from input.
	 */
	private int valueTag = 0;

	public String oid = "";
	public String value = "";
	public byte[] encodedValue = null;

	public AttributeTypeAndValue() {}

	public void decode(BinaryReader reader)
	{
		reader.beginSequence();
		oid = reader.readOid();

		reader.beginAttribute();
		valueTag = reader.readTag();
		// An unlisted tag falls to the default branch but still stays in valueTag, so a later
		// encode of that object throws EngineException 445.
		switch (valueTag)
		{
			case 12:
				value = reader.readUtf8String();
				break;
			case 22:
				value = reader.readIa5String();
				break;
			case 19:
				value = reader.readOctetString();
				break;
			case 30:
				value = reader.readBmpString();
				break;
			case 20:
				value = reader.readT61String();
				break;
			case 4:
				value = reader.readOctetString();
				break;
			default:
				value = reader.readOctetString();
		}
		encodedValue = reader.readRawBytes();
		// Escaping happens after reading, so after decode the value holds the quoted form that
		// encode must undo.
		value = escapeValue(value);
		reader.endSequence();
	}

	public void encode(BinaryWriter writer)
	{
		// tagFor is given the keyword form of oid, which is the same text that writeOid receives.
		if (valueTag == 0) valueTag = tagFor(findAttributeKeyword(oid), value);
		String unescaped = unescapeValue(value);
		writer.beginSequence();
		writer.writeOid(findAttributeKeyword(oid));

		if (valueTag == 12)
			writer.writeUtf8String(unescaped);
		else if (valueTag == 19)
			writer.writePrintableString(unescaped);
		else if (valueTag == 4)
			writer.writeOctetString(unescaped);
		else if (valueTag == 22)
			writer.writeIa5String(unescaped);
		else if (valueTag == 20)
			writer.writeT61String(unescaped);
		else if (valueTag == 30)
			writer.writeBmpString(unescaped);
		else
			throw new EngineException(445, "CAsnAttributeTypeAndValue: unsupported tag value '" + valueTag + "'");
		writer.endSequence();
	}

	@Override
	public boolean equals(Object aObject)
	{
		if (!(aObject instanceof AttributeTypeAndValue)) return false;
		if (this == aObject) return true;
		AttributeTypeAndValue pAtv = (AttributeTypeAndValue)aObject;
		// encodedValue is not compared, so two pairs are equal when their tag, oid and escaped
		// value match.
		if (valueTag != pAtv.valueTag || !oid.equals(pAtv.oid)) return false;
		if (!value.equals(pAtv.value)) return false;

		return true;
	}

	public static int tagFor(final String pOid, final String pValue)
	{
		// Some values must be encoded in ASN.1 as specific string types.
		if (pOid.equals("1.2.840.113549.1.9.1") || pOid.equals("0.9.2342.19200300.100.1.25") || pOid.equals("0.9.2342.19200300.100.1.3")
				|| pOid.equals("1.2.840.113549.1.9.2")) { return 22; }
		// For any other OID, 19 is chosen when BinaryWriter.isPrintable accepts the value, and 12
		// otherwise.
		return BinaryWriter.isPrintable(pValue) ? 19 : 12;
	}

	public static String escapeValue(String value)
	{
		String tmp = value;
		// For example, a,b becomes "a,b" and say "hi" becomes "say \"hi\"". A value with none of
		// these characters and no leading or trailing space is returned unchanged.
		if (tmp.contains(",") || tmp.contains("+") || tmp.contains("=") || tmp.contains("#") || tmp.contains("<") || tmp.contains(">")
				|| tmp.contains("\"") || tmp.startsWith(" ") || tmp.endsWith(" "))
		{
			if (tmp.contains("\"")) tmp = tmp.replace("\"", "\\\"");
			tmp = '"' + tmp + '"';
		}
		return tmp;
	}

	public static String unescapeValue(String value)
	{
		String tmp = value;
		// Only a value that both starts and ends with a double quote is unwrapped. For "say
		// \"hi\"" the inner text is taken and each \" is turned back into ", giving say "hi".
		if (tmp.startsWith("\"") && tmp.endsWith("\""))
		{
			tmp = ByteUtils.substring(tmp, 1, tmp.length() - 1);
			if (tmp.contains("\\\"")) tmp = tmp.replace("\\\"", "\"");
		}

		return tmp;
	}

	public static String findAttributeKeyword(final String pOid)
	{
		// Scans the registry entries and returns the first key whose value equals pOid, ignoring
		// case; with no match, pOid comes back unchanged.
		Cursor iterator = Registry.entries(Oids.KEYWORD_OIDS);
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			String value = (String)Registry.get(Oids.KEYWORD_OIDS, key);
			if (ByteUtils.equalsIgnoreCase(pOid, value)) return key;
		}
		return pOid;
	}

}
