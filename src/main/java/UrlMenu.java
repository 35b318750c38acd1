/*
 * Runs a full-screen menu of link items on a 128 by 172 area. It loads its text, bitmap font and
 * images from one resource file in steps, showing a progress bar meanwhile, and builds its item
 * list from application properties. The player can step through items and option rows and confirm
 * a link. All state is static and shared between methods. initialize must run first to read the
 * properties, and start then resets the selection and buffers. The caller drives each frame with
 * handleKey followed by paint; handleKey returns true once the menu has unloaded or is disabled,
 * and a confirmed choice leaves its link in selectedUrl.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UrlMenu {
    /**
     * Shared read cursor into whichever resource entry is being parsed; readUnsignedShort,
     * readByte and readImage all advance it, and loadResources sets it to 0 before each step.
     */
    public static int readPos;
    /**
     * Per byte value, four signed bytes: x and y of the glyph in the font image, then its width
     * and height; entries not in the font data stay zero.
     */
    public static byte[][] glyphTable;
    /**
     * Height of the space glyph, used as the height of every text line.
     */
    private static int lineHeight;
    /**
     * Index 0 is the font image as stored, index 1 the same image with palette entry 1 made red; a
     * 0 byte in text picks between them.
     */
    private static Image[] fontImages;
    /**
     * Font used by drawStyledText for the next glyph; reset to 0 after each text.
     */
    public static int fontIndex;
    /**
     * Pixel widths of each line of the last text measured, for at most ten lines.
     */
    public static int[] lineWidths;
    /**
     * Height of the last measured text: lines times lineHeight plus the gaps between lines.
     */
    public static int totalHeight;
    public static int maxLineWidth;
    /**
     * Added after every glyph, so -1 overlaps neighbouring glyphs by one pixel; the trailing one
     * is removed from each line width.
     */
    public static int charSpacing = -1;
    /**
     * Added between lines; -1 pulls each line one pixel closer to the previous one.
     */
    public static int lineGap = -1;
    /**
     * When set, the next drawStyledText call only measures the text and clears the flag, so it can
     * be passed a null Graphics.
     */
    public static boolean layoutPending;
    /**
     * Indexed by option group; loadUrlSettings builds each property name from the prefix for that
     * group.
     */
    public static final String[] urlKeyPrefixes = new String[] {"URL-WH", "URL-BS", "URL"};
    /**
     * All text entries back to back; blockOffsets[id] holds the end offset of entry id, and the
     * previous entry's end is its start.
     */
    public static byte[] dataBlock;
    public static short[] blockOffsets;
    /**
     * Created once at 176 by 220 and kept until a full unload; frameImage and frameGraphics point
     * to it while the menu runs.
     */
    public static Image screenBuffer = null;
    public static Graphics screenGraphics = null;
    /**
     * Counts paints while a pressed arrow icon is shown; above 4 both pressed flags are cleared.
     */
    public static int arrowBlink;
    public static boolean leftArrowActive;
    public static boolean rightArrowActive;
    /**
     * Set by handleKey when a select key is pressed while the exit prompt is showing.
     */
    public static String selectedUrl = null;
    /**
     * False when the resource file check fails or no item is shown; handleKey then returns true at
     * once and paint draws nothing.
     */
    public static boolean enabled;
    /**
     * 0 while loading, 1 while the menu runs, 3 to unload on the next handleKey call; 2 and other
     * values do nothing.
     */
    public static int state;
    /**
     * Item number from 0 to 6: 0 to 2 are single links, 3 to 5 are option groups 0 to 2, and 6 is
     * a single link shown only with the extra option.
     */
    public static int currentItem;
    /**
     * Position in activeItems of the current item.
     */
    public static int selectedIndex;
    /**
     * Load step counter; starts at -1 and runs past introLength before the menu appears.
     */
    public static int introFrame;
    public static int introLength;
    public static int itemCount;
    /**
     * Item numbers that are shown, in ascending order, with itemCount entries in use.
     */
    public static int[] activeItems;
    public static Image frameImage;
    public static Graphics frameGraphics;
    public static boolean needsRedraw;
    public static Image[] iconImages;
    public static Image[] itemImages;
    /**
     * Per group, option images indexed by sub key slot.
     */
    public static Image[][] optionImages;
    /**
     * Per group, the valid property values packed from index 0.
     */
    public static String[][] optionValues;
    public static int[][] optionIndices;
    public static int[][] optionTextIds;
    /**
     * Number of packed values in each group.
     */
    public static int[] optionCounts;
    public static int currentGroup;
    public static int optionTotal;
    /**
     * Number of option rows drawn at once, at most 4.
     */
    public static int visibleOptions;
    /**
     * Index of the first drawn option row; cursor minus scrollOffset stays within the drawn rows.
     */
    public static int scrollOffset;
    /**
     * Packed index of the highlighted option in the current group.
     */
    public static int cursor;
    /**
     * Link for each single item, or null for none.
     */
    public static String[] itemUrls;
    /**
     * Text entry id of the current item, equal to its item number.
     */
    public static int itemTextId;
    /**
     * True when the current item or highlighted option has a link; only then is the popup drawn.
     */
    public static boolean hasValue;
    /**
     * Bit value 1 shows the icon at the bottom left, bit value 2 the icon at the bottom right.
     */
    public static byte flags;
    public static boolean isMultiOption;
    /**
     * Popup geometry, set by layoutPopup from the measured size of text entry popupTextId.
     */
    public static int popupTextId;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupX;
    public static int popupY;
    /**
     * Number of length-prefixed records skipped at the start of resource entry 0 before the text
     * block.
     */
    public static int dataCount;
    public static Image extraImage;
    public static String title;
    /**
     * Set by the first select press on an item with a link; the second press confirms, and key 26
     * cancels.
     */
    public static boolean exitPrompt = false;
    /**
     * Comes from the integer property for the last key in loadUrlSettings; when it is 1, item 6 is
     * used in place of items 3 to 5.
     */
    public static boolean hasExtraOption;

    /**
     * Fills a band with a vertical gradient that runs from startColor at row 0 to endColor at row
     * 86 and back toward startColor below. Rows up to 85 scale the difference by i/86; row 86
     * switches the base to the end color, and later rows use the negative factor 86 - i. For
     * startColor 0 and endColor 250, row 43 gets blue 125 and row 129 gets 250 - 125 = 125. The
     * base switch happens only when the loop reaches row 86.
     */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor) {
        // Red is not masked, so colors are taken to be 24-bit.
        int r1 = startColor >> 16;
        int g1 = (startColor >> 8) & 0xFF;
        int b1 = startColor & 0xFF;
        int r2 = endColor >> 16;
        int g2 = (endColor >> 8) & 0xFF;
        int b2 = endColor & 0xFF;

        // Clamps the band to the 128 by 172 screen.
        if (y + height > 172) {
            height = 172 - y;
        }
        if (x + width > 128) {
            width = 128 - x;
        }
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int r = r1;
        int g = g1;
        int b = b1;
        for (int i = y; i < y + height; i++) {
            int factor;
            if (i < 86) {
                factor = i;
            } else if (i == 86) {
                r = r2;
                g = g2;
                b = b2;
                factor = 0;
            } else {
                factor = 86 - i;
            }
            graphics.setColor(r + (dr * factor / 86), g + (dg * factor / 86), b + (db * factor / 86));
            graphics.drawLine(x, i, x + width, i);
        }
    }

    /**
     * Draws a 6 pixel high outline centered horizontally and fills it in red in proportion to
     * value over maxValue, which must not be zero.
     */
    private static void drawProgressBar(Graphics graphics, int y, int width, int value, int maxValue) {
        if (value > maxValue) {
            value = maxValue;
        }
        int x = (128 - width) / 2;
        int height = 6;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, width, height);
        int innerWidth = width - 2;
        int innerHeight = height - 2;
        // With width 96 and maxValue 12, value 6 fills 92 * 6 / 12 + 1 = 47 pixels and value 12
        // fills 93.
        int fillWidth = (innerWidth - 2) * value / maxValue + 1;
        graphics.setColor(0xFF0000);
        graphics.fillRect(x + 2, y + 2, fillWidth, innerHeight - 1);
    }

    /**
     * Reads a little-endian 16-bit value and advances readPos by 2; bytes 0x34 0x12 give 0x1234.
     */
    private static int readUnsignedShort(byte[] data) {
        return (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
    }

    private static byte readByte(byte[] data) {
        return data[readPos++];
    }

    /**
     * Reads a length prefix and decodes that many following bytes as an image, leaving readPos
     * after them.
     */
    private static Image readImage(byte[] data) {
        int length = readUnsignedShort(data);
        Image image = Image.createImage(data, readPos, length);
        readPos += length;
        return image;
    }

    // Patches one palette entry of an embedded PNG and recomputes the PLTE chunk CRC.
    private static Image createRecoloredPng(byte[] data, int offset, int length, int colorIndex, int color) {
        // Scans the image bytes for the chunk type tag; the first match is used.
        int plteIndex = 0;
        for (int i = offset; plteIndex == 0 && i < offset + length; i++) {
            if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 76 && (data[i + 2] & 255) == 84 && (data[i + 3] & 255) == 69) {
                plteIndex = i;
            }
        }

        // The chunk length is the big-endian 32-bit value stored just before the type tag.
        int chunkLength = (data[plteIndex - 4] << 24 & 0xFF000000) + (data[plteIndex - 3] << 16 & 0xFF0000) +
                (data[plteIndex - 2] << 8 & 0xFF00) + (data[plteIndex - 1] & 0xFF);
        // Palette entries are three bytes, red, green and blue, starting after the type tag;
        // colorIndex 1 starts at plteIndex + 7.
        int paletteOffset = plteIndex + 4 + 3 * colorIndex;

        // Patches the entry in place, so the caller's array keeps the new color.
        data[paletteOffset] = (byte) ((color & 0xFF0000) >> 16);
        data[paletteOffset + 1] = (byte) ((color & 0xFF00) >> 8);
        data[paletteOffset + 2] = (byte) (color & 0xFF);

        // The checksum covers the type tag and the chunk data, which is chunkLength + 4 bytes.
        byte[] tempData = new byte[chunkLength + 4];
        System.arraycopy(data, plteIndex, tempData, 0, chunkLength + 4);

        // Builds the table for the reflected CRC-32 polynomial used by PNG.
        long[] lookupTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 1L) == 1L) {
                    value = 0xEDB88320L ^ (value >> 1);
                } else {
                    value >>= 1;
                }
            }
            lookupTable[i] = value;
        }

        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < tempData.length; i++) {
            // The & 0xFF after the xor drops the sign extension of the signed byte.
            crc = lookupTable[(int) (crc ^ tempData[i]) & 0xFF] ^ (crc >> 8);
        }

        // Final inversion, as the PNG checksum requires.
        crc ^= 0xFFFFFFFFL;

        // The checksum is stored big-endian right after the chunk data.
        int crcOffset = plteIndex + 4 + chunkLength;
        data[crcOffset] = (byte) ((crc & 0xFF000000) >> 24);
        data[crcOffset + 1] = (byte) ((crc & 0xFF0000) >> 16);
        data[crcOffset + 2] = (byte) ((crc & 0xFF00) >> 8);
        data[crcOffset + 3] = (byte) (crc & 0xFF);

        System.gc();

        // Decodes the patched bytes as a new image.
        return Image.createImage(data, offset, length);
    }

    /**
     * Draws text entry id from dataBlock. Its bytes run from the end of entry id - 1, or 0 for id
     * 0, to one byte before its own end, so the last byte of each entry is left out. For offsets 5
     * and 12, entry 1 covers bytes 5 to 10, six bytes. An empty entry draws and measures nothing,
     * so a pending layout flag and the last measurements stay as they were.
     */
    private static void drawTextEntry(int id, Graphics graphics, int x, int y, int flags) {
        // Offsets are read with & 0xFFFF so values above 32767 stay positive.
        int start = id == 0 ? 0 : blockOffsets[id - 1] & 0xFFFF;
        int end = blockOffsets[id] & 0xFFFF;
        int length = end - start - 1;
        if (length != 0) {
            drawStyledText(dataBlock, start, length, graphics, x, y, flags);
        }
    }

    /**
     * Draws a string through the same font path; the byte count equals the character count only
     * for single-byte text.
     */
    private static void drawText(String text, Graphics graphics, int x, int y, int flags) {
        drawStyledText(text.getBytes(), 0, text.length(), graphics, x, y, flags);
    }

    /**
     * Measures and then draws text with the bitmap font at (x, y), using flags as Graphics
     * anchors. Byte 10 starts a new line for up to ten lines, byte 0 followed by a font index
     * switches fontImages for the rest of the text, and every other byte is drawn as a glyph. The
     * first pass fills lineWidths, maxLineWidth and totalHeight; when layoutPending is set the
     * method stops there, so those results can be read without drawing.
     */
    private static void drawStyledText(byte[] data, int start, int length, Graphics graphics, int x, int y, int flags) {
        int line = 0;
        int startY = 0;
        int startX = 0;
        boolean newline = true;
        int index;
        int char_;
        lineWidths[0] = 0;
        maxLineWidth = 0;
        for (index = start; index < start + length; index++) {
            char_ = data[index] & 255;
            if (char_ == 10 && line < 10) {
                lineWidths[line] -= charSpacing;
                if (lineWidths[line] > maxLineWidth) {
                    maxLineWidth = lineWidths[line];
                }
                lineWidths[++line] = 0;
            } else if (char_ != 0 && char_ != 1) {
                // Adds glyph width plus spacing; with widths 5 and 6 and spacing -1, two glyphs
                // sum to 9 and the final correction gives 10.
                lineWidths[line] += glyphTable[char_][2] + charSpacing;
            }
        }
        // Removes the spacing added after the last glyph of the last line.
        lineWidths[line] -= charSpacing;
        if (lineWidths[line] > maxLineWidth) {
            maxLineWidth = lineWidths[line];
        }
        // Two lines of height 9 with lineGap -1 give 2 * 9 + 1 * -1 = 17.
        totalHeight = (line + 1) * lineHeight + line * lineGap;
        if (layoutPending) {
            layoutPending = false;
            return;
        }
        // line now holds the index of the last line, so this shifts the start by half of all line
        // gaps.
        startY = y + lineGap * line / 2;
        line = 0;
        // The flags are Graphics anchors. BOTTOM and VCENTER shift the block up, while RIGHT and
        // HCENTER shift each line left by its own width.
        if ((flags & Graphics.BOTTOM) != 0) {
            startY -= totalHeight;
        } else if ((flags & Graphics.VCENTER) != 0) {
            startY -= totalHeight >> 1;
        }
        startX = x;
        newline = true;
        for (index = start; index < start + length; index++) {
            char_ = data[index] & 255;
            // Each line's start x is set when its first byte is read, from that line's measured
            // width.
            if (newline) {
                startX = x;
                if ((flags & Graphics.RIGHT) != 0) {
                    startX -= lineWidths[line];
                } else if ((flags & Graphics.HCENTER) != 0) {
                    startX -= lineWidths[line] >> 1;
                }
                newline = false;
            }
            if (char_ == 10 && line < 10) {
                startY += lineHeight + lineGap;
                line++;
                newline = true;
            } else if (char_ == 0) {
                // Reads the font index byte and skips it, so it is not drawn.
                fontIndex = data[++index] & 255;
            } else {
                // Clips to the glyph cell so drawRegion shows only this glyph.
                graphics.setClip(startX, startY, glyphTable[char_][2], glyphTable[char_][3]);
                graphics.drawRegion(fontImages[fontIndex], glyphTable[char_][0], glyphTable[char_][1],
                        glyphTable[char_][2], glyphTable[char_][3], Sprite.TRANS_NONE, startX, startY,
                        Graphics.TOP | Graphics.LEFT);
                startX += glyphTable[char_][2] + charSpacing;
            }
        }
        // Restores the full-screen clip and the default font for the next text.
        graphics.setClip(0, 0, 128, 172);
        fontIndex = 0;
    }

    /**
     * Sets enabled from loadResourceFile called with false; when that succeeds, reads the item
     * list from properties. introLength is the last load step run by handleKey.
     */
    public static void initialize() {
        enabled = GameCanvas.loadResourceFile("/dataIGP", false);
        
        if (enabled) {
            loadUrlSettings();
        }
        introLength = 12;
    }

    /**
     * Returns false for null, blank, or DEL in any case, and for NO unless allowNo is set; the
     * check trims, but callers keep the untrimmed value.
     */
    private static boolean isValidValue(String value, boolean allowNo) {
        String trimmed;
        if (value == null || (trimmed = value.trim()).length() == 0 || trimmed.toUpperCase().compareTo("DEL") == 0 ||
                (!allowNo && trimmed.toUpperCase().compareTo("NO") == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Fills activeItems, itemUrls and the option group tables from application properties. Items 0
     * to 2 read one property each from the key list. Without the extra option, items 3 to 5 become
     * option groups and item 6 is left out; with it, the groups are left out and item 6 reads the
     * next key. A group is shown only if at least one of its sub key properties holds a valid
     * value, and the menu stays enabled only if some item is shown.
     */
    private static void loadUrlSettings() {
        String[] urlKeys = new String[]{"MMN", "SPBK", "GANG", "OPERATOR", "ORANGE"};
        String[][] subKeys = new String[][]{new String[]{"RF07", "LOST", "ASP3", ""}, new String[]{"DOGZ", "BBRK", "BRBO", ""}, new String[]{"OPERATOR", "SIMULATIONS"}};
        int extraValue = 0;
        // A missing or non-numeric property throws and leaves extraValue at 0.
        try {
            extraValue = Integer.parseInt(GloftCANI.instance.getAppProperty(
                    "URL-" + urlKeys[urlKeys.length - 1]));
        } catch (Exception ex) {
        }
        hasExtraOption = extraValue == 1;

        // Arrays are sized for the seven items and for four, four and two sub keys per group.
        itemCount = 0;
        activeItems = new int[7];
        itemUrls = new String[7];
        optionValues = new String[3][];
        optionIndices = new int[3][];
        optionTextIds = new int[3][];
        optionCounts = new int[3];
        optionValues[0] = new String[4];
        optionIndices[0] = new int[4];
        optionTextIds[0] = new int[4];
        optionValues[1] = new String[4];
        optionIndices[1] = new int[4];
        optionTextIds[1] = new int[4];
        optionValues[2] = new String[2];
        optionIndices[2] = new int[2];
        optionTextIds[2] = new int[2];

        // keyIndex advances only for single items, so items 0, 1 and 2 take keys 0 to 2 and item 6
        // takes key 3.
        int keyIndex = 0;

        for (int i = 0; i < 7; i++) {
            if (hasExtraOption) {
                if (i == 3 || i == 4 || i == 5) continue;
            } else {
                if (i == 6) {
                    keyIndex++;
                    continue;
                }
            }

            int groupIndex = 0;
            if (i == 3 || i == 4 || i == 5) {
                int baseTextId = 10;
                if (i == 4) {
                    groupIndex = 1;
                    baseTextId = 14;
                } else if (i == 5) {
                    groupIndex = 2;
                    baseTextId = 18;
                }

                int optionIndex = 0;
                for (int j = 0; j < subKeys[groupIndex].length; j++) {
                    String subKeyName = subKeys[groupIndex][j];
                    String propertyName;
                    // Groups 0 and 1 use the bare prefix for their last, empty sub key; group 2
                    // always appends its sub key.
                    if ((j < subKeys[groupIndex].length - 1) || (groupIndex == 2)) {
                        propertyName = urlKeyPrefixes[groupIndex] + "-" + subKeyName;
                    } else {
                        propertyName = urlKeyPrefixes[groupIndex];
                    }
                    String value = GloftCANI.instance.getAppProperty(propertyName);
                    if (isValidValue(value, false)) {
                        // Values are packed from index 0. optionIndices maps a packed position
                        // back to its sub key slot, and optionTextIds, indexed by slot, holds the
                        // text entry id; for example, group 1 slot 2 gives 16.
                        optionValues[groupIndex][optionIndex++] = value;
                        optionIndices[groupIndex][optionIndex - 1] = j;
                        optionTextIds[groupIndex][j] = baseTextId + j;
                    }
                }

                // A group with no valid values is not added, so its item never appears.
                if (optionIndex > 0) {
                    activeItems[itemCount++] = i;
                    optionCounts[groupIndex] = optionIndex;
                }
            } else {
                itemUrls[i] = GloftCANI.instance.getAppProperty("URL-" + urlKeys[keyIndex++]);
                // A missing or empty link still shows the item, only without a link.
                if (itemUrls[i] == null || itemUrls[i].length() == 0) {
                    itemUrls[i] = null;
                    activeItems[itemCount++] = i;
                } else if (isValidValue(itemUrls[i], true)) {
                    activeItems[itemCount++] = i;
                    if (itemUrls[i].toUpperCase().compareTo("NO") == 0) {
                        itemUrls[i] = null;
                    }
                }
            }
        }

        enabled = itemCount > 0;
    }

    /**
     * Resets selection and scrolling to the first active item and sets up the frame buffer.
     * titleText is shown on the loading screen, and count is the number of records skipped when
     * the text block is read. activeItems must already be filled by initialize.
     */
    public static void start(String titleText, int count) {
        dataCount = count;
        title = titleText;
        // -1 so that the first handleKey call runs load step 0.
        introFrame = -1;
        state = 0;
        selectedIndex = 0;
        currentItem = activeItems[selectedIndex];
        scrollOffset = 0;
        cursor = 0;
        fontIndex = 0;
        // Room for ten lines of measured text.
        lineWidths = new int[10];

        if (screenBuffer == null) {
            screenBuffer = Image.createImage(176, 220);
        }
        if (screenGraphics == null && screenBuffer != null) {
            screenGraphics = screenBuffer.getGraphics();
        }
        frameImage = screenBuffer;
        frameGraphics = screenGraphics;
    }

    /**
     * Linear search of the shown item numbers.
     */
    private static boolean isActiveItem(int index) {
        boolean isActive = false;
        for (int i = 0; i < itemCount; i++) {
            if (activeItems[i] == index) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * Runs one load step, 0 to 12. Step 0 allocates the image arrays and 1 calls loadResourceFile.
     * Step 2 reads the text block, 3 the fonts and glyph table, and 4 the icons. Steps 5 to 7 read
     * the images for items 0 to 2, 8 to 10 the option images for groups 0 to 2, and 11 the images
     * for item 6; step 12 calls closeResourceFile. Each step parses its own entry from readPos 0.
     */
    private static void loadResources(int frame) {
        int resourceType = 0;
        readPos = 0;
        int itemIndex = frame - 5;
        int imageCount = 0;
        int groupIndex = 0;

        // Steps 6 to 11 are skipped for items that are not shown; a shown item first gets
        // iconImages[6], which steps 6, 7 and 11 replace and which stays as the picture of an
        // option group.
        if (itemIndex > 0 && frame < 12) {
            if (!isActiveItem(itemIndex)) {
                return;
            }
            itemImages[itemIndex] = iconImages[6];
        }

        switch (frame) {
            case 0:
                iconImages = new Image[8];
                itemImages = new Image[7];
                optionImages = new Image[3][];
                optionImages[0] = new Image[4];
                optionImages[1] = new Image[4];
                optionImages[2] = new Image[2];
                break;

            case 1:
                GameCanvas.loadResourceFile("/dataIGP", true);
                break;

            case 2:
                byte[] data = GameCanvas.readResourceEntry(0);
                int entryIndex = 0;
                // Skips dataCount length-prefixed records to reach the text block.
                while (entryIndex < dataCount) {
                    int length = readUnsignedShort(data);
                    readPos += length;
                    entryIndex++;
                }
                // This 16-bit value is read only to move past it.
                readUnsignedShort(data);
                dataBlock = new byte[readUnsignedShort(data)];
                System.arraycopy(data, readPos, dataBlock, 0, dataBlock.length);
                readPos += dataBlock.length;
                readUnsignedShort(data);
                // The next 16-bit value is the number of entries; only count - 1 end offsets are
                // stored, and the last is the block length.
                blockOffsets = new short[data[readPos++] & 255 | (data[readPos++] & 255) << 8];
                for (int i = 0; i < blockOffsets.length - 1; i++) {
                    blockOffsets[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                }
                blockOffsets[blockOffsets.length - 1] = (short) dataBlock.length;
                break;

            case 3:
                fontImages = new Image[2];
                glyphTable = new byte[256][4];
                byte[] fontData = GameCanvas.readResourceEntry(1);
                // Reads the image length only to know where the image bytes end; readPos goes back
                // to 0 so readImage reads the same prefix.
                int imageLength = readUnsignedShort(fontData);
                readPos = 0;
                fontImages[0] = readImage(fontData);
                // The image bytes start after the 2-byte prefix; the second image gets palette
                // entry 1 set to red.
                fontImages[1] = createRecoloredPng(fontData, 2, imageLength, 1, 0xFF0000);
                int charIndex = 0;
                // Each glyph record is five bytes: the character, then x, y, width and height.
                for (int total = readUnsignedShort(fontData) / 5; charIndex < total; charIndex++) {
                    int char_ = readByte(fontData) & 255;
                    glyphTable[char_][0] = readByte(fontData);
                    glyphTable[char_][1] = readByte(fontData);
                    glyphTable[char_][2] = readByte(fontData);
                    glyphTable[char_][3] = readByte(fontData);
                    // The space glyph's height sets the line height.
                    if (char_ == 32) {
                        lineHeight = glyphTable[char_][3];
                    }
                }
                break;

            case 4:
                byte[] iconData = GameCanvas.readResourceEntry(2);
                // Eight icons: 0 and 1 are drawn at the left edge, 2 and 3 at the right, 4 and 5
                // in the bottom corners, 6 is the default item picture and 7 the last option image
                // of groups 0 and 1.
                for (int i = 0; i < iconImages.length; i++) {
                    iconImages[i] = readImage(iconData);
                }
                break;

            case 5:
            case 6:
            case 7:
                // Items 0, 1 and 2 read entries 3, 4 and 5.
                byte[] itemData = GameCanvas.readResourceEntry(3 + itemIndex);
                itemImages[itemIndex] = readImage(itemData);
                break;

            // Steps 8 to 10 fall through: step 8 reads three images from entry 6 for group 0, 9
            // reads three from entry 7 for group 1, and 10 reads two from entry 8 for group 2.
            case 8:
                imageCount = 3;
                resourceType = 6;
            case 9:
                if (frame == 9) {
                    groupIndex = 1;
                    imageCount = 3;
                    resourceType = 7;
                }
            case 10:
                if (frame == 10) {
                    groupIndex = 2;
                    imageCount = 2;
                    resourceType = 8;
                }
                byte[] optionData = GameCanvas.readResourceEntry(resourceType);
                int optionIndex = 0;
                while (optionIndex < imageCount) {
                    optionImages[groupIndex][optionIndex] = readImage(optionData);
                    optionIndex++;
                }
                // Groups 0 and 1 have a fourth slot, for the bare-prefix sub key, which shares
                // iconImages[7].
                if (frame != 10) {
                    optionImages[groupIndex][optionIndex] = iconImages[7];
                }
                break;

            case 11:
                if (hasExtraOption) {
                    // Entry 9 holds item 6's picture followed by extraImage.
                    byte[] extraData = GameCanvas.readResourceEntry(9);
                    itemImages[6] = readImage(extraData);
                    extraImage = readImage(extraData);
                }
                break;

            case 12:
                GameCanvas.closeResourceFile();
        }
    }

    /**
     * Frees what the menu loaded. A full unload also closes the file and drops the font, icons,
     * text and frame buffer, so start makes a new buffer; otherwise only item and option images
     * are cleared. optionImages must still be allocated.
     */
    private static void unload(boolean full) {
        int i = 0;
        if (full) {
            GameCanvas.closeResourceFile();
            glyphTable = null;
            fontImages = null;
            for (i = 0; i < 8; i++) {
                iconImages[i] = null;
            }
            iconImages = null;
        }
        for (i = 0; i < 7; i++) {
            itemImages[i] = null;
        }
        if (full) itemImages = null;
        if (full) extraImage = null;
        for (i = 0; i < optionImages.length; i++) {
            if (optionImages[i] != null) {
                for (int j = 0; j < optionImages[i].length; j++) {
                    optionImages[i][j] = null;
                }
            }
        }
        if (full) optionImages = null;
        if (full) {
            blockOffsets = null;
            dataBlock = null;
            lineWidths = null;
            frameImage = null;
            frameGraphics = null;
            screenBuffer = null;
            screenGraphics = null;
            title = null;
        }
        System.gc();
    }

    public static boolean handleKey(int key) {
        if (!enabled) {
            return true;
        }
        switch (state) {
            case 0:
                // Compares the old counter and then increments it: calls with old values -1 to 11
                // run load steps 0 to 12, and the next call, with old value 12, opens the menu.
                if (introFrame++ >= introLength) {
                    selectItem();
                    state = 1;
                    needsRedraw = true;
                } else {
                    loadResources(introFrame);
                }
                break;
            case 1:
                switch (key) {
                    // Up keys move the option highlight up, scrolling when it leaves the top of
                    // the drawn rows.
                    case 3:
                    case 21:
                        if (isMultiOption && cursor > 0) {
                            cursor--;
                            if (cursor - scrollOffset < 0) {
                                scrollOffset--;
                            }
                            // Only group 2 tracks whether the highlighted option has a link;
                            // itemUrls has no entries for items 3 to 5, so the other groups keep
                            // hasValue false.
                            hasValue = (currentItem == 5) && (optionValues[currentGroup][cursor] != null) &&
                                    (optionValues[currentGroup][cursor].length() > 0);
                            needsRedraw = true;
                        }
                        return false;
                    case 5:
                    case 23:
                        // With one item or none, left and right keys do nothing.
                        if (itemCount <= 1) {
                            break;
                        }
                        // Wraps from the first item to the last.
                        if (selectedIndex-- == 0) {
                            selectedIndex = itemCount - 1;
                        }
                        leftArrowActive = true;
                        break;
                    case 6:
                    case 25:
                        // The link comes from the highlighted option in a group, otherwise from
                        // the item; with none, the key does nothing.
                        String url = itemUrls[currentItem];
                        if (isMultiOption) {
                            url = optionValues[currentGroup][cursor];
                        }
                        if (url != null && url.length() > 0) {
                            // The first press shows the exit prompt, the second stores the link.
                            if (!exitPrompt) {
                                exitPrompt = true;
                            } else {
                                selectedUrl = url;
                            }
                        }
                        return false;
                    case 7:
                    case 24:
                        break;
                    case 9:
                    case 32:
                        if (isMultiOption && cursor < optionTotal - 1) {
                            cursor++;
                            if (cursor - scrollOffset >= visibleOptions) {
                                scrollOffset++;
                            }
                            hasValue = (currentItem == 5) && (optionValues[currentGroup][cursor] != null) &&
                                    (optionValues[currentGroup][cursor].length() > 0);
                            needsRedraw = true;
                        }
                        return false;
                    case 26:
                        // Without the prompt, moves to state 3, so the next call unloads and
                        // leaves; with it, cancels the prompt and rebuilds the current item.
                        if (!exitPrompt) {
                            state = 3;
                        } else {
                            selectItem();
                            exitPrompt = false;
                        }
                        return false;
                    default:
                        return false;
                }
                // Left keys reach here after stepping back; right keys step forward here, wrapping
                // from the last item to the first.
                if (itemCount <= 1) {
                    break;
                }
                // Only the right keys step right. leftArrowActive stays set for a few paints
                // after a left press, so it cannot tell which key this was.
                if (key == 7 || key == 24) {
                    if (selectedIndex++ == itemCount - 1) {
                        selectedIndex = 0;
                    }
                    rightArrowActive = true;
                }
                // Moving to another item resets the option highlight.
                scrollOffset = 0;
                cursor = 0;
                selectItem();
                break;
            case 2:
            default:
                break;
            case 3:
                // Frees everything and reports that the menu is finished.
                unload(true);
                return true;
        }
        return false;
    }

    /**
     * Makes activeItems[selectedIndex] current and sets its option group, whether it has a link,
     * the corner icon flags, and the popup text and layout.
     */
    private static void selectItem() {
        needsRedraw = true;
        currentItem = activeItems[selectedIndex];
        flags = 0;
        itemTextId = currentItem;
        cursor = 0;
        optionTotal = 0;
        scrollOffset = 0;
        isMultiOption = false;

        // For items 3 to 5 itemUrls holds null, so this is false until group 2 checks its first
        // option.
        hasValue = itemUrls[currentItem] != null && itemUrls[currentItem].length() > 0;

        if (currentItem == 3) {
            currentGroup = 0;
            isMultiOption = true;
        }
        if (currentItem == 4) {
            currentGroup = 1;
            isMultiOption = true;
        }
        if (currentItem == 5) {
            currentGroup = 2;
            isMultiOption = true;
            hasValue = (optionValues[currentGroup][0] != null) && (optionValues[currentGroup][0].length() > 0);
        }
        if (isMultiOption) {
            optionTotal = optionCounts[currentGroup];
        }
        // The bottom-left icon is shown only when something can be selected; the bottom-right one
        // always.
        if (hasValue || isMultiOption) {
            flags |= 1;
        }
        flags |= 2;
        // Items 0 to 2 use popup text 9, the others text 8.
        popupTextId = 8;
        if (currentItem < 3) {
            popupTextId = 9;
        }
        layoutPopup();
        // For item 6 with the extra option, the popup sits 38 pixels above the bottom instead of
        // 10.
        if (currentItem == 6 && hasExtraOption) {
            popupY = (172 - popupHeight) - 38;
        }
    }

    /**
     * Measures text entry popupTextId without drawing and sizes the popup 4 pixels wider than its
     * longest line. It is centered on the screen for items 0 to 2 and placed 10 pixels above the
     * bottom for the others; a popup 17 pixels high then starts at 172 - 17 - 10 = 145.
     */
    private static void layoutPopup() {
        layoutPending = true;
        drawTextEntry(popupTextId, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        popupWidth = maxLineWidth + 4;
        popupHeight = totalHeight;
        popupX = 64 - popupWidth / 2;
        popupY = 86 - popupHeight / 2;
        if (currentItem >= 3) {
            popupY = 172 - popupHeight - 10;
        }
    }

    /**
     * Draws the current state. While loading, it shows the title over a progress bar. In the menu,
     * it renders the item into the frame buffer and copies that to the screen, then adds the popup
     * and, with more than one item, the side arrows. The exit prompt is drawn straight to the
     * screen instead and ends the paint early.
     */
    public static void paint(Graphics graphics) {
        int gradientStart = 0;
        // Blue 250 at the middle row, black at the top and bottom.
        int gradientEnd = 250;
        int highlightColor = 0xFF0000;
        int textY = 22;
        int textAnchor = Graphics.TOP | Graphics.HCENTER;
        int imageY = 2;
        boolean drawText = true;
        boolean hasImage = false;

        graphics.setClip(0, 0, 128, 172);
        if (!enabled) {
            return;
        }

        switch (state) {
            case 0:
                // The loading screen.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 172);
                // The bar clamps introFrame to introLength.
                drawProgressBar(graphics, 86, 96, introFrame, introLength);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.drawString(title, 64, 81, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 1:
                // The menu itself: one item or option group at a time.
                frameGraphics.setClip(0, 0, 128, 172);
                // The cached frame is rebuilt only when needsRedraw is set. Every paint copies it
                // and then draws the blinking popup and the arrows directly on the screen.
                if (needsRedraw) {
                    if (exitPrompt) {
                        graphics.setColor(0);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        graphics.fillRect(0, 0, 128, 172);
                        // The prompt replaces the whole screen and returns before the frame copy,
                        // popup and arrows.
                        drawText("ARE YOU SURE YOU WANT TO\nEXIT?", graphics, 64, 74,
                                Graphics.HCENTER | Graphics.VCENTER);

                        if ((flags & 1) != 0) {
                            graphics.drawImage(iconImages[5], 2, 170, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if ((flags & 2) != 0) {
                            graphics.drawImage(iconImages[4], 126, 170, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        return;
                    }
                    // Item 6 with the extra option gets a plain black background.
                    if (currentItem == 6 && hasExtraOption) {
                        gradientEnd = 0;
                    }
                    fillGradient(frameGraphics, 0, 0, 128, 172, gradientStart, gradientEnd);

                    if ((flags & 1) != 0) {
                        frameGraphics.drawImage(iconImages[5], 2, 170, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if ((flags & 2) != 0) {
                        frameGraphics.drawImage(iconImages[4], 126, 170, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    hasImage = itemImages[currentItem] != null;
                    // Items 0 to 2 show their picture at the top and center their text in the
                    // space below it; a picture 60 pixels high puts the text center at 86 + 31 - 2
                    // = 115.
                    if (currentItem < 3) {
                        imageY = 2;
                        textY = 86 + (imageY + itemImages[currentItem].getHeight()) / 2 - 2;
                        textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                    } else if (!isMultiOption) {
                        textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                        textY = 86;
                    }

                    // With the extra option, item 6 shows extraImage at the bottom right and text
                    // entry 7 at the top left, and its own text is skipped. Without it, text entry
                    // 18 is centered and the item's text moves to y 22.
                    if (currentItem == 6) {
                        if (hasExtraOption) {
                            drawText = false;
                            imageY = 3;
                            frameGraphics.drawImage(extraImage, 115, 159, Graphics.BOTTOM | Graphics.RIGHT);
                            drawTextEntry(7, frameGraphics, 25, 20, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textY = 22;
                            drawTextEntry(18, frameGraphics, 64, 86, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }

                    if (isMultiOption) {
                        // Each row is as tall as two text lines or the first option's image,
                        // whichever is larger, plus 2; group 2 rows get 5 more.
                        int optionHeight = Math.max(2 * lineHeight,
                                optionImages[currentGroup][optionIndices[currentGroup][0]].getHeight());
                        int optionSpacing = optionHeight + 2;
                        if (currentGroup == 2) {
                            optionSpacing += 5;
                        }
                        visibleOptions = Math.min(optionTotal, 4);
                        // Centers the rows vertically; with more than two rows, they move down by
                        // (textY + totalHeight) / 2 to clear the group title. For 22-pixel rows,
                        // four rows and a title 9 pixels high, startY is 42 + 15 = 57.
                        int startY = (172 - visibleOptions * optionSpacing) / 2;

                        // Only measures the group title, so totalHeight is known.
                        layoutPending = true;
                        drawTextEntry(itemTextId, null, 0, 0, 0);
                        if (visibleOptions > 2) {
                            startY += (textY + totalHeight) / 2;
                        }

                        int arrowMargin = 0;
                        int arrowSize = 8;
                        // Up and down arrows appear only when not every option row fits.
                        if (visibleOptions < optionTotal) {
                            if (cursor > 0) {
                                drawArrow(frameGraphics, 64, startY - 4 - arrowMargin / 2, arrowSize, 0xFFFF, true, false);
                            }
                            if (cursor < optionTotal - 1) {
                                drawArrow(frameGraphics, 64, startY + visibleOptions * optionSpacing + 4 + arrowMargin / 2,
                                        arrowSize, 0xFFFF, true, true);
                            }
                        }

                        int currentY = startY;
                        // Each image is vertically centered in its row at x 23, with the option
                        // text one pixel to its right.
                        for (int i = scrollOffset; i < scrollOffset + visibleOptions; i++) {
                            int optionIndex = optionIndices[currentGroup][i];
                            int imageCenterY = currentY + optionSpacing / 2;
                            frameGraphics.drawImage(optionImages[currentGroup][optionIndex], 23, imageCenterY,
                                    Graphics.LEFT | Graphics.VCENTER);
                            drawTextEntry(optionTextIds[currentGroup][optionIndex], frameGraphics,
                                    23 + optionImages[currentGroup][optionIndex].getWidth() + 1,
                                    imageCenterY - 1, Graphics.LEFT | Graphics.VCENTER);
                            currentY = imageCenterY + optionSpacing / 2;
                        }

                        // The highlight frames the selected row 1 pixel inside it; with startY 57
                        // and 22-pixel rows, row 1 is outlined from y 80 with height 20.
                        int selectedOptionIndex = cursor - scrollOffset;
                        int highlightHeight = optionSpacing - 2;
                        int highlightY = startY + optionSpacing * selectedOptionIndex + 1;
                        frameGraphics.setColor(highlightColor);
                        frameGraphics.drawRect(22, highlightY, 84, highlightHeight);
                    }

                    if (hasImage) {
                        frameGraphics.drawImage(itemImages[currentItem], 64, imageY, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (currentItem != 6 || !hasExtraOption) {
                        if (drawText) {
                            drawTextEntry(itemTextId, frameGraphics, 64, textY, textAnchor);
                        }
                    }
                }

                // The frame buffer is copied to the screen on every paint.
                graphics.drawImage(frameImage, 0, 0, 0);
                // The popup shows during the second half of every second.
                if (System.currentTimeMillis() % 1000L > 500L) {
                    drawPopup(graphics);
                }

                if (itemCount <= 1) {
                    break;
                }

                // A triangle wave from 4 down to -3 and back every 700 ms, which moves the side
                // arrows in and out.
                int arrowOffset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
                int leftArrowIndex = 1;
                int rightArrowIndex = 3;

                // A pressed arrow uses the other icon; each paint with a pressed arrow adds one to
                // arrowBlink, so a single press shows for five paints.
                if (leftArrowActive) {
                    leftArrowIndex = 0;
                    arrowBlink++;
                }
                graphics.drawImage(iconImages[leftArrowIndex], 2 + arrowOffset, 86, Graphics.LEFT | Graphics.VCENTER);

                if (rightArrowActive) {
                    rightArrowIndex = 2;
                    arrowBlink++;
                }
                graphics.drawImage(iconImages[rightArrowIndex], 126 - arrowOffset, 86,
                        Graphics.RIGHT | Graphics.VCENTER);

                if (arrowBlink > 4) {
                    leftArrowActive = false;
                    rightArrowActive = false;
                    arrowBlink = 0;
                }
                break;

            case 2:
            default:
                break;
        }
    }

    /**
     * With vertical true, the arrow points up, or down when flipped; with vertical false, it
     * points right, or left when flipped. A white triangle is drawn first, and a smaller colored
     * one on top leaves a white border.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean vertical, boolean flipped) {
        int direction = !flipped ? 1 : -1;
        // An even size is made odd so the triangle has a center pixel; size 8 becomes 7, with
        // half-width 3.
        if (size % 2 == 0) {
            size--;
        }
        graphics.setColor(0xFFFFFF);
        if (vertical) {
            graphics.fillTriangle(x, y, x - (size >> 1), y + direction * (size >> 1), x + (size >> 1),
                    y + direction * (size >> 1));
        } else {
            graphics.fillTriangle(x, y, x - direction * (size >> 1), y - (size >> 1), x - direction * (size >> 1),
                    y + (size >> 1));
        }
        graphics.setColor(color);
        if (vertical) {
            // The inner triangle starts one pixel further in from the tip and is 2 pixels narrower
            // on each side.
            graphics.fillTriangle(x, y + direction, x - (size >> 1) + 2, y + direction * (size >> 1) - direction,
                    x + (size >> 1) - 2, y + direction * (size >> 1) - direction);
        } else {
            graphics.fillTriangle(x - direction, y, x - direction * (size >> 1) + direction, y - (size >> 1) + 2,
                    x - direction * (size >> 1) + direction, y + (size >> 1) - 2);
        }
    }

    /**
     * Draws the red popup and text entry popupTextId only while the current item has a value.
     */
    private static void drawPopup(Graphics graphics) {
        if (hasValue) {
            graphics.setColor(0xFF0000);
            graphics.fillRect(popupX, popupY, popupWidth, popupHeight);
            // The text is centered on the screen at x 64, one pixel above the top of the box.
            drawTextEntry(popupTextId, graphics, 64, popupY - 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
