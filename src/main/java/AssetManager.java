/*
 * Holds the game's shared static services: bitmap-font text drawing from per-row strip images, one
 * media Player for music, and saving of settings, a score table and per-entry images in MIDP
 * record stores. Text drawing maps each character to a row and column of Resources.glyphRows
 * through findGlyph, then clips and shifts that row's strip image by the widths measureWidthUpTo
 * sums. Settings are a two-byte record 1 in the store named recordNames[0], written only when they
 * differ from the last loaded values; scores are a 100-byte record 1 of big-endian ints in
 * recordNames[1]. Images live in recordNames[2] as raw image records plus 8-byte index records
 * that pair a scoreTable column-1 key with an image record id, so loadScores must run before
 * loadImagesFromStore can match them. The constructor must run before loadSound, which reaches its
 * resource through the stored instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AssetManager {
    /**
     * One font strip image per glyph row, indexed by the row findGlyph encodes; the static
     * initializer sizes it to Resources.glyphRows.length, and every entry must be set before text
     * is drawn.
     */
    public static Image[] images;
    /**
     * Last constructed AssetManager; loadSound uses it only to reach the class for
     * getResourceAsStream, so it is null until a constructor has run.
     */
    private static AssetManager instance;

    /**
     * Music switch, kept as byte 0 of the settings record; the start and stop methods act only
     * while it is true.
     */
    public static boolean musicOn;
    /**
     * Sound-effect switch, kept as byte 1 of the settings record.
     */
    public static boolean sfxOn;
    /**
     * Starts true in the static initializer; resumeSound sets it after a successful start, and
     * playSound reads it to pick its path.
     */
    public static boolean musicStarted;

    private static String currentSoundPath;

    /**
     * Switch values as set by loadSettings and the static initializer; saveSettings compares them
     * with musicOn and sfxOn and writes nothing when both match.
     */
    private static boolean savedMusicOn;
    private static boolean savedSfxOn;

    /**
     * Single player shared by all sound methods; null before loadSound succeeds and after
     * releaseSound.
     */
    private static Player player;

    /**
     * Five names built at class load by xorDecode: [0] settings store, [1] scores store, [2] image
     * store, [3] the content type passed to Manager.createPlayer, [4] the prefix of the
     * missing-glyph message.
     */
    private static String[] recordNames;

    /**
     * Five rows of three ints, written first in the scores record; the code here only saves and
     * restores them.
     */
    protected int[][] names;
    /**
     * Five rows of two ints; column 1 is the key linking a row to its image in the image store,
     * column 0 is saved and loaded with it.
     */
    protected int[][] scoreTable;

    /**
     * Source of the image keys drawn in addScoreEntry.
     */
    private Random random;

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded, so
     * callers must check for null.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
    public static final void updateSound() {
        if (sfxOn) {
        }
    }
    /**
     * Builds the player from a resource on this class's path with recordNames[3] as content type
     * and prefetches it so a later start has less to do; any failure is swallowed.
     */
    public static final void loadSound(String path, int loops) {
        currentSoundPath = path;

        try {
            player = Manager.createPlayer(instance.getClass().getResourceAsStream(path), recordNames[3]);
            player.prefetch();
            // loops follows Player.setLoopCount: a positive number of plays, or -1 to repeat
            // without end.
            player.setLoopCount(loops);
        } catch (Exception e) {
        }
    }
    public static final void resumeSound(int loops) {
        try {
            // A null player makes start throw inside the try; the exception is ignored and
            // musicStarted stays as it was.
            if (musicOn && State.stage == 3) {
                player.start();
                musicStarted = true;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Both branches start the player under the same music and stage condition; the first also
     * records musicStarted through resumeSound.
     */
    public static final void playSound(int loops) {
        if (!musicStarted) {
            resumeSound(loops);
        } else {
            try {
                if (musicOn && State.stage == 3) {
                    player.start();
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Stops under the same music and State.stage condition that the start methods check.
     */
    public static final void stopSound() {
        try {
            if (musicOn && State.stage == 3) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Closing releases the player, and clearing the field means the next start needs loadSound
     * first; with no player the close throws and is ignored.
     */
    public static final void releaseSound() {
        try {
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }
    /**
     * Always reports false.
     */
    public static final boolean isTrialMode() {
        return false;
    }
    public static final void logError(String message) {
    }
    // Maps a number key to its game action; other keys keep the game action the canvas gave
    public static final int toGameAction(int keyCode, int gameAction) {
        switch (keyCode) {
            // '1' and '3' map to 0, which equals none of the Canvas game-action constants, so
            // those keys trigger no action.
            case '1':
            case '3':
                return 0;
            case '2':
                return Canvas.UP;
            case '4':
                return Canvas.LEFT;
            case '5':
                return Canvas.FIRE;
            case '6':
                return Canvas.RIGHT;
            case '7':
                return Canvas.GAME_A;
            case '8':
                return Canvas.DOWN;
            case '9':
                return Canvas.GAME_B;
            case '*':
                return Canvas.GAME_C;
            case '#':
                return Canvas.GAME_D;
            default:
                return gameAction;
        }
    }
    /**
     * Starts in the normal style; a '~' in the text still switches to the other band.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y) {
        drawStyledText(graphics, text, x, y, false);
    }
    /**
     * Starts in the alternate style; a '~' in the text switches back.
     */
    public static final void drawTextInverted(Graphics graphics, String text, int x, int y) {
        drawStyledText(graphics, text, x, y, true);
    }
    // '~' toggles between the two glyph rows of the font strip
    public static final void drawStyledText(Graphics graphics, String text, int x, int y, boolean inverted) {
        // Copies FruitPuyo2.skipFlag into a local, as the other methods here do; with it false the
        // loop walks every character and leaves through the clip reset below.
        boolean skip = FruitPuyo2.skipFlag;
        if (graphics == null || text == null) {
            return;
        }

        // offset is the pen position in pixels from x; each drawn glyph adds its width.
        int offset = 0;
        int pos = 0;

        while (true) {
            if (pos < text.length()) {
                if (skip) {
                    return;
                }

                nextChar:
                {
                    if (text.charAt(pos) == ' ') {
                        // A space moves the pen 5 pixels and draws nothing.
                        offset += 5;
                        if (!skip) {
                            break nextChar;
                        }
                    }

                    if (text.charAt(pos) == '~') {
                        // The marker flips the style for the rest of the string and takes no
                        // width.
                        inverted = !inverted;
                        if (!skip) {
                            break nextChar;
                        }
                    }

                    // Split the row*1000+column value, so 2005 gives row 2, column 5; a character
                    // missing from the font comes back as 0 and draws as the first glyph of row 0.
                    int glyph = findGlyph(text.charAt(pos));
                    int row = glyph / 1000;
                    int column = glyph % 1000;
                    // Clip to this glyph's cell, 16 pixels high, so drawing the whole strip shows
                    // only this glyph.
                    graphics.setClip(x + offset, y, Resources.glyphWidths[row][column], 16);
                    if (inverted) {
                        // Shifting left by the widths of the earlier glyphs lines this glyph up
                        // with the clip; drawing 16 pixels higher shows the strip's second
                        // 16-pixel band instead of its first. Anchor 20 is TOP|LEFT.
                        graphics.drawImage(images[row], x + offset - measureWidthUpTo(row, column), y - 16, 20);
                        if (skip) {
                            graphics.drawImage(images[row], x + offset - measureWidthUpTo(row, column), y, 20);
                        }
                    } else {
                        graphics.drawImage(images[row], x + offset - measureWidthUpTo(row, column), y, 20);
                    }

                    offset += Resources.glyphWidths[row][column];
                }

                ++pos;
                if (!skip) {
                    continue;
                }
            }

            // Restore the clip to 176 by 208 from the origin so later drawing is not confined to
            // the last glyph cell.
            graphics.setClip(0, 0, 176, 208);
            return;
        }
    }
    /**
     * Pixel width drawStyledText would advance: 5 per space, 0 per '~', the table width otherwise;
     * with widths 6 for 'a' and 4 for 'b', "a b" measures 15. Null text measures 0.
     */
    public static final int measureText(String text) {
        boolean skip = FruitPuyo2.skipFlag;
        if (text == null) {
            return 0;
        }

        int width = 0;
        int pos = 0;

        while (true) {
            if (pos < text.length()) {
                if (text.charAt(pos) == ' ') {
                    width += 5;
                } else if (text.charAt(pos) != '~') {
                    int glyph = findGlyph(text.charAt(pos));
                    int row = glyph / 1000;
                    int column = glyph % 1000;
                    width += Resources.glyphWidths[row][column];
                }
                if (skip) {
                    return width;
                }

                ++pos;
                if (!skip) {
                    continue;
                }
            }

            return width;
        }
    }
    /**
     * Sums the widths of the columns before column in that row, giving the glyph's x position
     * inside its strip image; for widths {4, 6, 5} and column 2 the result is 10, and a column
     * past the row's end yields the whole row's width.
     */
    protected static final int measureWidthUpTo(int row, int column) {
        boolean skip = FruitPuyo2.skipFlag;
        int width = 0;
        int index = 0;

        while (true) {
            if (index < Resources.glyphWidths[row].length) {
                if (skip) {
                    return index;
                }

                if (index >= column) {
                    return width;
                }

                width += Resources.glyphWidths[row][index];
                ++index;
                if (!skip) {
                    continue;
                }
            }

            return width;
        }
    }
    // Returns row * 1000 + column of the glyph, or 0 if the character is not in the font
    private static final int findGlyph(char glyph) {
        boolean skip = FruitPuyo2.skipFlag;
        // Rows are scanned in order and the first match wins, so a character present in two rows
        // always resolves to the earlier row.
        int row = 0;

        while (true) {
            if (row < Resources.glyphRows.length) {
                if (skip) {
                    return 0;
                }

                int column = 0;

                while (true) {
                    if (column < Resources.glyphRows[row].length()) {
                        if (glyph == Resources.glyphRows[row].charAt(column)) {
                            // Decoding by /1000 and %1000 holds only while every row has fewer
                            // than 1000 characters.
                            return row * 1000 + column;
                        }

                        ++column;
                        if (!skip) {
                            continue;
                        }
                    }

                    ++row;
                    if (!skip) {
                        break;
                    }
                }

                if (!skip) {
                    continue;
                }
            }

            // No match in any row: the character goes to logError with recordNames[4] as prefix,
            // and 0 is returned.
            logError(recordNames[4] + glyph);
            return 0;
        }
    }
    /**
     * Treats all rows as one flat sequence, taking each row's length off the index until it falls
     * inside a row; with row lengths 10 and 8, index 12 gives row 1, character 2, and an index
     * past all rows gives a space.
     */
    public static final char glyphChar(int index) {
        boolean skip = FruitPuyo2.skipFlag;
        int row = 0;

        while (true) {
            if (row < Resources.glyphRows.length) {
                if (skip) {
                    return (char)index;
                }

                if (index < Resources.glyphRows[row].length()) {
                    return Resources.glyphRows[row].charAt(index);
                }

                index -= Resources.glyphRows[row].length();
                if (skip) {
                    break;
                }

                ++row;
                if (!skip) {
                    continue;
                }
            }

            return ' ';
        }

        return ' ';
    }
    /**
     * Reads the two-byte record 1 of the settings store without creating the store; a nonzero byte
     * means on. A missing store, a record of another size or any other failure leaves the switches
     * and their saved copies unchanged.
     */
    protected static final void loadSettings() {
        boolean skip = FruitPuyo2.skipFlag;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(recordNames[0], false);
            byte[] data = new byte[2];
            // getRecord returns the number of bytes copied; a shorter record fails this check and
            // a longer one does not fit the buffer, and both end in the catch.
            if (store.getRecord(1, data, 0) != data.length) {
                throw new RecordStoreException();
            }

            if (data[0] == 0) {
                musicOn = false;
                if (skip) {
                    musicOn = true;
                }
            } else {
                musicOn = true;
            }

            if (data[1] == 0) {
                sfxOn = false;
                if (skip) {
                    sfxOn = true;
                }
            } else {
                sfxOn = true;
            }

            // The copies are taken only after both bytes are read, so saveSettings treats what is
            // stored as the baseline.
            savedMusicOn = musicOn;
            savedSfxOn = sfxOn;
        } catch (Exception e) {
        } finally {
            try {
                // When opening failed, store is null and this call throws; the inner catch absorbs
                // it.
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Writes only when a switch differs from its saved copy; it probes for the store without
     * creating it, then updates record 1 in place, or rebuilds the store when it is absent.
     */
    public static final void saveSettings() {
        if (savedMusicOn != musicOn || savedSfxOn != sfxOn) {
            RecordStore store = null;
            boolean exists = false;

            try {
                store = RecordStore.openRecordStore(recordNames[0], false);
                exists = true;
            } catch (Exception e) {
                exists = false;
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

            if (exists) {
                writeSettings();
                if (!FruitPuyo2.skipFlag) {
                    return;
                }
            }

            rewriteSettings();
        }
    }
    /**
     * Overwrites record 1 with music in byte 0 and sound effects in byte 1, each 1 or 0; if the
     * write fails it falls back to rewriteSettings.
     */
    private static final void writeSettings() {
        boolean skip = FruitPuyo2.skipFlag;
        RecordStore store = null;

        byte[] data;
        try {
            store = RecordStore.openRecordStore(recordNames[0], true);
            data = new byte[2];
            if (musicOn) {
                data[0] = 1;
                if (skip) {
                    data[0] = 0;
                }
            } else {
                data[0] = 0;
            }

            if (sfxOn) {
                data[1] = 1;
                if (skip) {
                    data[1] = 0;
                }
            } else {
                data[1] = 0;
            }

            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            rewriteSettings();
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Deletes the whole settings store, ignoring failure when it is absent, then creates it fresh
     * and adds the two bytes; the first record added to a new store gets id 1, the id loadSettings
     * and writeSettings use.
     */
    private static final void rewriteSettings() {
        boolean skip = FruitPuyo2.skipFlag;

        try {
            RecordStore.deleteRecordStore(recordNames[0]);
        } catch (Exception e) {
        }

        RecordStore store = null;

        byte[] data;
        try {
            store = RecordStore.openRecordStore(recordNames[0], true);
            data = new byte[2];
            if (musicOn) {
                data[0] = 1;
                if (skip) {
                    data[0] = 0;
                }
            } else {
                data[0] = 0;
            }

            if (sfxOn) {
                data[1] = 1;
                if (skip) {
                    data[1] = 0;
                }
            } else {
                data[1] = 0;
            }

            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Fills names and scoreTable from record 1 of the scores store without creating it. The
     * 100-byte buffer fits the layout the save methods write: 15 ints of names, then 10 of
     * scoreTable, 4 bytes each, 60 plus 40. A failure leaves the arrays with whatever was read
     * before it.
     */
    public final void loadScores() {
        boolean skip = FruitPuyo2.skipFlag;
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            byte[] buffer = new byte[100];
            store = RecordStore.openRecordStore(recordNames[1], false);
            byteStream = new ByteArrayInputStream(buffer);
            dataStream = new DataInputStream(byteStream);

            int total = 0;
            int attempts = 0;

            // Record 1 must fill the buffer exactly; retries are capped at the buffer length
            while (true) {
                int read = store.getRecord(1, buffer, 0);
                total += read;
                ++attempts;
                checkLength: {
                    // Worked case: a 100-byte record reads 100 on the first pass and leaves; a
                    // 60-byte record reads 60, retries, reaches a total of 120, then fails because
                    // its last read was 60, not 100.
                    if (read != -1 && total < buffer.length) {
                        if (attempts <= buffer.length) {
                            continue;
                        }

                        if (skip) {
                            break checkLength;
                        }
                    }

                    if (read != buffer.length) {
                        throw new RecordStoreException();
                    }
                }
                break;
            }

            int row = 0;

            while (true) {
                if (row < 5) {
                    for (int column = 0; column < 3; ++column) {
                        // Row-major, three ints per row; this order must match the write order in
                        // updateScores and rewriteScores.
                        names[row][column] = dataStream.readInt();
                        if (skip) {
                            break;
                        }
                    }

                    ++row;
                    if (!skip) {
                        continue;
                    }
                }

                row = 0;
                break;
            }

            do {
                if (row >= 5) {
                    break;
                }

                // Two ints per row for scoreTable, starting at byte 60 of the buffer.
                scoreTable[row][0] = dataStream.readInt();
                scoreTable[row][1] = dataStream.readInt();
                ++row;
            } while (!skip);
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Probes for the scores store without creating it; if it exists record 1 is overwritten in
     * place, otherwise the store is built from scratch.
     */
    public final void saveScores() {
        RecordStore store = null;
        boolean exists = false;

        try {
            store = RecordStore.openRecordStore(recordNames[1], false);
            exists = true;
        } catch (Exception e) {
            exists = false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        if (exists) {
            updateScores();
            if (!FruitPuyo2.skipFlag) {
                return;
            }
        }

        rewriteScores();
    }
    /**
     * Serializes the 100-byte layout loadScores expects and replaces record 1; on failure it falls
     * back to rewriteScores.
     */
    private final void updateScores() {
        boolean skip = FruitPuyo2.skipFlag;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordNames[1], true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            int row = 0;

            while (true) {
                if (row >= 5) {
                    row = 0;
                    break;
                }

                for (int column = 0; column < 3; ++column) {
                    dataStream.writeInt(names[row][column]);
                    if (skip) {
                        break;
                    }
                }

                ++row;
                if (!skip) {
                    continue;
                }
                break;
            }

            while (true) {
                if (row < 5) {
                    dataStream.writeInt(scoreTable[row][0]);
                    dataStream.writeInt(scoreTable[row][1]);
                    ++row;
                    if (!skip) {
                        continue;
                    }
                }

                // toByteArray yields 100 bytes: 15 ints of names followed by 10 of scoreTable.
                data = byteStream.toByteArray();
                break;
            }

            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            rewriteScores();
            return;
        } finally {
            try {
                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Deletes the scores store, ignoring failure, recreates it and adds the serialized tables, so
     * they become record 1 of the new store.
     */
    private final void rewriteScores() {
        boolean skip = FruitPuyo2.skipFlag;

        try {
            RecordStore.deleteRecordStore(recordNames[1]);
        } catch (Exception e) {
        }

        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordNames[1], true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            int row = 0;

            while (true) {
                if (row >= 5) {
                    row = 0;
                    break;
                }

                for (int column = 0; column < 3; ++column) {
                    dataStream.writeInt(names[row][column]);
                    if (skip) {
                        break;
                    }
                }

                ++row;
                if (!skip) {
                    continue;
                }
                break;
            }

            while (true) {
                if (row < 5) {
                    dataStream.writeInt(scoreTable[row][0]);
                    dataStream.writeInt(scoreTable[row][1]);
                    ++row;
                    if (!skip) {
                        continue;
                    }
                }

                data = byteStream.toByteArray();
                break;
            }

            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return;
        } finally {
            try {
                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Sets the first five entries of imgs to fallback, then replaces each entry whose scoreTable
     * key has an index record with that image scaled to 106 by 80, calling screen.advanceProgress
     * once per loaded image; imgs needs at least five entries and scoreTable must already hold its
     * keys.
     */
    public void loadImagesFromStore(GameScreen screen, Image[] imgs, Image fallback) {
        boolean skip = FruitPuyo2.skipFlag;
        int index = 0;

        while (index < 5) {
            imgs[index] = fallback;
            ++index;
            if (skip) {
                break;
            }
        }

        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int slot = 0;

        try {
            store = RecordStore.openRecordStore(recordNames[2], false);
            enumeration = store.enumerateRecords(null, null, false);

            // 8-byte records are index entries: the slot key followed by the image record id
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                // Records of any other size are skipped here; image data is fetched by id through
                // an index entry.
                if (store.getRecordSize(recordId) == 8 || skip) {
                    byte[] entry = store.getRecord(recordId);
                    byte[] keyBytes = new byte[4];
                    byte[] idBytes = new byte[4];

                    for (int pos = 0; pos < 4; ++pos) {
                        keyBytes[pos] = entry[pos];
                    }

                    for (int pos = 0; pos < 4; ++pos) {
                        idBytes[pos] = entry[pos + 4];
                    }

                    int key = decodeInt(keyBytes);
                    int imageRecordId = decodeInt(idBytes);

                    slot = -1;
                    // Find the scoreTable row holding this key; an entry whose key appears in no
                    // row is passed over.
                    for (int candidate = 0; candidate < 5; ++candidate) {
                        if (scoreTable[candidate][1] == key) {
                            slot = candidate;
                            break;
                        }
                    }

                    if (slot < 0) {
                        continue;
                    }

                    byte[] imageData = store.getRecord(imageRecordId);
                    // Image data that fails to decode throws and ends the whole scan, leaving the
                    // later slots at fallback.
                    Image image = Image.createImage(imageData, 0, imageData.length);
                    imgs[slot] = this.scaleImage(image);
                    screen.advanceProgress();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                // The enumeration is released before the store closes; if opening failed both are
                // null and the exception is ignored.
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        enumeration = null;
        // Requests a collection once the full-size decoded images are no longer referenced.
        System.gc();
    }
    /**
     * Reads the first four bytes as a big-endian int, so {0, 0, 1, 2} gives 258; with fewer than
     * four bytes readInt fails and 0 is returned.
     */
    public int decodeInt(byte[] bytes) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        int value = 0;

        try {
            byteStream = new ByteArrayInputStream(bytes);
            dataStream = new DataInputStream(byteStream);
            value = dataStream.readInt();
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (Exception ignored) {
            }
        }

        return value;
    }
    /**
     * Packs the two values as big-endian ints into the 8-byte index entry that loadImagesFromStore
     * splits back into key and record id; returns null if writing fails.
     */
    protected byte[] encodeInts(int key, int recordId) {
        byte[] buf = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(key);
            dataStream.writeInt(recordId);
            buf = byteStream.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (Exception ignored) {
            }
        }

        return buf;
    }
    // Nearest-neighbour scale to 106x80 by drawing one clipped pixel at a time
    public Image scaleImage(Image source) {
        // Destination pixel (x, y) takes source pixel (x*width/106, y*height/80), and the source
        // is drawn shifted so that pixel lands under a 1 by 1 clip; for a 212-pixel-wide source at
        // x = 10 the source column is 20, drawn at -10. The whole image costs 8480 drawImage
        // calls.
        boolean skip = FruitPuyo2.skipFlag;
        int width = source.getWidth();
        int height = source.getHeight();
        // Image.createImage with a size makes a mutable image, which getGraphics needs.
        Image scaled = Image.createImage(106, 80);
        Graphics graphics = scaled.getGraphics();
        int y = 0;

        while (true) {
            if (y < 80) {
                for (int x = 0; x < 106; ++x) {
                    graphics.setClip(x, y, 1, 1);
                    graphics.drawImage(source, x - x * width / 106, y - y * height / 80, 20);
                    if (skip) {
                        break;
                    }
                }

                ++y;
                if (!skip) {
                    continue;
                }
            }

            return scaled;
        }
    }
    /**
     * Gives scoreTable[slot] a fresh key, stores record as a new image record, then adds an 8-byte
     * index entry linking the key to that record id; scoreTable is not written here, so the key
     * survives a restart only after saveScores.
     */
    public void addScoreEntry(byte[] record, int slot) {
        boolean skip = FruitPuyo2.skipFlag;

        // Pick a nonzero key that no other slot uses
        while (true) {
            boolean unique = true;
            // Math.abs keeps keys non-negative; zero is rejected because it is the key the
            // constructor gives every row.
            this.scoreTable[slot][1] = Math.abs(this.random.nextInt());
            if (this.scoreTable[slot][1] == 0 && !skip) {
                continue;
            }

            for (int other = 0; other < 5; ++other) {
                // Checking every other row keeps keys distinct, so the lookup in
                // loadImagesFromStore finds at most one slot.
                if (this.scoreTable[slot][1] == this.scoreTable[other][1] && slot != other) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                break;
            }
        }

        RecordStore store = null;
        byte[] entry = null;

        try {
            store = RecordStore.openRecordStore(recordNames[2], true);
            // addRecord returns the new record's id, which the index entry then points to.
            int imageRecordId = store.addRecord(record, 0, record.length);
            entry = this.encodeInts(this.scoreTable[slot][1], imageRecordId);
            store.addRecord(entry, 0, entry.length);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets instance, which loadSound depends on, and zeroes both tables, so with no saved scores
     * every key stays 0.
     */
    public AssetManager() {
        random = new Random();

        instance = this;
        names = new int[5][3];
        scoreTable = new int[5][2];

        for (int row = 0; row < 5; ++row) {
            for (int column = 0; column < 3; ++column) {
                names[row][column] = 0;
            }

            scoreTable[row][0] = 0;
            scoreTable[row][1] = 0;
        }

    }

    /**
     * Splits the string into chars; a one-character string also has that char XORed with 20 before
     * xorDecode runs.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 20);
        }

        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, cycling through five
     * values, and builds the string from the result.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;

        for (int index = 0; index < length; ++index) {
            char current = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 20;
            }

            chars[index] = (char)(current ^ key);
        }

        return new String(chars);
    }

    static {
        // The five names are decoded once at class load; their order fixes the recordNames indices
        // the other methods use.
        recordNames = new String[]{xorDecode(toXorChars("c\025\014i}~\027\013")), xorDecode(toXorChars("c\023\027oqc")), xorDecode(toXorChars("`\030\027i{c")), xorDecode(toXorChars("q\005\034t{?\035\021y}")), xorDecode(toXorChars("}\031\013n}~\027Xzxi\000\020="))};
        // One strip image slot per glyph row, empty until assigned.
        images = new Image[Resources.glyphRows.length];
        musicOn = true;
        sfxOn = true;
        // Equal saved copies mean saveSettings writes nothing until a switch changes.
        savedMusicOn = musicOn;
        savedSfxOn = sfxOn;
        // Starting true sends the first playSound straight to a direct start.
        musicStarted = true;
    }
}
