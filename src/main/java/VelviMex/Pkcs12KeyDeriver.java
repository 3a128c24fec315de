package VelviMex;

/**
 * This class contains the definition of PKCS12 KDF derivation algorithm.
 */
public class Pkcs12KeyDeriver{

    /** Default digest algorithm is MD5. */
    private String digestAlgorithm = "MD5";

    /** Password. */
    private String password = "";

    /** Salt. */
    private byte[] salt = new byte[0];

    /**
     * Sets digest algorithm.
     *
     * @param algorithm Digest algorithm.
     */
    public void setDigestAlgorithm(String algorithm){
        digestAlgorithm = algorithm;
    }

    /**
     * Sets password.
     *
     * @param password Password.
     */
    public void setPassword(String password){
        this.password = password;
    }

    /**
     * Sets salt.
     *
     * @param salt Salt.
     */
    public void setSalt(byte[] salt){
        this.salt = salt;
    }

    /**
     * Derives and returns derivation key.
     *
     * @param iterations Iterations count.
     * @param keySize Key (derivation key) size in bytes.
     *
     * @return Derivation key.
     *
     * @throws Exception On PKCS12 derivation errors.
     */
    public byte[] deriveKey(final int iterations, final int keySize)
            throws	Exception{
        // The diversifier ID sets the purpose: 1 for key, 2 for IV, 3 for MAC, each repeated over
        // a 64-byte block.
        final byte[] diversifier = new byte[64];
        for (int j=0; j<64; j++) diversifier[j] = 1;
        return derive(iterations, diversifier, keySize);
    }

    /**
     * Derives and returns initialization vector.
     *
     * @param iterations Iterations count.
     * @param keySize Key (derivation key) size in bytes.
     *
     * @return Derivation key.
     *
     * @throws Exception On PKCS12 derivation errors.
     */
    public byte[] deriveIv(final int iterations, final int keySize)
            throws	Exception{
        final byte[] diversifier = new byte[64];
        for (int j=0; j<64; j++) diversifier[j] = 2;
        return derive(iterations, diversifier, keySize);
    }

    /**
     * Derives and returns mac value.
     *
     * @param iterations Iterations count.
     * @param keySize Key (derivation key) size in bytes.
     *
     * @return Derivation key.
     *
     * @throws Exception On PKCS12 derivation errors.
     */
    public byte[] deriveMac(final int iterations, final int keySize)
            throws	Exception{
        final byte[] diversifier = new byte[64];
        for (int j=0; j<64; j++) diversifier[j] = 3;
        return derive(iterations, diversifier, keySize);
    }

    /**
     * Does the PKCS12 key derivation procedure.
     *
     * @param iterations Iterations count.
     * @param diversifier Diversification value.
     * @param keySize Key (derivation key) size in bytes.
     *
     * @return Derivation key.
     *
     * @throws Exception On PKCS12 derivation errors.
     */
    private byte[] derive(final int iterations, final byte[] diversifier, final int keySize) throws Exception{
        // This derivation is refused in FIPS mode.
        if(EmptyBytes.fipsMode){
            throw new InvalidArgumentException(9999, "PKCS12KDF is not supported in FIPS mode.");
        }
        final int digestSize = Digest.getSize(digestAlgorithm);
        // Example: a 24-byte key with a 16-byte MD5 digest needs 2 blocks, and the result is cut
        // back to 24 bytes.
        final int blockCount = (int)(java.lang.Math.ceil((double)keySize/(double)digestSize));
        byte[] passwordBlock = null;
        byte[] saltBlock = null;
        if(salt == null || salt.length == 0) saltBlock = EmptyBytes.EMPTY;
        else{
            // Salt is repeated to fill whole 64-byte blocks. Example: 8 bytes become 64, and 70
            // bytes become 128.
            saltBlock = new byte[64*(int)(java.lang.Math.ceil((double)(salt.length)/(double)(64)))];
            for(int j=0; j<saltBlock.length; j++){
                saltBlock[j] = salt[j%salt.length];
            }
        }
        final byte[] encodedPassword = encodePassword();
        if(encodedPassword == null || encodedPassword.length == 0) passwordBlock = EmptyBytes.EMPTY;
        else{
            passwordBlock = new byte[64*(int)(java.lang.Math.ceil((double)(encodedPassword.length)/(double)(64)))];
            for(int j=0; j<passwordBlock.length; j++){
                passwordBlock[j] = encodedPassword[j%encodedPassword.length];
            }
        }
        final ByteBuilder inputBuilder = new ByteBuilder();
        inputBuilder.append(saltBlock);
        inputBuilder.append(passwordBlock);
        final byte[] input = inputBuilder.toArray();
        byte[] result = EmptyBytes.EMPTY;
        final Digest digest = new Digest();
        digest.setAlgorithm(digestAlgorithm);
        for(int block=0; block<blockCount; block++){
            digest.reset();
            digest.update(diversifier, false);
            digest.update(input, true);
            byte[] hash = digest.finish();
            // The first hash counts as round one, so iterations of 0 or 1 both give a single hash.
            for(int round=1; round<iterations; round++){
                hash = digest.hash(hash);
            }
            byte[] expanded = new byte[64];
            for(int j=0; j<expanded.length; j++){
                expanded[j] = hash[j%hash.length];
            }
            int carry;
            // Each 64-byte chunk of input becomes chunk + expanded + 1 mod 2^512. The next block
            // uses the changed input.
            for(int chunk=0; chunk<(input.length/(64)); chunk++){
                carry = 1;
                for(int pos=64-1; pos>=0; pos--){
                    carry += (int)(input[chunk*64+pos]&255)+
                            (int)(expanded[pos]&255);
                    input[chunk*64+pos] = (byte)(carry);
                    carry = carry>>8;
                }
            }
            byte[] previous = ByteArrays.copy(result);
            final byte[] joined = new byte[previous.length+hash.length];
            System.arraycopy(previous, 0, joined, 0, previous.length);
            System.arraycopy(hash, 0, joined, previous.length, hash.length);
            previous = joined;
            result = previous;
        }
        final ByteBuilder outputBuilder = new ByteBuilder();
        outputBuilder.append(result);
        return outputBuilder.range(0, keySize);
    }


    private byte[] encodePassword() throws Exception{
        if(password.length() == 0){
            return EmptyBytes.EMPTY;
        }
        else{
            // BMPString form: UTF-16BE plus a two-byte zero terminator. Example: "ab" gives 6
            // bytes.
            final byte[] encoded = new byte[(password.length()+1)*2];
            final byte[] chars = password.getBytes("UTF-16BE");
            System.arraycopy(chars, 0, encoded, 0, chars.length);
            return encoded;
        }
    }
}
