/*
 * Computes the MD5 digest of a stored string and renders it as lowercase hex, either byte by byte
 * or as one zero-padded 32-digit number.
 */
package tv.privotia.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Hash {

    public String stringToHash;

    public Md5Hash(String stringToHash) {

        this.stringToHash = stringToHash;
    }


    public String makeMD5() throws Exception
    {

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        // getBytes uses the platform default charset, so non-ASCII text hashes according to that
        // charset.
        md.update(stringToHash.getBytes());

        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<digest.length;i++) {

            // Masking with 0xFF maps the signed byte to 0..255; bytes below 0x10 give one digit,
            // e.g. 0x0a appends "a", so the result is 16 to 32 characters.
            hexString.append(Integer.toHexString(0xFF & digest[i]));
        }
        return hexString.toString();

    }

    /** Generate a 32-character hash **/
    public String makeMD5WithLeadingZeros()  throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(stringToHash.getBytes());
        byte[] digest = md.digest();
        // Signum 1 reads the digest as non-negative, so a first byte of 0x80 or more adds no minus
        // sign.
        BigInteger bigInt = new BigInteger(1,digest);
        String hashtext = bigInt.toString(16);
        // Now we need to zero pad it if you actually want the full 32 chars.
        while(hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }
        return hashtext;
    }

}
