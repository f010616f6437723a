/*
 * Loads game assets from a JAR resource pack into a Hashtable, one key per step. init allocates
 * the buffers and the task table and sets state 2. readChunk fills data from the pack file until
 * loaded is set. beginLoad or appendLoad then installs a long[] key list and sets state 6, and
 * each step call runs loadNext for one key. A key's high word is either an offset into data, where
 * readEntryHeader finds an entry header, or -1, which runs the task in the slot named by the low
 * word. The typed readers decode entries into an Image, a Bitmap or a SpriteSheet and cache them,
 * and getImage, getData, remove and removeAll query or evict them by id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache extends ResourceBase
{
    // states: 0=IDLE, 2=READY, 6=LOADING

    // scratch buffer for plain image entries and the UI text file
    private static byte[] buffer;

    // resource pack base name
    private static String packName = "M_3D";

    // resource directory inside JAR
    private static String resourceDir = "/res/";

    // resource file extensions
    private static String packExt   = ".spg";
    private static String textExt   = ".bin";

    // language codes for localized UI text
    public static final String[] languages =
    {
        "en", "fr", "it", "de", "es", "nl", "pt"
    };

    // reusable buffer for building resource file paths
    private static StringBuffer pathBuffer;

    /**
     * Each high 32 bits hold a data offset, or -1 for a task entry; the low 32 bits are the id
     * used for cache lookups, and entries equal to 0 are skipped. beginLoad keeps the caller's
     * array by reference.
     */
    private long[]           keys;
    /**
     * The position of the next key to process. loadNext raises it by one per call and sets state 2
     * once it equals keys.length; flush handling and readChunk can lower it.
     */
    private int              keyIndex;
    /**
     * Opened lazily by readChunk for the pack file; readResource also assigns it for external
     * entries.
     */
    private InputStream      stream;
    private DataInputStream  dataStream;
    /**
     * Set by readChunk when the pack has been read to its end; readEntryHeader decodes nothing
     * until it is true.
     */
    private boolean          loaded;
    /**
     * Its size is fixed by init's resDataSize, and key offsets index into it; when it is null,
     * readChunk does nothing.
     */
    private byte[]           data;               // raw resource data
    /**
     * Four slots; init fills only slots 0 and 1.
     */
    private Task[]           tasks;
    private Hashtable        cache;              // ImageKey -> resource object
    /**
     * A single reusable key: every lookup sets its id to the low 32 bits of the requested id just
     * before using the cache; each entry is stored under a key of its own.
     */
    private ImageKey         lookupKey;
    /**
     * loadNext resets this to 3 for each uncached key.
     */
    private int              retries;

    /**
     * The last key that was loaded or found in the cache, or -1 when there is none; runTask
     * receives it.
     */
    private long lastKey     = -1;
    /**
     * The number of bytes of data filled so far by readChunk.
     */
    private int  readOffset  = 0;

    // number of UI texts in a text file
    public static int        textCount;
    /**
     * Id of the about text, in which loadTexts replaces the '#' placeholders.
     */
    public static int        aboutTextId;

    // UI texts of the current language, by text id
    public static ByteString[] texts;

    // current language index into languages[]
    public int langIndex;

    /**
     * Keeps the current packName, so the pack file name stays as it was last set.
     */
    public final int init(int resDataSize, int cacheHint, int bufSize)
    {
        return init(resDataSize, cacheHint, bufSize, packName);
    }

    /**
     * Must run before any other member is used: it creates the data, buffer, cache, key and task
     * table that the loaders dereference, and it leaves state 2 so that beginLoad is accepted.
     */
    private int init(int resDataSize, int cacheHint, int bufSize, String packName)
    {

        // set base resource name
        ImageCache.packName = packName;

        // allocate resource data buffer if needed
        if (resDataSize > 0)
        {
            // Offsets stored in key high words index into this array, so resDataSize must cover
            // every entry the keys refer to.
            data = new byte[resDataSize];
        }
        else
        {
            data = null;
        }

        // Special keys pick a slot by their low word.
        tasks = new Task[4];

        setTask(1, new TickTask());
        setTask(0, new PrimaryTask());

        // init resource path buffer with directory prefix
        pathBuffer = new StringBuffer(128);
        // The directory prefix stays at the front; readEntryHeader appends a path after it and
        // then deletes back to it.
        pathBuffer.insert(0, resourceDir);

        // create the keyed object cache
        cache = new Hashtable(cacheHint);

        // reusable lookup key
        lookupKey = new ImageKey(0);

        // allocate load buffer
        buffer = new byte[bufSize];

        // set to READY state
        this.state = 2;
        retries = 3;

        return 0;
    }

    /**
     * Drops the references that init created. buffer and keys are kept; anything that needs the
     * cache or the tasks finds null until init runs again.
     */
    public final int release()
    {

        int i = 0;

        for (i = 0; i < tasks.length; i++)
        {
            tasks[i] = null;
        }

        tasks       = null;
        texts       = null;
        cache       = null;
        lookupKey   = null;
        pathBuffer  = null;

        data = null;

        return 0;
    }

    /**
     * Meant to be called repeatedly. It does one key of work only in state 6 and returns -1 when
     * that key could not be loaded, otherwise 0.
     */
    public final int step()
    {

        int result = 0;

        // if LOADING, continue processing key list
        if (this.state == 6)
        {
            result = loadNext();
        }

        return result;

    }

    /**
     * Returns null when the id is absent; the cast throws ClassCastException if the id holds a
     * Bitmap or a SpriteSheet. Only the low 32 bits of resourceId take part in the lookup.
     */
    public final Image getImage(long resourceId)
    {

        // lookup the resource data in cache by key
        lookupKey.id = (int) resourceId;

        return (Image) cache.get(lookupKey);
    }

    /**
     * Accepted only in state 2, so a load in progress (state 6) or an uninitialised cache (state
     * 0) gets -1; loading starts at index 0 on the next step call.
     */
    public final int beginLoad(long[] newKeys)
    {

        // if in IDLE or NOT READY state, fail
        if (this.state == 0)
        {
            return -1;
        }
        if (this.state != 2)
        {
            return -1;
        }

        ByteUtil.collectGarbage();

        keys     = newKeys;
        keyIndex = 0;

        // set state to LOADING
        this.state = 6;

        return 0;
    }

    /**
     * The same lookup as getImage, but the result is cast to Bitmap.
     */
    public final Bitmap getData(long resourceId)
    {

        lookupKey.id = (int) resourceId;

        return (Bitmap) cache.get(lookupKey);
    }

    private final boolean isCached(long resourceId)
    {

        lookupKey.id = (int) resourceId;

        return cache.containsKey(lookupKey);
    }

    /**
     * Reads at most 1048576 bytes per call. With 2500000 bytes of data and full reads, three calls
     * read 1048576, 1048576 and 402848 bytes, and a fourth asks for 0 bytes, gets 0 and sets
     * loaded. An exception ends the call quietly, and a later call resumes at readOffset.
     */
    public final void readChunk()
    {

        int chunkSize = 0;

        if (data == null)
        {
            return;
        }

        try
        {
            if (stream == null)
            {
                // Opened once and reused across calls.
                stream = getClass().getResourceAsStream(resourceDir + packName + packExt);
            }

            // read in 1MB chunks to limit memory pressure
            chunkSize = 1048576;

            // read what's left
            if (data.length - readOffset < 1048576)
            {
                chunkSize = data.length - readOffset;
            }

            int bytesRead = 0;

            if ((bytesRead = stream.read(data, readOffset, chunkSize)) == -1
                    || bytesRead == 0)
            {

                // done reading
                readOffset = data.length;
                stream.close();
                loaded = true;

                return;
            }
            else
            {

                // advance read offset by bytes actually read
                readOffset += bytesRead;

                // step the key index back while the pack is still being read
                keyIndex--;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Processes keys[keyIndex] and then advances. When a key is still uncached after four read
     * attempts, it returns -1 without advancing, so the next step tries the same key again. It
     * needs loaded to be true, because readEntryHeader caches nothing before that.
     */
    private final int loadNext()
    {

        System.err.println("Memoria libera " + Runtime.getRuntime().freeMemory());

        // A flush requested before this call steps back one key and evicts that key's resource, so
        // the code below loads it again. With keyIndex 3, keys[2] is removed and reloaded, and the
        // closing increment brings keyIndex back to 3.
        if (GameEngine.pendingFlush)
        {

            // keyIndex is post-incremented at end of each cycle
            if (keyIndex > 0 && (int)(keys[keyIndex - 1] >> 32) != -1)
            {

                // evict the previously loaded resource
                keyIndex--;
                remove(keys[keyIndex]);

                if (keyIndex > 0)
                {
                    // lastKey must name the key before the one being reloaded, or be -1 at the
                    // start, because a following task entry receives it.
                    lastKey = keys[keyIndex - 1];
                }
                else
                {
                    lastKey = -1;
                }
            }

            GameEngine.pendingFlush = false;
        }

        long currentKey;

        // A 0 key loads nothing but still uses up its position.
        if ((currentKey = keys[keyIndex]) != 0)
        {
            // A high word of -1 marks a task entry whose low word selects the slot; for example,
            // 0xFFFFFFFF00000001 runs slot 1.
            if ((int)(currentKey >> 32) == -1)
            {

                // special-key: run a task instead of loading from file
                runTask(lastKey, (int) currentKey);
                // Reset so that a later task entry with no resource before it receives -1.
                lastKey = -1;
            }
            else if (isCached(currentKey) == false)
            {

                // not yet cached, load it from the JAR package

                System.gc();

                // Four attempts are made: the failures take retries from 3 down to -1, and the
                // fourth failure returns -1 with the state still 6.
                retries = 3;

                boolean foundCached = false;

                while (foundCached == false)
                {

                    // try to read the entry from the package
                    readEntryHeader(currentKey);

                    // check the cache to see if it was loaded (readEntryHeader puts to cache)
                    lookupKey.id = (int) currentKey;

                    // readEntryHeader caches under the id stored inside the entry, so this check
                    // succeeds only when that id equals the key's low word.
                    if (cache.get(lookupKey) != null)
                    {

                        foundCached = true;
                        lastKey = currentKey;

                    }
                    else
                    {

                        // read failed, decrement retry counter
                        retries--;

                        if (retries < 0)
                        {
                            return -1;
                        }

                        // collect garbage and retry
                        ByteUtil.collectGarbage();
                    }
                }
            }
            else
            {

                // key exists in cache (or doesn't need loading)
                lastKey = currentKey;
            }
        }

        // post-processing: check pending flush

        if (GameEngine.pendingFlush)
        {
            // A flush raised during this call evicts the resource just handled and lowers
            // keyIndex, so the increment below leaves the same key for the next step; at index 4
            // the index falls to 3 and returns to 4.
            if (keyIndex >= 0 && (int)(keys[keyIndex] >> 32) != -1)
            {

                // evict the current resource
                remove(keys[keyIndex]);
                ByteUtil.collectGarbage();
                keyIndex--;

                if (keyIndex > 0)
                {
                    lastKey = keys[keyIndex - 1];
                }
                else
                {
                    lastKey = -1;
                }
            }

            GameEngine.pendingFlush = false;
        }

        // advance to next key in list
        keyIndex++;

        // if all keys processed, return to READY state
        if (keyIndex == keys.length)
        {
            // Back to state 2, so beginLoad is accepted again; keys and keyIndex are left as they
            // are, and appendLoad relies on that.
            this.state = 2;

            ByteUtil.collectGarbage();

        }

        return 0;
    }

    /**
     * Any exception from run, including the one raised by an empty slot, is caught and dropped, so
     * loadNext always moves past a task entry.
     */
    private final void runTask(long payload, int taskIndex)
    {

        // select the task by special-key index
        Task task = tasks[taskIndex];

        // run the task
        try
        {
            task.run();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Type 1 is a plain image, types 2, 3, 4, 6 and 7 are a Bitmap, 9 is a nested entry list and
     * 11 is an image with colours. Each reader must consume exactly dataLen bytes, because
     * readPackedEntries counts bytes instead of measuring the stream. Any other type reads
     * nothing.
     */
    private final void readEntry(byte typeFlags, DataInputStream dis, int dataLen, long resourceId)
    throws IOException
    {

        // dispatch on entry type
        switch (typeFlags)
        {

        case 1:         // image
            {
                readImage(dis, dataLen, resourceId);

                return;
            }

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:         // bitmap data
            {
                readBitmap(dis, dataLen, resourceId);

                return;
            }

        case 9:         // packed entry table
            {
                readPackedEntries(dis, dataLen);

                break;
            }

        case 11:        // image with palette
            {
                readSpriteSheet(dis, dataLen, resourceId);

                return;
            }

        default:
            break;
        }
    }

    // variant reading from data[] at an offset instead of a DataInputStream

    private final void readEntryAt(byte typeFlags, int offset, int dataLen, long resourceId)
    throws Exception
    {

        // Uses the same type codes as readEntry; here an unknown type does not misalign anything,
        // because readPackedEntriesAt advances the offset itself.
        switch (typeFlags)
        {

        case 1:         // image
            {
                readImageAt(offset, dataLen, resourceId);

                return;
            }

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:         // bitmap data
            {
                readBitmapAt(offset, dataLen, resourceId);

                return;
            }

        case 9:         // packed entry table
            {
                readPackedEntriesAt(offset, dataLen);

                break;
            }

        case 11:        // image with palette
            {
                readSpriteSheetAt(offset, dataLen, resourceId);

                return;
            }

        default:
            break;
        }
    }

    private final byte readEntryHeader(long keyValue)
    {

        // Returned as -1 when loaded is false; otherwise it holds the type byte with the flag bits
        // removed.
        byte result = -1;

        try
        {
            if (loaded)
            {
                // offset embedded in high 32 bits of key
                int offset = (int)(keyValue >> 32);

                // read entry length
                int payloadLen = ByteUtil.readIntBE(data, offset);
                // Entry layout at the offset: a 4-byte big-endian length, a 4-byte big-endian id,
                // one type byte, then the payload. An entry at offset 100 has its type at 108 and
                // its payload at 109.
                offset += 4;

                // read resourceId
                int resId = ByteUtil.readIntBE(data, offset);
                offset += 4;

                // read type flag byte
                result = data[offset];
                offset++;

                // bit 0x40 is cleared and otherwise ignored
                if ((result & 0x40) == 0x40)
                {
                    result &= ~0x40;
                }

                // bit 0x80: external resource path in JAR
                if ((result & 0x80) == 0x80)
                {

                    // strip flag bit, keep only type
                    result &= 0x7f;

                    // read data length of the external resource
                    int fileLen = ByteUtil.readIntBE(data, offset);
                    // An external entry's payload is a 4-byte data length followed by the path
                    // bytes, so the path has payloadLen - 4 characters.
                    offset += 4;

                    // length of the directory prefix kept in the path buffer
                    int prefixLen = resourceDir.length();

                    // extract resource path string from data
                    for (int i = 0; i < payloadLen - 4; i++)
                    {
                        // Each byte becomes one char in the range 0 to 255.
                        pathBuffer.append((char) (data[offset++] & 0xFF));
                    }

                    try
                    {
                        // read the resource from JAR and process it
                        readResource(result, pathBuffer.toString(), fileLen, resId);
                    }
                    finally
                    {
                        // reset path buffer to just the resourceDir prefix
                        pathBuffer.delete(prefixLen, 128 - prefixLen);
                    }

                }
                else
                {

                    // direct embedded data, no external file
                    readEntryAt(result, offset, payloadLen, resId);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a missing JAR file or a failed decode, ends the read quietly;
            // loadNext then finds no cache entry and tries again.
            return result;
        }

        return result;
    }

    private final void readResource(byte typeFlag, String resourcePath, int dataLen, int resId)
    throws IOException
    {

        // Opens the named resource inside the JAR; the stream is closed after the typed reader
        // finishes.
        stream = getClass().getResourceAsStream(resourcePath);

        if (stream == null)
        {
            ByteUtil.collectGarbage();
        }

        dataStream = new DataInputStream(stream);

        try
        {
            readEntry(typeFlag, dataStream, dataLen, resId);
        }
        finally
        {
            stream.close();
        }
    }

    // Each reader below reads type-specific data and caches the result.

    private final int readSpriteSheet(DataInputStream dis, int remainingLen, long resourceId)
    throws IOException
    {

        // size of palette section
        int paletteSize = dis.readInt();
        // Layout: a 4-byte palette size, that many colour bytes, then encoded image bytes filling
        // the rest. With remainingLen 100 and paletteSize 32, there are 16 colours and 64 image
        // bytes.
        remainingLen -= 4;

        // read palette raw bytes
        byte[] paletteRaw = new byte[paletteSize];
        dis.readFully(paletteRaw, 0, paletteSize);

        // read the encoded image bytes (remaining after palette)
        int imageLen  = remainingLen - paletteSize;
        byte[] imageBytes = new byte[imageLen];
        dis.readFully(imageBytes, 0, imageLen);

        // decode the image
        Image spriteImage = Image.createImage(imageBytes, 0, imageLen);

        // parse palette into short array
        short[] colors = new short[paletteSize / 2];

        // Each colour is two big-endian bytes; with an odd paletteSize, the last byte is not used.
        for (int i = 0; i < paletteSize / 2; i++)
        {
            colors[i] = ByteUtil.readShortBE(paletteRaw, i * 2);
        }

        // wrap in a SpriteSheet with its colours and cache
        SpriteSheet sheet = new SpriteSheet();
        sheet.setup(spriteImage, colors);
        lookupKey.id = (int) resourceId;
        cache.put(new ImageKey(lookupKey.id), sheet);

        return 0;
    }

    private final int readSpriteSheetAt(int offset, int remainingLen, long resourceId)
    throws IOException
    {

        // palette size
        int paletteSize = ByteUtil.readIntBE(data, offset);
        // Here the colours are read straight from data, which leaves offset at the first image
        // byte.
        remainingLen -= 4;
        offset += 4;

        // read palette as short array
        short[] colors = new short[paletteSize / 2];

        for (int i = 0; i < paletteSize / 2; i++)
        {
            colors[i] = ByteUtil.readShortBE(data, offset);
            offset += 2;
        }

        // encoded image bytes remaining
        int imageLen  = remainingLen - paletteSize;
        // Decodes from data at the offset, without first copying the bytes into a separate array.
        Image spriteImage = Image.createImage(data, offset, imageLen);

        // wrap in a SpriteSheet with its colours and cache
        SpriteSheet sheet = new SpriteSheet();
        sheet.setup(spriteImage, colors);
        lookupKey.id = (int) resourceId;
        cache.put(new ImageKey(lookupKey.id), sheet);

        return 0;
    }

    private final int readPackedEntries(DataInputStream dis, int remainingLen)
    throws IOException
    {

        // A nested list: a 4-byte header, then entries of a 4-byte length, a 4-byte id, one type
        // byte and the payload. With remainingLen 52 and payloads of 10 and 20 bytes, the loop
        // consumes 4 + 19 + 29 = 52 bytes and ends.
        int bytesConsumed = 0;

        // skip 4-byte header
        dis.readFully(new byte[4], 0, 4);
        bytesConsumed += 4;

        int entryResourceId = 0;

        // iterate over packed entries
        while (bytesConsumed < remainingLen)
        {

            // data length of this entry
            int entryDataLen = dis.readInt();

            // resource id of this entry
            entryResourceId = dis.readInt();

            // type flags of this entry
            byte entryTypeFlags = dis.readByte();

            // recurse: read the entry
            readEntry(entryTypeFlags, dis, entryDataLen, entryResourceId);

            // advance: 4 (length) + 4 (id) + 1 (type) + entryDataLen
            bytesConsumed += 9 + entryDataLen;
        }

        return 0;
    }

    private final int readPackedEntriesAt(int offset, int remainingLen)
    throws Exception
    {

        // Reads the same list layout from data. offset moves past each payload explicitly, so a
        // reader that uses fewer bytes does not shift the next header.
        int bytesConsumed = 4; // skip 4-byte header
        offset += 4;

        while (bytesConsumed < remainingLen)
        {

            // data length and resource id from data[]
            int entryDataLen = ByteUtil.readIntBE(data, offset);
            offset += 4;

            int entryResourceId = ByteUtil.readIntBE(data, offset);
            offset += 4;

            // type flags
            byte entryTypeFlags = data[offset];
            offset++;

            // recurse into entry
            readEntryAt(entryTypeFlags, offset, entryDataLen, entryResourceId);

            // advance
            bytesConsumed += 9 + entryDataLen;
            offset += entryDataLen;
        }

        return 0;
    }

    private final int readBitmap(DataInputStream dis, int remainingLen, long resourceId)
    throws IOException
    {

        // read all asset bytes
        byte[] asset = new byte[remainingLen];
        // The payload is copied into a fresh array sized to it, because the stream cannot be
        // decoded in place.
        dis.readFully(asset, 0, remainingLen);

        // decode as bitmap
        Bitmap bitmap = new Bitmap();
        bitmap.load(asset, 0, remainingLen);

        // cache under resourceId, also put using current key
        cache.put(new ImageKey(lookupKey.id), bitmap);

        lookupKey.id = (int) resourceId;
        cache.put(new ImageKey(lookupKey.id), bitmap);

        return 0;
    }

    private final int readBitmapAt(int offset, int remainingLen, long resourceId)
    throws IOException
    {

        // decode bitmap directly from data[] at offset
        Bitmap bitmap = new Bitmap();
        bitmap.load(data, offset, remainingLen);

        // cache under resourceId and current key
        cache.put(new ImageKey(lookupKey.id), bitmap);

        lookupKey.id = (int) resourceId;
        cache.put(new ImageKey(lookupKey.id), bitmap);

        return 0;
    }

    private final int readImage(DataInputStream dis, int remainingLen, long resourceId)
    throws IOException
    {

        // read image data into buffer
        dis.readFully(buffer, 0, remainingLen);

        // decode as image
        Image image = Image.createImage(buffer, 0, remainingLen);

        // cache by resourceId
        lookupKey.id = (int) resourceId;
        // The image was decoded from the shared buffer, whose size from init bounds remainingLen;
        // a larger entry makes readFully throw, and nothing is cached.
        cache.put(new ImageKey(lookupKey.id), image);

        return 0;
    }

    private final int readImageAt(int offset, int remainingLen, long resourceId)
    throws Exception
    {

        // decode image from data[] at offset
        Image image = Image.createImage(data, offset, remainingLen);

        lookupKey.id = (int) resourceId;
        cache.put(new ImageKey(lookupKey.id), image);

        return 0;
    }

    public final void appendLoad(long[] additionalKeys)
    {

        // if no current keys, do a fresh beginLoad
        if (keys == null || keys.length == 0)
        {

            // With no earlier list this is an ordinary beginLoad, so it is refused unless the
            // state is 2.
            beginLoad(additionalKeys);

        }
        else
        {

            // merge additional keys into existing list
            long[] mergedKeys = new long[keys.length + additionalKeys.length];

            // copy original keys
            System.arraycopy(keys, 0, mergedKeys, 0, keys.length);

            // copy additional keys
            System.arraycopy(additionalKeys, 0, mergedKeys, keys.length, additionalKeys.length);

            // keyIndex is kept, so loading resumes where it stopped: after a finished five-key
            // list (keyIndex 5) plus three added keys, the next step loads index 5.
            keys = mergedKeys;
            // Set directly, without beginLoad's state check or garbage collection.
            this.state = 6;
        }
    }

    public final int removeAll(long[] removeKeys)
    {

        int i = 0;

        for (i = 0; i < removeKeys.length; i++)
        {

            // skip task entries (high word -1)
            if ((int)(removeKeys[i] >> 32) != -1)
            {

                remove(removeKeys[i]);
            }
        }

        return 0;
    }

    public final int remove(long resourceId)
    {

        // look up and remove entry from cache
        lookupKey.id = (int) resourceId;

        // Returns -1 when nothing was stored under that id, and 0 when an entry was removed.
        return cache.remove(lookupKey) == null ? -1 : 0;
    }

    // UI text loading: cUItext_XX.bin for the current language.

    public static void setCounts(int textCount, int aboutTextId, int textCols, int colorCount)
    {

        // store the text count and the about text's id
        ImageCache.textCount   = textCount;
        // Only the first two arguments are stored. Call this before loadTexts, which sizes texts
        // from textCount.
        ImageCache.aboutTextId = aboutTextId;

    }

    public final void loadTexts()
    {

        // A fresh array is made on every call; slots that are never parsed stay null.
        texts = new ByteString[textCount];

        int bufOffset = 0;

        // read the binary text file for current language
        readFile(buffer, "cUItext_" + languages[langIndex] + textExt);

        try
        {
            // parse packed strings from buffer: each entry is [len:2bytes][data:len]
            for (int textIdx = 0; textIdx < textCount; textIdx++)
            {

                // Each entry is a 2-byte little-endian length followed by that many bytes; the
                // bytes 03 00 followed by three characters give a 3-byte string and move bufOffset
                // on by 5.
                short strLen = ByteUtil.readShortLE(buffer, bufOffset);
                bufOffset += 2;

                // read string bytes into ByteString
                texts[textIdx] = new ByteString(buffer, bufOffset, strLen);

                bufOffset += strLen;
            }
        }
        catch (Exception e)
        {

        }

        // The three calls all pass '#' as the pattern, with the MIDlet's name, version and vendor in
        // that order, and all act on the about text.
        byte[] placeholder = { '#' };
        byte[] replacement = GameEngine.midletName.toUpperCase().getBytes();

        texts[aboutTextId].replaceBytes(replacement, placeholder);

        replacement = GameEngine.midletVersion.toUpperCase().getBytes();

        texts[aboutTextId].replaceBytes(replacement, placeholder);

        replacement = GameEngine.midletVendor.getBytes();

        texts[aboutTextId].replaceBytes(replacement, placeholder);

        ByteUtil.collectGarbage();

    }

    private final int readFile(byte[] destBuf, String file)
    {

        int result = 0;

        try
        {

            DataInputStream fileStream = new DataInputStream(getClass().getResourceAsStream(resourceDir + file));

            // read entire file into buffer
            try
            {
                // Returns -3 when the read throws and -4 when opening or closing throws; loadTexts
                // ignores the result.
                fileStream.read(destBuf);
                result = 0;
            }
            catch (Exception e)
            {
                result = -3;
            }

            fileStream.close();
        }
        catch (Exception e)
        {
            result = -4;
        }

        return result;
    }

    private void setTask(int slot, Task task)
    {
        this.tasks[slot] = task;
    }





}
