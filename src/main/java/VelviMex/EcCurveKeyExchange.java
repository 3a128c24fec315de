/*
 * Key exchange built on EcOperations that holds two EcKeyData objects, privateKey and publicKey.
 * The publicKey object also carries the curve index. setCurveIndex, setCurveId or
 * setPublicParameters create publicKey, and setCurve then generates privateKey on that curve.
 * setPublicBytes fills in publicKey's bytes, and getAgreementBytes combines both objects. Curve
 * ids and indexes convert through two static switch tables.
 */
package VelviMex;

import java.math.BigInteger;

class EcCurveKeyExchange extends KeyExchange
{
	private EcKeyData privateKey = null;
	private EcKeyData publicKey = null;

	@Override
	public byte[] getPublicKeyBytes()
	{
		return privateKey.isRaw() ? privateKey.rawKey : privateKey.encode( false );
	}

	@Override
	public byte[] getEncodedPublicKey()
	{
		return getPublicKeyBytes();
	}

	@Override
	public void setPrivateValue( BigInteger value )
	{
	}

	@Override
	public void setPublicValue( BigInteger value )
	{

	}

	@Override
	public void reset()
	{

	}
	
	@Override
	public void setCurve( int idx ) throws CryptoException
	{
		setCurveIndex( idx );
		generateKeyPair();
	}

	@Override
	public byte[] getAgreementBytes()
	{
		return EcOperations.agree( privateKey, publicKey );
	}

	@Override
	public byte[] getSharedSecretBytes()
	{
		return getAgreementBytes();
	}

	/**
	 * publicKey must already exist, created by setCurveIndex, setCurveId or setPublicParameters,
	 * because its curve field selects the curve to generate on.
	 */
	public void generateKeyPair() throws CryptoException
	{
		privateKey = EcOperations.generate( publicKey.curve );
	}

	public void setKeyParameters( EcKeyData parameters )
	{
		privateKey = parameters;
	}

	@Override
	public void setPublicBytes( byte[] bytes )
	{
		// publicKey must exist first. A raw key stores the bytes as given, with keySize equal to
		// the byte count times 8, so 32 bytes give 256. Otherwise the bytes are decoded and
		// keySize comes from the decoded point, or 0 if there is none.
		if ( publicKey.isRaw() )
		{
			publicKey.rawKey = bytes;
			keySize = bytes.length * 8;
		} else
		{
			publicKey.decode( bytes );
			keySize = ( publicKey.encodedPoint == null ) ? 0 : publicKey.encodedPoint.length * 8;
		}
	}

	public void setPublicParameters( EcKeyData parameters )
	{
		// Created on demand, so parameters can be set before any curve is chosen.
		if ( publicKey == null )
			publicKey = new EcKeyData();
		publicKey.copyFrom( parameters, false );
		keySize = publicKey.getKeySize();
	}
	
	public void setCurveIndex( int idx )
	{
		if ( publicKey == null )
			publicKey = new EcKeyData();
		publicKey.curve = idx;
	}

	public void setCurveId( int curveId, boolean storeId )
	{
		// The id is mapped through curveIdToIndex before being stored as the curve.
		setCurveIndex( curveIdToIndex( curveId ));
		// The raw id is also kept in the inherited curveId field only when storeId is set.
		if ( storeId )
			this.curveId = curveId;
	}

	public int getCurveId()
	{
		// Example: setCurveId(29, ...) stores index 5, so this returns 29. Index 3, which only
		// setCurveIndex can set, also returns 29.
		return indexToCurveId( publicKey.curve );
	}

	public static int indexToCurveId( int index )
	{
		// Indexes 3 and 5 share one result, as do 4 and 6, so this mapping is not one-to-one.
		switch ( index )
		{
		case 0:
			return 23;
		case 1:
			return 24;
		case 2:
			return 25;
		case 3:
		case 5:
			return 29;
		case 4:
		case 6:
			return 30;
		default:
			throw new InvalidArgumentException( "Unknown ECC curve algorithm." );
		}
	}

	public static int curveIdToIndex( int curveId )
	{
		// Inverse of indexToCurveId for its five ids; ids 29 and 30 map to indexes 5 and 6, never
		// to 3 or 4.
		switch ( curveId )
		{
		case 23:
			return 0;
		case 24:
			return 1;
		case 25:
			return 2;
		case 29:
			return 5;
		case 30:
			return 6;
		default:
			throw new InvalidArgumentException( "Unknown TLS ECC curve id." );
		}
	}
}
