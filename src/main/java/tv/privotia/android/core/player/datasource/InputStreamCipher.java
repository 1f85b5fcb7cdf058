/*
 * Wraps a source stream of DESede counter-mode ciphertext and returns plaintext, starting at any
 * byte position of the stream. The content key is itself decrypted at construction. A
 * key-decryption key, made by xoring the hex mask with the client key from Cache.getProps(),
 * decrypts the hex ckey in ECB mode. Each read finds the 8-byte block holding the current
 * position, re-initialises the cipher with that block's counter, and decrypts from the block start
 * so the keystream lines up. skip only moves the position; the next read picks the matching
 * counter.
 */
package tv.privotia.android.core.player.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tv.privotia.android.playlist.data.Cache;

public class InputStreamCipher extends InputStream {
  public static final String TAG = "InputStream";

  // mask xored with the client key to get the key decryption key
  public static final String mask = "5811383e6d6a72292014a5641386c13dadabef5735e21355";
  /**
   * Length in hex digits; ckey must have this length, and the client key is read over the same
   * number of digits.
   */
  public static final int maskLength = mask.length();

  public static final String DESEDECTRA_NAME = "DESEDE-CTR-A";
  public static final int DESEDECTRA_BLOCKSIZE = 8;

  /**
   * Stream offset of the next plaintext byte, counted from the start of the content; it selects
   * the counter block and the offset inside it for each read.
   */
  public long position = 0;
  public InputStream source;
  public String ckey;

  public SecretKey key;
  public Cipher cipher;

  public InputStreamCipher(InputStream source, String ckey, String cipherName, long position)
      throws IOException {
    super();
    this.source = source;
    this.ckey = ckey;
    this.position = position;

    if (!DESEDECTRA_NAME.equals(cipherName)) {
      throw new IOException("Cipher " + cipherName + " not supported");
    }
    // Each pair of hex digits in ckey becomes one byte, so this length check makes ckey decode to
    // as many bytes as the mask does.
    if (ckey == null || ckey.length() != maskLength) {
      throw new IOException("Key missing or wrong length");
    }

    key = getKey();
    cipher = getCipher();
  }

  @Override
  public int available() throws IOException {
    return source.available();
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  @Override
  public boolean markSupported() {
    // not supported
    return false;
  }

  @Override
  public synchronized void mark(int readlimit) {
    source.mark(readlimit);
  }

  /**
   * Restarts the cipher at counter block sequence on every call, so each read is decrypted
   * independently of earlier ones; CTR with NoPadding accepts data of any length here.
   */
  private byte[] decrypt(long sequence, byte[] data) throws IOException {
    try {
      initCipher(sequence);
      return this.cipher.doFinal(data);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      throw new IOException(e);
    }
  }

  @Override
  public int read(byte b[], int offset, int size) throws IOException {
    if (size == 0) {
      return 0;
    }

    // read block with fillup and return size required
    int aoff = (int) (position % DESEDECTRA_BLOCKSIZE);
    byte[] bt = new byte[size + aoff];
    int ret = 0;
    int i = 0;
    // Keeps reading until size bytes have arrived or the source returns -1; near the end of the
    // stream fewer bytes come back.
    while (ret != size && i >= 0) {
      i = source.read(bt, aoff + ret, size - ret);
      if (i > 0) {
        ret += i;
      }
    }

    // ret stays 0 only when the source was already at its end.
    if (ret <= 0) {
      return -1;
    }
    // decrypt
    byte[] copyBt = decrypt(position / DESEDECTRA_BLOCKSIZE + 1, bt);

    // return only required part
    System.arraycopy(copyBt, aoff, b, offset, ret);
    // Advances by the bytes actually returned, so the next read starts at the following byte and
    // block.
    position += ret;

    return ret;
  }

  @Override
  public synchronized void reset() throws IOException {
    source.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    // Only the source moves; no decryption is needed, because the next read derives its counter
    // from the new position.
    long i = source.skip(n);
    position += i;
    return i;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read() throws IOException {
    int read;
    byte[] b = new byte[1];
    read = read(b);
    if (read <= 0) {
      return -1;
    }
    // Masked to 0..255 so a 0xFF byte is not mistaken for the -1 end-of-stream value.
    return b[0] & 0xFF;
  }

  private Cipher getCipher() throws IOException {
    Cipher cipher;
    try {
      cipher = Cipher.getInstance("DESede/CTR/NoPadding");
      return cipher;
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Two stages. First, each hex pair of the mask and the client key is decoded, and the two are
   * xored into one byte of a DESede key. That key then decrypts the decoded bytes of ckey in ECB
   * mode without padding, and the result is the content key. The client key must have at least as
   * many hex digits as the mask, or charAt throws an unwrapped StringIndexOutOfBoundsException.
   */
  private SecretKey getKey() throws IOException {
    try {
      byte[] dest = new byte[maskLength / 2];

      String pids = Cache.getProps().getClientKey();
      for (int i = 0; i < maskLength; i += 2) {
        int x = Character.digit(mask.charAt(i), 16) << 4;
        x += Character.digit(mask.charAt(i + 1), 16);
        int y = Character.digit(pids.charAt(i), 16) << 4;
        y += Character.digit(pids.charAt(i + 1), 16);
        dest[i / 2] = (byte) (y ^ x);
      }

      Cipher decipherCipher = Cipher.getInstance("DESede/ECB/NoPadding");
      SecretKey key = new SecretKeySpec(dest, "DESede");
      decipherCipher.init(Cipher.DECRYPT_MODE, key);

      pids = ckey;
      int l = ckey.length();
      dest = new byte[l / 2];

      for (int i = 0; i < l; i += 2) {
        int x = Character.digit(pids.charAt(i), 16) << 4;
        x += Character.digit(pids.charAt(i + 1), 16);
        dest[i / 2] = (byte) x;
      }

      dest = decipherCipher.doFinal(dest);
      return new SecretKeySpec(dest, "DESede");
    } catch (NoSuchAlgorithmException
        | InvalidKeyException
        | NoSuchPaddingException
        | BadPaddingException
        | IllegalBlockSizeException e) {
      throw new IOException(e);
    }
  }

  /**
   * The counter is the fixed 4-byte prefix below followed by seq in big-endian order in the last 4
   * bytes; bits of seq above the lowest 32 are dropped. Example: seq 2 ends the counter with 00 00
   * 00 02.
   */
  private void initCipher(long seq) throws IOException {
    try {
      byte[] ctr = new byte[] {(byte) 0x8e, 0x12, 0x39, (byte) 0x9c, 0x00, 0x00, 0x00, 0x01};

      // set sequence from lsb to msb
      for (int c = 0; c < 4; c++) {
        ctr[7 - c] = (byte) ((seq >> (8 * c)) & 0xFF);
      }

      IvParameterSpec ctrspec = new IvParameterSpec(ctr);
      cipher.init(Cipher.DECRYPT_MODE, key, ctrspec);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new IOException(e);
    }
  }
}
