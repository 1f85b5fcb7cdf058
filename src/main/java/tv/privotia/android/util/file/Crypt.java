/*
 * XORs a region of a byte buffer in place with characters of a fixed mask string, so running it
 * twice over the same region restores the original bytes.
 */
package tv.privotia.android.util.file;

public class Crypt {
    public static final String mask = "12345678901234567890123456789012";


    /**
     * Masks up to 32 bytes from the given buffer position, starting at mask index 0.
     */
    public static void cryptBuffer(byte[] buffer, long offset){
        cryptBuffer(buffer, offset, 0, 32);
    }

    /**
     * The loop stops at whichever limit comes first: `length` bytes, the end of the mask, or the
     * end of the buffer. For example, `maskStart` 30 with `length` 32 changes only 2 bytes.
     */
    public static void cryptBuffer(byte[] buffer, long offset, int maskStart, int length){
        int maskOffset = (int)offset;
        int min = length;

        // A `maskStart` equal to the mask length passes this check, but the loop then breaks on
        // its first step.
        if (maskStart > mask.length())
            return;

        for(int i=0; i < min; i++){
            int index1 = i + maskStart;
            if (index1 >= mask.length()){
                break;
            }
            int index2 = i + maskOffset;
            if (index2 >= buffer.length){
                break;
            }
            byte m = (byte) mask.charAt(index1);
            byte b1 = buffer[index2];
            byte b3 = (byte)(b1 ^ m);
            buffer[index2] = b3;
        }
    }

    public static long maskLength(){
        return (long)mask.length();
    }
}
