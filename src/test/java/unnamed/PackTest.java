/*
 * Checks the resource pack loader ImageCache and two decoders it relies on. The first test runs a
 * full load using the id lists from GameMain's fields. The second checks how bytes turn into chars
 * and how a two-byte value is decoded. The third builds a small pack by hand and calls the private
 * entry-header reader through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class PackTest {

    /**
     * Reads a long[] field of GameMain by name through Emulator.get, so the load asks for exactly
     * the ids the game itself uses.
     */
    private static long[] ids(String name) throws Exception {
        return (long[]) Emulator.get(GameMain.class, name);
    }

    @Test
    public void thePackLoadsThroughTheGamesOwnIdLists() throws Exception {
        Emulator.start();
        ImageCache cache = new ImageCache();
        cache.init(84701, 200, 15593);
        cache.beginLoad(ids("introIds"));
        cache.appendLoad(ids("spriteIds"));
        ImageCache gameCache = GameEngine.resources;
        // The new cache is made the active resources while it steps, and the game's own cache is
        // put back before the asserts so later tests still find it.
        GameEngine.resources = cache;
        // Stepping ends once state reaches 2, the value the assertion expects; the 100-step cap
        // stops a stalled load from looping forever.
        for (int i = 0; i < 100 && cache.state != 2; i++) {
            cache.step();
        }
        GameEngine.resources = gameCache;
        assertEquals(2, cache.state);
        assertNotNull(cache.getImage(62683559055248L));
        Bitmap cards = cache.getData(362848031733318L);
        assertEquals(180, cards.length);
    }

    @Test
    public void bytesAtOrAbove0x80KeepTheirValue() throws Exception {
        // 0xE9 must come back as U+00E9, not as the sign-extended char a plain byte-to-char cast
        // would give.
        assertEquals("\u00e9t\u00e9", new ByteString(new byte[] {(byte) 0xE9, 't', (byte) 0xE9}, 0, 3).toString());

        // the height of a card, 1.255, is major 1 and minor 255
        VersionNumberWriter height = new VersionNumberWriter();
        // The two bytes combine as major * 256 + minor: 1 * 256 + 255 = 511, and total holds the
        // same sum.
        assertEquals(511, height.readValue(new DataInputStream(new ByteArrayInputStream(new byte[] {1, (byte) 0xFF}))));
        assertEquals(511, height.total);
    }

    // an entry whose payload is a data length and a file name under /res/
    private static int external(byte[] data, int offset, int id, String name, int length) {
        // Layout is a 4-byte payload size (4 for the data length plus the name bytes), a 4-byte
        // id, the tag byte 0x82, the 4-byte data length, then the name; for "none.wav" that is 13
        // + 8 = 21 bytes, so the next entry starts at 21.
        Globals.writeIntBE(data, offset, 4 + name.length());
        Globals.writeIntBE(data, offset + 4, id);
        Globals.writeIntBE(data, offset + 9, length);
        data[offset + 8] = (byte) 0x82;
        System.arraycopy(name.getBytes(), 0, data, offset + 13, name.length());
        return offset + 13 + name.length();
    }

    @Test
    public void aMissingFileLeavesTheNextFileItsOwnPath() throws Exception {
        Emulator.start();
        ImageCache cache = new ImageCache();
        byte[] data = new byte[64];
        int second = external(data, 0, 1, "none.wav", 10);
        external(data, second, 2, "0.wav", 10);
        cache.init(0, 10, 100);
        Field field = ImageCache.class.getDeclaredField("data");
        field.setAccessible(true);
        field.set(cache, data);
        field = ImageCache.class.getDeclaredField("loaded");
        field.setAccessible(true);
        field.set(cache, Boolean.TRUE);
        // readEntryHeader takes one long with the entry's byte offset in the high 32 bits and its
        // id in the low 32 bits.
        Method read = ImageCache.class.getDeclaredMethod("readEntryHeader", new Class[] {long.class});
        read.setAccessible(true);

        // Offset 0, id 1: no file none.wav is found, so no data is stored for id 1.
        read.invoke(cache, new Object[] {Long.valueOf(1)});
        assertNull(cache.getData(1));
        // (21 << 32) | 2 points at the second entry; its 10 bytes must load even though the entry
        // before it failed.
        read.invoke(cache, new Object[] {Long.valueOf((long) second << 32 | 2)});
        assertEquals(10, cache.getData(2).length);
    }
}
