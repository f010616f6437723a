package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class PackTest {

    private static long[] ids(String name) throws Exception {
        Field field = GameMain.class.getDeclaredField(name);
        field.setAccessible(true);
        return (long[]) field.get(null);
    }

    @Test
    public void thePackLoadsThroughTheGamesOwnIdLists() throws Exception {
        Emulator.start();
        ImageCache cache = new ImageCache();
        cache.init(84701, 200, 15593);
        cache.beginLoad(ids("introIds"));
        cache.appendLoad(ids("spriteIds"));
        ImageCache gameCache = GameEngine.resources;
        GameEngine.resources = cache;
        for (int i = 0; i < 100 && cache.state != 2; i++) {
            cache.step();
        }
        GameEngine.resources = gameCache;
        assertEquals(2, cache.state);
        assertNotNull(cache.getImage(62683559055248L));
        Bitmap cards = cache.getData(362848031733318L);
        assertEquals(180, cards.length);
    }
}
