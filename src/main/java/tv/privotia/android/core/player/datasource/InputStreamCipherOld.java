/*
 * Decrypts the same DESede counter-mode content, with the same key scheme, as InputStreamCipher,
 * but uses one cipher whose counter runs on across reads instead of being reset each time. skip
 * moves the source forward in whole 8-byte blocks, sets skiped and keeps the bytes left within the
 * block in offset. The next read then re-initialises the counter for the new position, reads
 * block-aligned data and drops offset bytes from the front. Decrypted bytes that do not fit the
 * caller's buffer wait in pending and are returned, or skipped, before the source is read again.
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

public class InputStreamCipherOld extends InputStream {
  public byte[] tmpbufin;

  public byte[] tmpbufout;

  /**
   * True when the stream starts away from position 0 or after a skip; the next read then rebuilds
   * the counter before decrypting.
   */
  public boolean skiped;

  /**
   * Decrypted bytes to drop at the front of the next read: the part of a skip that fell inside an
   * 8-byte block. It is reset to 0 after each read.
   */
  public int offset;

  // decrypted bytes of the last block that did not fit into the caller's buffer
  private final byte[] pending = new byte[8];
  /**
   * Start and count of the bytes still waiting in pending; a pendingLen of 0 means nothing is
   * waiting.
   */
  private int pendingOff;
  private int pendingLen;

  // mask xored with the client key to get the key decryption key
  public static final String mask = "5811383e6d6a72292014a5641386c13dadabef5735e21355";
  public static final int maskLength = mask.length();

  /**
   * Source byte position, advanced by every byte read from the source or skipped in it; read turns
   * it into the counter after a skip.
   */
  public long position = 0;
  public InputStream source;
  public String ckey;

  public SecretKey key;
  public Cipher cipher;

  public InputStreamCipherOld(
      InputStream source, String ckey, String cipherName, long position, int offset)
      throws IOException {
    super();

    this.source = source;
    this.ckey = ckey;
    this.skiped = position != 0;
    this.position = position;
    this.offset = offset;

    if (!"DESEDE-CTR-A".equals(cipherName) || ckey == null || ckey.length() != maskLength) {
      throw new IOException("Not Supported");
    }

    key = getKey();

    try {
      cipher = Cipher.getInstance("DESede/CTR/NoPadding");

      // Counter for block 0, which is right for position 0; if position is not 0, skiped makes the
      // first read replace it.
      byte[] ctr = new byte[] {(byte) 0x8e, 0x12, 0x39, (byte) 0x9c, 0x00, 0x00, 0x00, 0x01};
      IvParameterSpec ctrspec = new IvParameterSpec(ctr);
      cipher.init(Cipher.DECRYPT_MODE, key, ctrspec);
    } catch (NoSuchAlgorithmException e) {
      new IOException(e);
    } catch (NoSuchPaddingException e) {
      new IOException(e);
    } catch (InvalidAlgorithmParameterException e) {
      new IOException(e);
    } catch (InvalidKeyException e) {
      new IOException(e);
    }
  }

  @Override
  public int available() throws IOException {
    return source.available();
  }

  @Override
  public void close() throws IOException {
    this.tmpbufin = null;
    this.tmpbufout = null;

    source.close();
  }

  @Override
  public boolean markSupported() {
    return source.markSupported();
  }

  @Override
  public synchronized void mark(int readlimit) {
    source.mark(readlimit);
  }

  @Override
  public int read(byte[] b, int off, int size) throws IOException {

    // Leftover bytes from the previous read are served first without touching the source, and a
    // call never mixes them with new data.
    if (pendingLen > 0) {
      int n = Math.min(size, pendingLen);
      System.arraycopy(pending, pendingOff, b, off, n);
      pendingOff += n;
      pendingLen -= n;
      return n;
    }

    // Both buffers hold the caller's array length plus 8 bytes, which leaves room for offset +
    // size bytes as long as offset stays below 8, as skip leaves it.
    if (tmpbufin == null || b.length != tmpbufin.length - 8) {
      tmpbufin = new byte[b.length + 8];
      tmpbufout = new byte[b.length + 8];
    }

    try {
      if (skiped) {
        skiped = false;
        byte[] ctr = new byte[] {(byte) 0x8e, 0x12, 0x39, (byte) 0x9c, 0x00, 0x00, 0x00, 0x01};

        // Example: after a skip to position 24, seq is 24 / 8 + 1 = 4, the same numbering in which
        // block 0 uses counter 1.
        int seq = ((int) (position / 8)) + 1;
        // set sequence from lsb to msb
        for (int c = 0; c < 4; c++) {
          ctr[7 - c] = (byte) ((seq >> (8 * c)) & 0xFF);
        }

        IvParameterSpec ctrspec = new IvParameterSpec(ctr);
        cipher.init(Cipher.DECRYPT_MODE, key, ctrspec);
      }

      // Reads offset + size rounded down to whole blocks, or the full length when that is under
      // one block. Example: offset 3 and size 20 give len 23 and l 16; offset 0 and size 5 give l
      // 5.
      int len = offset + size;
      int l = (len / 8) * 8;
      if (l == 0) {
        l = len;
      }

      int count = source.read(tmpbufin, 0, l);

      // if read does not return multitude of 8 bytes read more bytes (end of stream and meant seek)
      while (count > 0
          && (((count / 8) * 8) != count)
          && (source.read(tmpbufin, count, 1) != -1)) {
        count += 1;
      }

      if (count > 0) {
        // position grows by all bytes decrypted, including those dropped through offset or parked
        // in pending.
        position += count;
        int zz = cipher.update(tmpbufin, 0, count, tmpbufout);

        // if write size does not match (end of stream and meant seek)
        if (zz < count) {
          // Bytes held back by update come from doFinal and are appended after the update output,
          // minus offset bytes at the front; nothing is parked in pending on this path.
          int ret = zz - offset;
          System.arraycopy(tmpbufout, offset, b, off, zz - offset);

          byte[] fin = cipher.doFinal();
          System.arraycopy(fin, 0, b, off + ret, fin.length);

          ret += fin.length;
          count = ret;
        } else {
          // Example: count 16, offset 3 and size 10 leave 13 usable bytes; 10 go to b, and the
          // last 3 wait in pending for the next read.
          count -= offset;
          pendingLen = Math.max(count - size, 0);
          pendingOff = 0;
          count -= pendingLen;
          System.arraycopy(tmpbufout, offset, b, off, count);
          System.arraycopy(tmpbufout, offset + count, pending, 0, pendingLen);
        }
      }
      // offset applies to one read only.
      this.offset = 0;
      return count;
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    source.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    // Pending bytes are consumed first; if some remain, the call ends there and the source is not
    // touched.
    long p = 0;
    if (n > 0 && pendingLen > 0) {
      p = Math.min(n, pendingLen);
      pendingOff += (int) p;
      pendingLen -= (int) p;
      n -= p;
      if (pendingLen > 0) {
        return p;
      }
    }
    // The source is skipped in whole blocks only, looping while it still makes progress; the
    // remaining n - aa bytes are dropped from the next read through offset. Example: n 19 skips 16
    // source bytes, sets offset 3 and reports 19.
    long a = n / 8;
    long aa = a * 8;
    long i = source.skip(aa);
    long j = i;
    while ((i < aa) & (j != 0)) {
      j = source.skip(aa - i);
      i += j;
    }
    // Makes the next read rebuild the counter from the new, block-aligned position.
    skiped = true;
    position += i;

    int o = (int) (n - aa);

    offset = o;

    // Counts the pending bytes consumed, the bytes the source skipped and the offset bytes, though
    // the offset bytes are taken from the source only by the next read.
    return i + o + p;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return this.read(b, 0, b.length);
  }

  @Override
  public int read() throws IOException {
    int read;
    byte[] b = new byte[1];
    read = this.read(b);
    if (read < 0) {
      return -1;
    }
    // Masked to 0..255 so a 0xFF byte is not mistaken for end of stream.
    return b[0] & 0xFF;
  }

  /**
   * Same derivation as InputStreamCipher.getKey: the mask xored with the client key gives a DESede
   * key, which decrypts the decoded ckey in ECB mode without padding.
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
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    } catch (InvalidKeyException e) {
      throw new IOException(e);
    } catch (NoSuchPaddingException e) {
      throw new IOException(e);
    } catch (BadPaddingException e) {
      throw new IOException(e);
    } catch (IllegalBlockSizeException e) {
      throw new IOException(e);
    }
  }
}
