// static data: the font strips, menus, texts and the positions the game screens draw at
public class Resources {
    // the glyphs of each font strip, in the order they stand in its image
    public static final String[] glyphRows = {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "0123456789",
        ".,!?:-/'",
        "abcdefghijklmnopqrstuvwxyz",
        "+*=&%#",
        "()<>[]"
    };
    /**
     * One width per glyph, index for index with the matching string of glyphRows, so each inner
     * array keeps that string's length: 26, 10, 8, 26, 6, 6.
     */
    public static final int[][] glyphWidths = {
        {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
        {8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
        {5, 5, 5, 5, 5, 5, 5, 5},
        {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
        {7, 7, 7, 7, 7, 7},
        {5, 5, 5, 5, 5, 5}
    };
    public static final int[] imageSlots = {0, 1, 2, 3, 4, 5};
    /**
     * Indexes into itemLabels, giving start, options, scores, help and exit.
     */
    public static final int[] mainMenuItems = {0, 1, 2, 3, 4};
    /**
     * Music, sound and back.
     */
    public static final int[] optionItems = {5, 6, 7};
    /**
     * Continue, music, sound and quit; music and sound use the same labels, 5 and 6, as the
     * options menu.
     */
    public static final int[] pauseItems = {8, 5, 6, 9};
    public static final String[] itemLabels = {
        "start", "options", "scores", "help", "exit", "music", "sound", "back", "continue", "quit"
    };
    /**
     * Only indexes 10 to 14 hold words: the two toggle states, then the photo prompt and its two
     * answers.
     */
    public static final String[] texts = {
        "", "", "", "", "", "", "", "", "", "", "on", "off", "take a photo?", "yes", "no"
    };
    public static final String[] helpLines = {
        "Four alike touching",
        "are cleared.",
        "4/6: move",
        "2: turn",
        "5, 1, 3: drop",
        "8: fall faster",
        "Soft keys: pause",
        "Any key: back"
    };
    // x-offsets of the gauge track, one per pixel row from y 23 down
    public static final int[] trackOffsets = {
        3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 3,
        3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3,
        3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 3,
        3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3
    };
    /**
     * Seven coordinate pairs; facePositions below holds four pairs of the same shape.
     */
    public static final int[][] flashPositions = {
        {30, 40}, {90, 60}, {50, 100}, {100, 120}, {40, 150}, {80, 30}, {60, 80}
    };
    public static final int[][] facePositions = {
        {40, 50}, {90, 70}, {50, 110}, {95, 130}
    };
}
