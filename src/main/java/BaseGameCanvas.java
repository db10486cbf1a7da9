/*
 * Abstract full-screen game canvas that bundles shared services for subclasses: word-wrapped,
 * shadowed text drawing; a per-key state table filled from key events, plus detection of a hidden
 * key sequence; storage of one byte record per record store; and cached loading of resources from
 * the application jar. Text drawing needs the graphics field assigned and setFont called first,
 * since drawWrappedText reads the font and line height that setFont stores. keyStates must be
 * allocated with at least ten entries before any key event arrives. The paint and run methods here
 * do nothing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class BaseGameCanvas extends FullCanvas implements Runnable {

    public static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font font = null;
    private int lineHeight = 0;
    /**
     * Each entry is 3 while its key is held; keyReleased clears only bit 2, so a released key
     * reads 1 (releasedState) and nothing in this class resets it to 0.
     */
    public byte[] keyStates;
    public byte pressedState = 3;
    public byte releasedState = 1;
    public Graphics graphics = null;
    public String[] textLines;
    public int lineCount;
    /**
     * Inclusive start and end character indices of each wrapped line, rebuilt on every
     * drawWrappedText call; the arrays hold 100 lines.
     */
    private final int[] lineStarts = new int[100];
    private final int[] lineEnds = new int[100];
    private static final Random random = new Random();
    public boolean secretCodeEntered = false;
    private boolean hashPending = false;
    private int starCount = 0;
    /**
     * Keyed by resource path and shared by all instances; entries are added by loadResource and
     * never removed here.
     */
    public static final Hashtable resourceCache = new Hashtable();

    /**
     * Wraps text to maxWidth using the current font's character widths, then draws the lines from
     * startLine, or counts back from the end when startLine is negative, within maxHeight. It
     * returns the drawn height in pixels, negated when lines were cut off, or 0 without drawing
     * when checkOverflow is set and the text would not fit.
     */
    public final int drawWrappedText(String text, int x, int y, int maxWidth, int maxHeight, int startLine, boolean checkOverflow, int alignment) {
        lineCount = 0;
        int startIndex = 0;
        lineStarts[0] = 0;
        lineEnds[0] = -2;
        int textLength = text.length();
        int currentX = 0;
        int totalHeight = 0;

        // Scanning stops once the lines from startLine already exceed maxHeight, which is enough
        // to detect overflow; a negative startLine must wrap the whole text to count back from its
        // end.
        while (startIndex < textLength && (((lineCount - startLine) * lineHeight <= maxHeight) || startLine < 0)) {
            char currentChar = text.charAt(startIndex);
            int charWidth = font.charWidth(currentChar);

            // A space or newline is the latest break point; the line would end on the character
            // before it. -2 marks a line with no break point yet (a space at index 0 gives -1).
            if (currentChar == ' ' || currentChar == '\n') {
                lineEnds[lineCount] = startIndex - 1;
            }

            if (currentChar == '\n') {
                // A forced width above maxWidth makes a newline always end the line, and its own
                // index was just recorded as the break point.
                charWidth = maxWidth + 1;
            }

            if (currentX + charWidth > maxWidth) {
                // With no space on this line, the line is cut just before the character that does
                // not fit, and that character starts the next line.
                if (lineEnds[lineCount] == -2) {
                    lineEnds[lineCount] = startIndex - 1;
                    lineCount++;
                    lineStarts[lineCount] = startIndex;
                    lineEnds[lineCount] = -2;
                } else {
                    lineCount++;
                    // Otherwise scanning rewinds to just past the last space, which is skipped: if
                    // the space was at index 9, the line ends at 8 and the next starts at 10.
                    startIndex = lineStarts[lineCount] = lineEnds[lineCount - 1] + 2;
                    lineEnds[lineCount] = -2;
                }
                currentX = 0;
            } else {
                currentX += charWidth;
                startIndex++;
            }
        }

        // Closes the last unfinished line, unless the text ended exactly at a break.
        if (startIndex > lineStarts[lineCount]) {
            lineEnds[lineCount++] = startIndex - 1;
        }

        if (startLine < 0) {
            // With 5 lines, startLine -2 becomes 3, so only the last two lines are drawn.
            startLine += lineCount;
        }

        if ((lineCount - startLine) * lineHeight > maxHeight) {
            if (checkOverflow) {
                return 0;
            }
            // Keeps only the lines that fit: lineHeight 10, maxHeight 25 and startLine 0 give 2
            // lines, and the method returns -20.
            lineCount = startLine + (maxHeight / lineHeight);
            totalHeight = -1;
        }

        for (int i = startLine; i < lineCount; i++) {
            int oldColor = graphics.getColor();

            // A black copy one pixel down and to the right serves as a shadow; the text is then
            // redrawn in the caller's color.
            graphics.setColor(0);
            graphics.drawString(text.substring(lineStarts[i], lineEnds[i] + 1), x + 1, 1 + y + lineHeight * (i - startLine), alignment);

            graphics.setColor(oldColor);
            graphics.drawString(text.substring(lineStarts[i], lineEnds[i] + 1), x, y + lineHeight * (i - startLine), alignment);
        }

        int textHeight = (lineCount - startLine) * lineHeight;

        if (totalHeight == -1) {
            return -textHeight;
        }

        return textHeight;
    }

    public static int randomInt(int modulus) {
        // The absolute value is reduced modulo modulus; a modulus of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % modulus;
    }

    public final void setFont(Font f) {
        // Also caches the font and its height, which drawWrappedText uses for widths and line
        // spacing.
        graphics.setFont(f);
        font = f;
        lineHeight = f.getHeight();
    }

    // Key state indices: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key,
    // 6 right soft key, 7 star, 8 hash, 9 zero. Diagonal number keys set two states.
    public void keyPressed(int keyCode) {
        // Negative codes are the device's direction, fire and soft keys; the number keys 2, 4, 6,
        // 8 and 5 act as the same directions and fire.
        switch (keyCode) {
            case -7:
                keyStates[6] = 3;
                break;
            case -6:
                keyStates[5] = 3;
                break;
            case -5:
            case '5':
                keyStates[4] = 3;
                break;
            case -4:
            case '6':
                keyStates[3] = 3;
                break;
            case -3:
            case '4':
                keyStates[2] = 3;
                break;
            case '7':
                keyStates[2] = 3;
            case -2:
            case '8':
                keyStates[1] = 3;
                break;
            case '1':
                keyStates[2] = 3;
            case -1:
            case '2':
                keyStates[0] = 3;
                break;
            case '#':
                keyStates[8] = 3;
                break;
            case '*':
                keyStates[7] = 3;
                break;
            case '0':
                keyStates[9] = 3;
                break;
            case '3':
                keyStates[3] = 3;
                keyStates[0] = 3;
                break;
            case '9':
                keyStates[3] = 3;
                keyStates[1] = 3;
                break;
        }

        // Secret code: '#' followed by three '*'
        if (keyCode == '#') {
            // A '#' always restarts the hidden sequence, even in the middle of one.
            hashPending = true;
            starCount = 0;
        } else if (hashPending && keyCode == '*') {
            // After the third '*' the flag stays set; more stars only raise the count past 3, so
            // the flag is not set again here.
            starCount++;
            if (starCount == 3) {
                secretCodeEntered = true;
                return;
            }
        } else {
            // Any other key breaks the sequence, and so does a '*' with no pending '#'.
            hashPending = false;
        }
    }

    public void keyReleased(int keyCode) {
        // Clears only the held bit for the same keys that keyPressed marks, leaving each entry at
        // 1.
        switch (keyCode) {
            case -7:
                keyStates[6] &= ~2;
                break;
            case -6:
                keyStates[5] &= ~2;
                break;
            case -5:
            case '5':
                keyStates[4] &= ~2;
                break;
            case -4:
            case '6':
                keyStates[3] &= ~2;
                break;
            case -3:
            case '4':
                keyStates[2] &= ~2;
                break;
            case -2:
            case '8':
                keyStates[1] &= ~2;
                break;
            case '1':
                keyStates[2] &= ~2;
            case -1:
            case '2':
                keyStates[0] &= ~2;
                break;
            case '#':
                keyStates[8] &= ~2;
                break;
            case '*':
                keyStates[7] &= ~2;
                break;
            case '0':
                keyStates[9] &= ~2;
                break;
            case '3':
                keyStates[3] &= ~2;
                keyStates[0] &= ~2;
                break;
            case '7':
                keyStates[2] &= ~2;
                keyStates[1] &= ~2;
                break;
            case '9':
                keyStates[3] &= ~2;
                keyStates[1] &= ~2;
                break;
        }
    }

    public void paint(Graphics g) {
    }

    public void run() {
    }

    /**
     * Returns the single record of the store named recordName, or null when no such store exists
     * or reading fails.
     */
    public final byte[] readRecord(String recordName) {
        if (!hasRecord(recordName)) {
            return null;
        }

        byte[] record = null;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            // writeRecord rebuilds the store with one added record, and the first record added to
            // a new store gets id 1.
            record = recordStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on success and failure alike, so an opened store is not left open.
        closeStore(recordStore);
        return record;
    }

    public final void writeRecord(String recordName, byte[] data) {
        RecordStore recordStore = null;

        // Removing the old store first makes the new store hold exactly one record, with id 1.
        deleteRecord(recordName);

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeStore(recordStore);
    }

    private static void closeStore(RecordStore recordStore) {
        try {
            // getName throws when the store is null or already closed, so those cases go to the
            // catch instead of closing.
            recordStore.getName();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void deleteRecord(String recordName) {
        if (!hasRecord(recordName)) {
            return;
        }

        try {
            // Failures are printed and swallowed; callers get no sign of them.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String readRecordString(String recordName) {
        byte[] binaryRecord = readRecord(recordName);
        if (binaryRecord == null) {
            // A missing or unreadable record reads as an empty string rather than null.
            return "";
        }
        return new String(binaryRecord);
    }

    public final void writeRecordString(String recordName, String data) {
        // Encoded with the platform default charset, the same one readRecordString uses to decode.
        writeRecord(recordName, data.getBytes());
    }

    private static boolean hasRecord(String recordName) {
        String[] recordStores = RecordStore.listRecordStores();

        // listRecordStores returns null when the application owns no record stores.
        if (recordStores == null) {
            return false;
        }

        for (int i = 0; i < recordStores.length; i++) {
            if (recordStores[i].equals(recordName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the bytes of a jar resource, from the cache after the first successful load; callers
     * receive the cached array itself. A null path, a missing or empty resource, or any exception
     * gives null, and failures are not cached, so they are retried on the next call.
     */
    public static byte[] loadResource(String resourcePath) {
        try {
            if (resourcePath == null) {
                return null;
            }

            if (resourceCache.containsKey(resourcePath)) {
                return (byte[]) resourceCache.get(resourcePath);
            }

            // The system class is used only to resolve absolute resource paths in the jar.
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath);
            if (inputStream == null) {
                return null;
            }

            // Skipping measures the size without keeping the bytes, but at most 32768 bytes are
            // counted, so longer resources are cut to that length.
            int resourceSize = (int) inputStream.skip(32768);
            inputStream.close();

            if (resourceSize < 1) {
                return null;
            }

            // The stream was consumed by skip, so it is reopened to read the data itself.
            inputStream = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath);
            byte[] resourceData = new byte[resourceSize];

            int bytesRead = 0;
            int totalBytesRead = 0;
            do {
                // read may return fewer bytes than asked, so reading repeats until the buffer is
                // full or the stream ends.
                bytesRead = inputStream.read(resourceData, totalBytesRead, resourceData.length - totalBytesRead);
                totalBytesRead += bytesRead;
            } while (bytesRead != -1 && totalBytesRead < resourceData.length);

            inputStream.close();
            resourceCache.put(resourcePath, resourceData);

            return resourceData;
        } catch (Exception e) {
            return null;
        }
    }
}
