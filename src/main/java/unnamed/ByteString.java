/*
 * Holds bytes in an array one longer than the content, so the last byte stays zero as a
 * terminator. The text can be rebuilt up to the first zero byte, and the first occurrence of a
 * byte pattern can be swapped out by building a resized array.
 */
package unnamed;

public final class ByteString {

    public byte[] data;

    public ByteString() {
    }

    public ByteString(byte[] buffer, int offset, int len) {
        data = new byte[len + 1];
        System.arraycopy(buffer, offset, data, 0, len);
    }

    public ByteString(String value) {
        byte[] bytes = value.getBytes();
        int len = bytes.length;
        data = new byte[len + 1];
        System.arraycopy(bytes, 0, data, 0, len);
    }

    /**
     * Replaces only the first match of target with replacement, and leaves the data unchanged when
     * there is no match.
     */
    public final void replaceBytes(byte[] replacement, byte[] target) {
        int idx;
        if ((idx = indexOfBytes(target, 0)) != -1) {
            // Example: data "abc\0", target "b" and replacement "xy" give a length of 4-1+2=5 and
            // the result "axyc\0". The tail copy also keeps the terminator.
            byte[] newBuf = new byte[this.data.length - target.length + replacement.length];
            System.arraycopy(this.data, 0, newBuf, 0, idx);
            System.arraycopy(replacement, 0, newBuf, idx, replacement.length);
            System.arraycopy(this.data, idx + target.length, newBuf, idx + replacement.length, newBuf.length - (idx + replacement.length));
            this.data = newBuf;
        }
    }

    private int indexOfBytes(byte[] b, int offset) {
        int j = 0, i;
        for (i = offset; i < this.data.length; i++) {
            if (this.data[i] == b[j]) {
                j++;
                if (j >= b.length) {
                    break;
                }
            } else {
                // restart the match one byte after where it began
                i -= j;
                j = 0;
            }
        }
        // A break leaves i on the last matched byte, so the start is i-(length-1). Searching "bc"
        // in "abc\0" breaks at 2 and returns 1.
        return i >= this.data.length ? -1 : i - (b.length - 1);
    }

    public final String toString() {
        return decodeCString(data);
    }

    public static String decodeCString(byte[] buf) {
        int i = 0;
        while (i < buf.length) {
            if (buf[i] == 0) {
                break;
            }
            i++;
        }
        char[] chars = new char[i];
        for (int j = 0; j < chars.length; j++) {
            // Each byte becomes the char of its unsigned value, 0..255.
            chars[j] = (char) (buf[j] & 0xFF);
        }
        return new String(chars);
    }

    public final int size() {
        return data.length;
    }
}
