/*
 * Provides a full-screen MIDP canvas base with word-wrapped shadowed text drawing, key-state
 * tracking, a key-sequence cheat flag, single-record RMS storage helpers and a cached resource
 * loader. Key events write press flags into keypressed, which a game loop elsewhere is expected to
 * read; drawString2 depends on g and on setFont2 having set the font and line height first. RMS
 * helpers keep one record per store, replacing the whole store on each write, and loadResource
 * caches byte arrays by path in a shared static table.
 */
package com.pelrabex.common;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class PortCanvas extends Canvas implements Runnable {

    public static final int SW = 176;
    public static final int SH = 220;
    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final String RESOURCES = "/res_s60/";
    public static final String LEVELS = "/levels_s60/";
    private Font font_used = null;
    private int FONT_USED_SIZE = 0;

    //<editor-fold defaultstate="collapsed" desc="SCENE, KEY">
    //Scenes
    public static final int SCENE_SPLASH = -3;
    public static final int SCENE_MENU = -2;
    public static final int SCENE_GAME = -1;
    //Keys
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_LSOFT = -6;
    public static final int KEY_RSOFT = -7;
    //betuk:
    public static final int MY_KEY_SZAM = 10;
    public static final int MY_KEY_UP = 0;
    public static final int MY_KEY_DOWN = 1;
    public static final int MY_KEY_LEFT = 2;
    public static final int MY_KEY_RIGHT = 3;
    public static final int MY_KEY_FIRE = 4;
    public static final int MY_KEY_LSOFT = 5;
    public static final int MY_KEY_RSOFT = 6;
    public static final int MY_KEY_STAR = 7;
    public static final int MY_KEY_POUND = 8;
    public static final int MY_KEY_NUM0 = 9;

    //</editor-fold>
    public byte[] keypressed;
    /*
    //Press: 
    1 - pressed, hold, released;  
    3 - pressed (2 for next loop), hold (1);  
    0 - not pressed - key still hold (nothing new)
    //Access:   keypressed[xx]&3]  
    */
    public byte key_was_pressed = 3;
    public byte key_is__pressed = 1;
    protected Graphics g = null;
    //++++stringek kezelésére
    public String[] text;
    public int szoveg_sorszam;
    /**
     * Start and end character indices of each wrapped line; text must wrap to at most 100 lines to
     * stay within these arrays.
     */
    private final int[] drawString2_sorkezd_i = new int[100];  //max 100 soros szöveg kezelése
    private final int[] drawString2_sorveg_i = new int[100];
    //----String
    private static final Random r = new Random();
    public boolean isCheat = false;

    private boolean isPhoundPressed = false;
    private int starCounter = 0;

    protected PortCanvas() {
        this.setFullScreenMode(true);
    }

    //<editor-fold defaultstate="collapsed" desc="drawString2">
    public int drawString2(String str, int x, int y, int width, int height, int first_lnum, boolean simulate, int anchor) {
        szoveg_sorszam = 0;
        int i = 0;
        drawString2_sorkezd_i[0] = 0;
        drawString2_sorveg_i[0] = -2;
        int siz = str.length();
        int sum_size = 0;
        // Scanning stops once the lines found exceed the box height, unless first_lnum is
        // negative, where the full line count is needed to locate the first line.
        for (; i < siz && ((szoveg_sorszam - first_lnum) * FONT_USED_SIZE <= height || first_lnum < 0); ) {
            char c = str.charAt(i);
            int j = font_used.charWidth(c);
            if (c == ' ' || c == '\n') {
                // Each space or newline moves the break point to the character before it. A value
                // of -2 means this line has no break point yet (a space at index 0 gives -1).
                drawString2_sorveg_i[szoveg_sorszam] = i - 1;
            }  //space is vege
            if (c == '\n') {
                j = width + 1;  //next line [enter]
            }  //width+1 miatt nem ferne bele [enter]
            if (sum_size + j > width) {     //width overflow
                // A word wider than the line has no space to break at, so the line is cut just
                // before the current character.
                if (drawString2_sorveg_i[szoveg_sorszam] == -2) {         //Nincs space
                    drawString2_sorveg_i[szoveg_sorszam] = i - 1;
                    drawString2_sorkezd_i[++szoveg_sorszam] = i;
                    drawString2_sorveg_i[szoveg_sorszam] = -2;
                } else {    //     normal line overflow
                    // Restarts scanning two characters after the recorded end, skipping the space
                    // itself, so characters after that space are measured again on the new line.
                    i = drawString2_sorkezd_i[++szoveg_sorszam] = drawString2_sorveg_i[szoveg_sorszam - 1] + 2;   //+space 
                    drawString2_sorveg_i[szoveg_sorszam] = -2;
                }
                sum_size = 0;
            } else {
                sum_size += j;
                i++;
            }
        }  //for vége
        // Closes the last line only if it holds at least one character.
        if (i > drawString2_sorkezd_i[szoveg_sorszam]) {
            drawString2_sorveg_i[szoveg_sorszam++] = i - 1;  //utolso sor szöveggelom
        }

        //<editor-fold defaultstate="collapsed" desc="overflow">
        if (first_lnum < 0) {
            // With N lines, -1 becomes N-1, so only the last line is shown.
            first_lnum += szoveg_sorszam;    //-1:utolso-1 sor
        }
        if ((szoveg_sorszam - first_lnum) * FONT_USED_SIZE > height) {
            if (simulate) {
                return 0;   //ha a sz overflow akkor return 0  
            }
            // sum_size is reused as a flag for the negative return; the drawn line count is
            // clamped to what fits, e.g. height 40 with a 12 px font draws 3 lines.
            sum_size = -1;  //szöveg overflow
            szoveg_sorszam = height / FONT_USED_SIZE + first_lnum;
        }
        //</editor-fold>

        for (i = first_lnum; i < szoveg_sorszam; i++) {
            // Each line is drawn first in black offset by one pixel as a shadow, then in the
            // caller's colour on top.
            int szin = g.getColor();
            g.setColor(0);
            g.drawString(str.substring(drawString2_sorkezd_i[i], drawString2_sorveg_i[i] + 1), x + 1, y + 1 + FONT_USED_SIZE * (i - first_lnum), anchor);
            g.setColor(szin);
            g.drawString(str.substring(drawString2_sorkezd_i[i], drawString2_sorveg_i[i] + 1), x, y + FONT_USED_SIZE * (i - first_lnum), anchor);
        }
        int felhasznalt_textbox_hossz = (szoveg_sorszam - first_lnum) * FONT_USED_SIZE;
        if (sum_size == -1) {
            return -felhasznalt_textbox_hossz;    //ha a sz overflow akkor return -
        } else {
            return felhasznalt_textbox_hossz;
        }

    }

    public int rand(int n) {
        // n must be non-zero, since the modulo by zero throws.
        return Math.abs(r.nextInt()) % n;   //0..n-1
    }

//</editor-fold>  
    public void setFont2(Font f) {
        // g must already be set; the font height recorded here is the line spacing drawString2
        // uses.
        g.setFont(f);
        this.font_used = f;
        FONT_USED_SIZE = f.getHeight();
    }

    //<editor-fold defaultstate="collapsed" desc="Key events">
    public void keyPressed(int keyCode) {
        // A press stores 3 in the mapped slot; number keys mirror the arrow keys and the corner
        // keys set two directions.
        switch (keyCode) {

            //<editor-fold defaultstate="collapsed" desc="SYMBIAN">
            case KEY_LSOFT:
                keypressed[MY_KEY_LSOFT] = 3;
                break;
            case KEY_RSOFT:
                keypressed[MY_KEY_RSOFT] = 3;
                break;

            //jatek alatti:
            case Canvas.KEY_NUM1:
                // Falls through into the UP case, so 1 reports up and left together.
                keypressed[MY_KEY_LEFT] = 3;
            case KEY_UP:
            case Canvas.KEY_NUM2:
                keypressed[MY_KEY_UP] = 3;
                break;
            case Canvas.KEY_NUM7:
                // Falls through into the DOWN case, so 7 reports down and left together.
                keypressed[MY_KEY_LEFT] = 3;
            case KEY_DOWN:
            case Canvas.KEY_NUM8:
                keypressed[MY_KEY_DOWN] = 3;
                break;
            case KEY_LEFT:
            case Canvas.KEY_NUM4:
                keypressed[MY_KEY_LEFT] = 3;
                break;
            case KEY_RIGHT:
            case Canvas.KEY_NUM6:
                keypressed[MY_KEY_RIGHT] = 3;
                break;
            case KEY_FIRE:
            case Canvas.KEY_NUM5:
                keypressed[MY_KEY_FIRE] = 3;
                break;
            
            case Canvas.KEY_POUND:
                keypressed[MY_KEY_POUND] = 3;
                break;

            case Canvas.KEY_STAR:
                keypressed[MY_KEY_STAR] = 3;
                break;

            case Canvas.KEY_NUM0:
                keypressed[MY_KEY_NUM0] = 3;
                break;

            // diagonals
            case Canvas.KEY_NUM3:
                keypressed[MY_KEY_RIGHT] = 3;
                keypressed[MY_KEY_UP] = 3;
                break;
            case Canvas.KEY_NUM9:
                keypressed[MY_KEY_RIGHT] = 3;
                keypressed[MY_KEY_DOWN] = 3;
                break;
            //</editor-fold>    
        }
        
        //<editor-fold defaultstate="collapsed" desc="CHEAT">
        if(keyCode == Canvas.KEY_POUND) {
            isPhoundPressed = true;
            starCounter = 0;
        } else if(isPhoundPressed && keyCode == Canvas.KEY_STAR) {
            starCounter++;
            if(starCounter == 3) {
                isCheat = true;
            }
        } else {
            isPhoundPressed = false;
        }
        //</editor-fold>
                
    }

    public void keyReleased(int keyCode) {
        // Release clears only the value-2 bit, so a slot still at 3 drops to 1, and the mapping
        // mirrors keyPressed case for case.
        switch (keyCode) {
            //<editor-fold defaultstate="collapsed" desc="SYMBIAN">
            case KEY_LSOFT:
                keypressed[MY_KEY_LSOFT] &= ~2;
                break;
            case KEY_RSOFT:
                keypressed[MY_KEY_RSOFT] &= ~2;
                break;

            //jatek alatti:
            case Canvas.KEY_NUM1:
                keypressed[MY_KEY_LEFT] &= ~2;
            case KEY_UP:
            case Canvas.KEY_NUM2:
                keypressed[MY_KEY_UP] &= ~2;
                break;
            case Canvas.KEY_NUM7:
                keypressed[MY_KEY_LEFT] &= ~2;
            case KEY_DOWN:
            case Canvas.KEY_NUM8:
                keypressed[MY_KEY_DOWN] &= ~2;
                break;
            case KEY_LEFT:
            case Canvas.KEY_NUM4:
                keypressed[MY_KEY_LEFT] &= ~2;
                break;
            case KEY_RIGHT:
            case Canvas.KEY_NUM6:
                keypressed[MY_KEY_RIGHT] &= ~2;
                break;
            case KEY_FIRE:
            case Canvas.KEY_NUM5:
                keypressed[MY_KEY_FIRE] &= ~2;
                break;
            
            case Canvas.KEY_POUND:
                keypressed[MY_KEY_POUND] &= ~2;
                break;
            
            case Canvas.KEY_STAR:
                keypressed[MY_KEY_STAR] &= ~2;
                break;
               
            case Canvas.KEY_NUM0:
                keypressed[MY_KEY_NUM0] &= ~2;
                break;

            // diagonals
            case Canvas.KEY_NUM3:
                keypressed[MY_KEY_RIGHT] &= ~2;
                keypressed[MY_KEY_UP] &= ~2;
                break;
            case Canvas.KEY_NUM9:
                keypressed[MY_KEY_RIGHT] &= ~2;
                keypressed[MY_KEY_DOWN] &= ~2;
                break;
            //</editor-fold>    
        }
        
        
    }

    //</editor-fold>
    public void paint(Graphics gf) {
    }

    public void run() {
    }

    //<editor-fold defaultstate="collapsed" desc="RMS-exceptions">
    public byte[] rmsGet(String recordStoreName) {
        // Returns null when the store is absent or reading fails; only record 1 is read.
        if (!rmsIsExists(recordStoreName)) {
            return null;
        }
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing runs whether or not the read succeeded.
        rmsClose(recordStore);
        return data;
    }

    public void rmsSet(String recordStoreName, byte[] data) {
        RecordStore recordStore = null;
        // Delete old recordStore
        rmsDelete(recordStoreName);
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        rmsClose(recordStore);
    }

    private void rmsClose(RecordStore recordStore) {
        try {
            recordStore.getName();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rmsDelete(String recordStoreName) {
        if (!rmsIsExists(recordStoreName)) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable store yields the empty string rather than null; bytes are decoded
     * with the platform default encoding, matching getBytes in rmsSetString.
     */
    public String rmsGetString(String recordStoreName) {
        byte[] data = rmsGet(recordStoreName);
        if (data == null) {
            return "";
        }
        return new String(data);
    }

    public void rmsSetString(String recordStoreName, String value) {
        rmsSet(recordStoreName, value.getBytes());
    }

    private boolean rmsIsExists(String recordStoreName) {
        // Linear scan of the names; a null list means no stores exist.
        String[] rss = RecordStore.listRecordStores();
        if (rss == null) {
            return false;
        }
        for (int i = 0; i < rss.length; i++) {
            if (rss[i].equals(recordStoreName)) {
                return true;
            }
        }
        return false;
    }

    //</editor-fold>
    public static final Hashtable resources = new Hashtable();

    /**
     * Returns the cached array for a path seen before, otherwise reads the resource and caches it;
     * null is returned for a null path, a missing or empty resource, or any exception, and the
     * same array instance is handed to every caller.
     */
    public static byte[] loadResource(String path) {
        try {

            if (path == null) {
                return null;
            }

            if (resources.containsKey(path)) {
                return (byte[]) resources.get(path);
            }

            // The resource is opened twice, first to measure its length by skipping and then
            // afresh to read from the start.
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (is == null) {
                return null;
            }
            // size is measured by skipping, at most 32 KB
            int size = (int) is.skip(1024 * 32);
            is.close();

            if (size < 1) {
                return null;
            }

            is = Runtime.getRuntime().getClass().getResourceAsStream(path);

            byte[] data = new byte[size];

            int read = 0;
            // Reads in chunks until the array is full or the stream ends.
            do {
                int r = is.read(data, read, data.length - read);
                read += r;
                if (r == -1 || read >= data.length) {
                    break;
                }
            } while (true);

            is.close();

            resources.put(path, data);
            return data;
        } catch (Exception e) {
        }
        return null;
    }

}
