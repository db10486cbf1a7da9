/*
 * Describes each kind of figure: its animation strings, per-step offset tables, walking speeds,
 * distances, life, strike and score, plus a sprite image loaded lazily by name. Each static
 * constRace method fills a given Race by first applying constRaceDefault or another builder and
 * then overwriting chosen fields, so the order of calls inside a builder decides the final values.
 * Every Race constructed is kept in a static list, so clear can drop all cached images at once,
 * and getImg reloads an image on its next use. Helpers turn comma lists into int arrays and a
 * multi-line layout string into a table of frame positions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Race
{
    /**
     * Animation strings: each character is a frame key, drawn from the same characters as the
     * race's getMap layout.
     */
    String as_stand;
    String as_walk;
    String as_run;
    String as_attack;
    String as_suffer;
    String as_fall;
    String as_special;

    int dx_walk;
    int dy_walk;
    int dz_walk;

    /**
     * Per-step offset tables; several builders give them one entry per character of the matching
     * animation string, as Gargoyle's four attack offsets do for "0011".
     */
    int[] dx_attack;
    int[] dz_attack;
    int[] dx_fall;
    int[] dz_fall;
    int[] dx_special;
    int[] dz_special;

    int lf_life;
    int lf_strike;
    int ds_attack;
    int ds_place;
    int pc_attack;
    int score;

    int altitude;
    int sizex;
    int sizey; // Figure size
    boolean hasshadow; // Does this fig have a shadow
    boolean isfloating;

    int ability;
    int mobility;

    /**
     * The same array instance is handed to many races, so a write through any of them is seen by
     * all.
     */
    static final int[] ZEROARR = new int[] {0};
    /**
     * Twelve-step cycle rising from 0 to 6, back through 0 to -6 and up again; it is assigned
     * directly to several races, so like ZEROARR it is one shared instance.
     */
    static final int[] FLOATARR = new int[]
                                  {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3};

    /**
     * Null until the first getImg, and null again after clear.
     */
    private Image image;
    /**
     * Frame positions from getMap, indexed by character minus '0'; a builder that sets no layout,
     * such as constRaceTiles on a fresh Race, leaves it null.
     */
    public int[] map;

    private final String name;
    /**
     * Every Race constructed, in creation order; nothing in this class removes entries, so clear
     * reaches each one.
     */
    private static final Vector instances = new Vector();

    protected Race(final String name)
    {
        this.name = name;
        instances.addElement(this);
    }

    protected static void clear()
    {
        // Drops only the image references; the fields set by the builders stay as they are, and
        // getImg reloads each image on its next use.
        for (int i = 0, size = instances.size(); i < size; i++)
            ((Race)instances.elementAt(i)).setImage(null);

    }

    protected Image getImg()
    {
        // Loads through the canvas by this race's name the first time, or again after clear, and
        // reuses the result after that.
        if (null == image)
            image = GameCanvas.getInstance().loadImage(name);
        return image;
    }

    protected int getImageWidth()
    {
        // Forces the image to load if it is not cached yet.
        return getImg().getWidth();
    }

    protected int getImageHeight()
    {
        return getImg().getHeight();
    }

    protected void setImage(final Image image)
    {
        this.image = image;
    }

    // Maps each frame character to its row * 100 + column in the image
    private static int[] getMap(final String str)
    {
        // Row stride: with the rows "012" and "ABC", 'B' lands at 1 * 100 + 1 = 101.
        final int WIDTH = 100;
        final StringBuffer strbuf = new StringBuffer(str);
        // The 48 slots cover the characters '0' through '_', so 'A' is slot 17 and 'R' is slot 34.
        // A character below '0' or past '_' throws, a character given twice keeps its last
        // position, and a slot never named stays 0, the same as row 0 column 0.
        final int[] ret = new int[48];

        // The loop ends only once the buffer is empty, so it depends on readLine removing each
        // line it returns.
        for (int y = 0; 0 < strbuf.length(); y++)
        {
            final String s = GameCanvas.getInstance().readLine(strbuf);
            for (int x = 0; x < s.length(); x++)
                ret[s.charAt(x) - '0'] = y * WIDTH + x;
        }

        return ret;
    }

    // Defaults
    static Race constRaceDefault(final Race r)
    {
        // Sets every field except map, image and dz_walk, so a builder run on a fresh Race starts
        // with dz_walk 0 and no map.
        r.as_stand = "0";
        // as_run and as_walk start as the same string; a later builder may replace either one
        // alone, as Knight does.
        r.as_run = r.as_walk = "0121";
        r.as_attack = "0AAA";
        r.as_suffer = "0RRR";
        r.as_fall = "0RRRRRRRRR";
        r.as_special = "";

        // dx_fall holds a single -50 entry, while dz_fall runs 0, 50, 30, 10, three zeros, -10,
        // -30, -50: ten entries, one per character of the default fall string "0RRRRRRRRR".
        r.dx_fall = int2arr(-50);
        r.dz_fall = st2arr("0,50,30,10,0,0,0,-10,-30,-50");

        r.dx_walk = 40;
        r.dy_walk = 30;

        r.ds_attack = 320;
        r.ds_place = 280;
        r.sizex = 50;
        r.sizey = 50;

        // All four tables share ZEROARR until a builder replaces one of them.
        r.dx_attack = r.dx_special = r.dz_attack = r.dz_special = ZEROARR;

        r.pc_attack = 10;
        r.lf_life = 100;
        r.lf_strike = 10;
        r.hasshadow = true;
        r.isfloating = false;
        r.score = 0;
        r.altitude = 0;
        r.ability = 50;
        r.mobility = 50;
        return r;
    }

    // Knight
    static Race constRaceKnight(final Race r)
    {
        // Defaults come first and the race's own values after them; the reverse order would wipe
        // out the overrides.
        constRaceDefault(r);

        // One row per line: '0', '1', '2' map to 0..2, 'A', 'B', 'C' to 100..102, 'R', 'S', 'T' to
        // 200..202 and 'F', 'G', 'H' to 300..302.
        r.map = getMap("012\nABC\nRST\nFGH");
        r.ability = 5;
        r.as_walk = "01221";
        r.as_attack = "0ABC";
        r.as_special = "0ABCCBAABCCBA";
        r.as_fall = "0RRRSSSTTT";
        r.lf_life = 150;
        r.lf_strike = 13;
        r.ds_attack = 395;
        r.dx_walk = 35;
        r.dy_walk = 33;

        // Set after the defaults, so running uses its own frames F, G and H rather than the walk
        // string.
        r.as_run = "FGH";
        return r;
    }

    // Amazon
    static Race constRaceAmazon(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012\nABC\nRST\nFGH");
        r.ability = 9;
        r.as_attack = "0AB";
        r.as_special = "0C0C0C0C";
        r.as_fall = "0RRRSSSTTT";
        r.lf_life = 80;
        r.lf_strike = 9;
        r.ds_attack = 365;
        r.dx_walk = 56;
        r.dy_walk = 56;

        r.as_run = "FGH";
        return r;
    }

    // Wizard
    static Race constRaceWizard(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012\nABC\nRST\nFGH");
        r.ability = 25;
        r.as_attack = "0ABC";
        r.as_special = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC";
        r.as_fall = "0RRRSSSTTT";
        r.lf_life = 70;
        r.lf_strike = 6;
        r.ds_attack = 375;
        r.dx_walk = 36;
        r.dy_walk = 35;

        r.as_run = "FGH";
        return r;
    }

    // Gnome
    static Race constRaceGnome(final Race r)
    {
        constRaceDefault(r);

        // The columns are given out of order, so '0' is 0, '2' is 1 and '1' is 2.
        r.map = getMap("021\nAR");
        r.lf_life = 30;
        r.sizex = 30;
        r.sizey = 30;
        r.ds_attack = 280;
        r.ds_place = 250;
        r.dx_walk = 20;
        r.dy_walk = 19;
        r.pc_attack = 22;
        r.score = 100;
        r.mobility = 65;
        return r;
    }

    // Unlocked Gnomes
    static Race constRaceUnlockedGnome(final Race r)
    {
        // Takes the whole Gnome setup, including its layout and score, and changes only life,
        // strike, ability and walking speed.
        constRaceGnome(r);

        r.lf_life = 90;
        r.lf_strike = 8;
        r.ability = 0;
        r.dx_walk = 40;
        r.dy_walk = 37;
        return r;
    }

    //Orcs
    static Race constRaceOrc(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012\nAR");
        r.sizex = 35;
        r.sizey = 40;
        r.score = 200;
        r.lf_life = 45;
        r.lf_strike = 15;
        r.pc_attack = 29;
        r.mobility = 70;
        return r;
    }

    // Unlocked orcs
    static Race constRaceUnlockedOrc(final Race r)
    {
        constRaceOrc(r);

        r.lf_life = 75;
        r.lf_strike = 7;
        r.ability = 0;
        r.dx_walk = 53;
        r.dy_walk = 56;
        r.pc_attack = 18;
        return r;
    }

    // Archer
    static Race constRaceArcher(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012\nAR");
        r.ds_attack = 580;
        r.sizex = 44;
        r.sizey = 45;
        r.dy_walk = 36;
        r.ds_place = 319;
        r.as_attack = "00AAA00";
        r.as_suffer = "0RRR";
        r.pc_attack = 20;
        r.lf_life = 30;
        r.score = 150;
        return r;
    }

    // Wolf
    static Race constRaceWolf(final Race r)
    {
        constRaceDefault(r);

        // '1' sits at column 0, '2' at 1 and '0' at 2.
        r.map = getMap("120\nAR");
        r.sizex = 55;
        r.sizey = 25;
        r.ds_place = 280;
        r.ds_attack = 320;
        r.as_walk = "012";
        r.as_attack = "02AA";
        r.as_suffer = "0RRR";
        r.lf_life = 40;
        r.lf_strike = 15;
        r.pc_attack = 19;
        r.mobility = 55;
        r.score = 200;
        return r;
    }

    // Ghoul
    static Race constRaceGhoul(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("0A\nBR");
        r.sizex = 35;
        r.sizey = 50;
        r.dx_walk = 26;
        r.dy_walk = 17;
        r.ds_place = 200;
        r.ds_attack = 320;
        r.as_walk = "0";
        r.as_attack = "0ABB";
        r.as_suffer = "0RRR";
        // Both fall tables point at the shared float cycle, so the ghoul's fall follows its
        // twelve-value wave in x and z.
        r.dx_fall = FLOATARR;
        r.dz_fall = FLOATARR;
        r.pc_attack = 25;
        r.lf_life = 60;
        r.lf_strike = 14;
        r.isfloating = true;
        r.score = 300;
        return r;
    }

    // Unlocked Ghoul
    static Race constRaceUnlockedGhoul(final Race r)
    {
        constRaceGhoul(r);

        r.lf_life = 120;
        r.lf_strike = 17;
        r.ability = 0;
        r.dx_walk = 28;
        r.dy_walk = 28;
        return r;
    }

    // Gargoyle
    static Race constRaceGargoyle(final Race r)
    {
        constRaceDefault(r);

        // A single row: '0', '1' and 'R' sit at columns 0, 1 and 2.
        r.map = getMap("01R");
        r.sizex = r.sizey = 40;
        r.altitude = 200;

        r.dx_walk = 21;
        r.dy_walk = 19;
        r.ds_place = 250;
        r.ds_attack = 280;
        r.as_stand = "0011";
        r.as_walk = "0011";
        r.as_attack = "0011";
        r.as_suffer = "0RRR";
        // Four entries, one per character of as_attack "0011"; x and z move in opposite
        // directions, 20 against -20 and then the reverse.
        r.dx_attack = st2arr("20,20,-20,-20");
        r.dz_attack = st2arr("-20,-20,20,20");
        r.pc_attack = 24;
        r.lf_life = 43;
        r.lf_strike = 10;
        r.isfloating = true;
        r.score = 200;
        return r;
    }

    // Ghost
    static Race constRaceGhost(final Race r)
    {
        constRaceDefault(r);
        r.map = getMap("01R");
        r.sizex = 50;
        r.sizey = 80;
        r.altitude = 100;

        r.ds_attack = 200;
        r.dx_walk = 15;
        r.dy_walk = 25;
        r.as_stand = "000000000000000000RRRRRRRRRRRRRRRR";
        r.as_walk = r.as_stand;
        r.as_attack = "01R01R";
        r.as_special = r.as_attack;
        r.as_suffer = "0RRR";
        r.as_fall = "R0R0R0R0R0R0R0R0R0R";
        r.dx_attack = st2arr("20,20,-20,-20");
        r.dz_attack = st2arr("-20,-20,20,20");
        r.ds_place = -1;
        r.pc_attack = 50;
        r.lf_life = 200;
        r.lf_strike = 20;
        r.isfloating = true;
        r.score = 3500;
        return r;
    }

    // Dragon
    static Race constRaceDragon(final Race r)
    {
        constRaceDefault(r);

        // One column and three rows: '0' at 0, '1' at 100 and '2' at 200.
        r.map = getMap("0\n1\n2");
        r.sizex = 130;
        r.sizey = 30;
        r.altitude = 500;

        r.dx_walk = 60;
        r.dy_walk = 50;
        r.ds_place = 800;
        // Copied after ds_place is set, so the attack distance is also 800.
        r.ds_attack = r.ds_place;
        r.as_stand = "00112211";
        r.as_walk = r.as_stand;
        r.as_attack = r.as_stand;
        r.as_suffer = "0101";
        r.as_fall = "010101010101";
        r.as_special = "00000000001122001122";
        r.dx_attack = st2arr("20,20,-20,-20");
        r.dz_attack = st2arr("-20,-20,20,20");
        r.dx_special = st2arr("10,40,60,40,60,40,60,40,10");
        // Twenty entries, one per character of the twenty-character as_special
        // "00000000001122001122".
        r.dz_special =
            st2arr(
                "-80,-80,-70,-60,-50,-40,-30,-20,-10,-10,10,10,20,30,40,50,60,70,80,80");
        r.pc_attack = 50;
        r.lf_life = 175;
        r.lf_strike = 8;
        r.isfloating = true;
        r.score = 2000;
        return r;
    }

    // Octopus
    static Race constRaceOctopus(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012");
        r.sizex = 30;
        r.sizey = 150;
        r.dx_walk = 30;
        r.dy_walk = 100;
        r.ds_place = 100;
        // reset first gives all six animations the same string; suffer and fall are replaced after
        // it, so moving reset later would erase them.
        reset(r, "000111222111");
        r.as_suffer = "0101010101";
        r.as_fall = r.as_suffer;
        r.ds_attack = r.ds_place;
        r.pc_attack = 50;
        r.lf_life = 75;
        r.lf_strike = 13;
        r.score = 1000;
        return r;
    }

    // Beholder
    static Race constRaceBeholder(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("0R");
        r.sizex = 35;
        r.sizey = 35;
        r.dx_walk = 22;
        r.dy_walk = 22;
        r.ds_place = 250;
        r.ds_attack = 280;
        r.altitude = 80;

        r.as_stand = "0";
        r.as_walk = "0";
        r.as_attack = "0000";
        r.as_suffer = "0RRR";
        r.dx_attack = st2arr("20,20,-20,-20");
        r.lf_life = 75;
        r.lf_strike = 20;
        r.pc_attack = 29;
        r.mobility = 70;
        r.isfloating = true;
        r.score = 350;
        return r;
    }

    // Bat
    static Race constRaceBat(final Race r)
    {
        constRaceDefault(r);

        // The layout runs backwards: 'R' at 0, '2' at 1, '1' at 2 and '0' at 3.
        r.map = getMap("R210");
        r.sizex = 16;
        r.sizey = 16;
        r.altitude = 240;
        r.dx_walk = 24;
        r.dy_walk = 18;
        r.ds_place = 250;
        r.ds_attack = 270;
        r.as_stand = "0121";
        r.as_walk = "0121";
        r.as_attack = "0022";
        r.as_suffer = "0RRR";
        r.dx_attack = st2arr("40,40,-40,-40");
        r.dz_attack = st2arr("-10,-10,10,10");
        r.mobility = 65;
        r.pc_attack = 33;
        r.lf_life = 20;
        r.lf_strike = 7;
        r.isfloating = true;
        r.hasshadow = true;
        r.score = 50;
        return r;
    }

    // Power bat
    static Race constRacePowerBat(final Race r)
    {
        // Keeps the bat's layout, animations and altitude, and raises speed, life, mobility,
        // strike and score.
        constRaceBat(r);

        r.dx_walk = 26;
        r.dy_walk = 20;
        r.lf_life = 40;
        r.mobility = 70;
        r.lf_strike = 15;
        r.score = 150;
        return r;
    }

    // Giant spider
    static Race constRaceSpider(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012R");
        r.sizex = 30;
        r.sizey = 25;
        r.dx_walk = 22;
        r.dy_walk = 16;
        r.as_walk = "012";
        r.as_attack = "0222";
        r.as_suffer = "0RRR";
        r.mobility = 75;
        r.lf_strike = 10;
        r.lf_life = 30;
        r.pc_attack = 21;
        r.score = 150;
        return r;
    }

    // Demon
    static Race constRaceDemon(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("012R");
        r.sizex = 68;
        r.sizey = 75;
        r.dx_walk = 35;
        r.dy_walk = 19;
        r.ds_attack = 1000;
        r.ds_place = 400;
        // Every animation becomes "0" here; walk, fall and attack are then replaced, so stand,
        // suffer and special stay "0".
        reset(r, "0");
        r.as_walk = "01210";
        r.as_fall = "RRRRRRRRRRRR";
        r.as_attack = "R";
        r.lf_strike = 15;
        r.lf_life = 300;
        r.pc_attack = 50;
        r.score = 5000;
        return r;
    }

    // The Mantis
    static Race constRaceMantis(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("01234");
        r.dx_walk = 70;
        r.dy_walk = 40;
        r.dz_walk = 150;
        r.ds_place = -1;
        r.ds_attack = 400;
        r.sizex = 75;
        r.sizey = 75;
        r.as_walk = "01";
        r.as_stand = "0000000001111111111";
        r.as_attack = "01010101";
        r.as_suffer = "01010101";
        r.as_fall = "0101010101010101";
        r.as_special = "STSTSTSTSTSTSTSTSTST";
        // Twenty copies of 70, matching the twenty entries of dz_special and the twenty characters
        // of as_special.
        r.dx_special = stint2arr("70", 20);
        // Steps down by 20, from 190 to -190, passing 10 and -10 without a zero.
        r.dz_special =
            st2arr(
                "190,170,150,130,110,90,70,50,30,10,-10,-30,-50,-70,-90,-110,-130,-150,-170,-190");
        // Both fall tables share the one-element ZEROARR.
        r.dx_fall = r.dz_fall = ZEROARR;
        r.lf_life = 160;
        r.pc_attack = 10;
        r.score = 1500;
        return r;
    }

    // Various tiles!
    static Race constRaceTiles(final Race r)
    {
        // There is no getMap call here, so a fresh Race keeps map null.
        constRaceDefault(r);
        r.hasshadow = false;
        r.sizex = 22;
        r.sizey = 26;
        return r;
    }

    // Arrow
    static Race constRaceArrow(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("0\n1");
        r.sizex = 20;
        r.sizey = 10;
        r.dx_walk = 50;
        r.ds_attack = 20;
        r.altitude = 300;
        r.dy_walk = 0;
        r.as_walk = "0";
        r.as_attack = "0";
        r.as_suffer = "1";
        r.as_fall = "111";
        r.dx_fall = int2arr(0);
        // Three entries of -20, one per character of the fall string "111".
        r.dz_fall = stint2arr("-20", 3);
        r.hasshadow = true;
        r.isfloating = true;

        r.lf_strike = 13;
        r.lf_life = 5;
        return r;
    }

    // Amazon's arrow
    static Race constRaceAmazonArrow(final Race r)
    {
        // Built on Arrow, so it keeps the arrow's layout, size and altitude of 300.
        constRaceArrow(r);

        r.ds_attack = 200;
        r.dx_walk = 150;
        r.dy_walk = 0;
        r.as_walk = "0";
        // All four strings become the single frame "0".
        r.as_attack = r.as_walk;
        r.as_suffer = r.as_walk;
        r.as_fall = r.as_walk;

        r.lf_strike = 100;
        r.lf_life = 500;
        return r;
    }

    // Shock
    static Race constRaceShock(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("01A");
        r.sizex = 32;
        r.sizey = 32;
        r.dx_walk = 150;
        r.altitude = 200;
        r.ds_attack = 200;
        r.dy_walk = 0;
        r.as_walk = "01A";
        r.as_suffer = r.as_walk;
        r.as_attack = r.as_walk;
        r.as_fall = r.as_walk;
        r.dx_fall = FLOATARR;
        r.dz_fall = FLOATARR;
        r.hasshadow = false;
        r.isfloating = true;

        r.lf_strike = 75;
        r.lf_life = 500;
        return r;
    }

    // Barrel
    static Race constRaceBarrel(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("01A");
        r.dx_walk = 50;
        r.sizex = 25;
        r.sizey = 25;
        r.as_walk = "01";
        r.as_suffer = "0";
        r.as_attack = "AAA";
        r.as_fall = "AAA";
        r.dy_walk = r.dz_walk = 0;
        r.dx_fall = r.dz_fall = ZEROARR;
        r.hasshadow = false;

        r.lf_strike = 15;
        r.lf_life = 5;
        return r;
    }

    // Rock
    static Race constRaceRock(final Race r)
    {
        // Starts from Barrel, then builds the same layout again as a new array, so Rock and Barrel
        // do not share a map.
        constRaceBarrel(r);

        r.map = getMap("01A");
        r.sizex = 23;
        r.sizey = 23;
        r.hasshadow = true;

        r.lf_strike = 12;
        r.lf_life = 100;
        return r;
    }

    // Falling rock
    static Race constRaceRockFall(final Race r)
    {
        // The chain runs Barrel, then Rock, then this; each step overwrites only what it names.
        constRaceRock(r);

        r.dz_walk = -100;
        // Both distances become 100 in one assignment.
        r.ds_place = r.ds_attack = 100;

        r.lf_strike = 9;
        r.lf_life = 100;
        r.dx_walk = r.dy_walk = 0;
        r.dx_fall = r.dz_fall = ZEROARR;
        r.hasshadow = true;
        r.altitude = 700;
        return r;
    }

    // Fireball
    static Race constRaceFireball(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("01A");
        r.sizex = 16;
        r.sizey = 16;
        r.dx_walk = 10;
        r.dy_walk = 20;
        r.altitude = 300;
        r.as_walk = "A10";
        r.as_suffer = "0";
        r.as_attack = "AAA";
        r.as_fall = "AAA";
        r.dx_fall = FLOATARR;
        r.dz_fall = FLOATARR;
        r.hasshadow = false;

        r.lf_strike = 7;
        r.lf_life = 5;
        return r;
    }

    // Fireball from Demon
    static Race constRaceDemonFireball(final Race r)
    {
        constRaceDefault(r);

        r.map = getMap("01A");
        r.dx_walk = 80;
        r.dy_walk = 30;
        r.sizex = 16;
        r.sizey = 16;
        r.altitude = 300;
        r.as_walk = "A10";
        r.as_suffer = "0";
        r.as_attack = "AAA";
        r.as_fall = "AAA";
        r.dx_fall = FLOATARR;
        r.dz_fall = FLOATARR;
        r.hasshadow = false;

        r.lf_strike = 7;
        r.lf_life = 5;
        return r;
    }

    // Potions
    static Race constRacePotion(final Race r)
    {
        constRaceDefault(r);

        // reset runs before the other fields; Gold and Diamond call it again afterwards to swap
        // every animation at once.
        reset(r, "0");
        r.map = getMap("012");
        r.sizex = 16;
        r.sizey = 16;
        r.dx_walk = r.dy_walk = 0;
        r.dz_walk = 10;
        r.dx_fall = ZEROARR;
        // dz_fall uses the shared float cycle, while dx_fall is the single zero.
        r.dz_fall = FLOATARR;
        r.ds_place = -1;
        r.ds_attack = -1;
        r.pc_attack = 0;
        r.hasshadow = true;
        r.lf_strike = 0;
        // A Figure built on this race starts with life 0, since the Figure constructor copies
        // lf_life.
        r.lf_life = 0;
        r.score = 35;
        return r;
    }

    static Race constRaceGold(final Race r)
    {
        // Keeps every Potion value except the animations, which all become frame "1", and the
        // score.
        constRacePotion(r);

        reset(r, "1");

        r.score = 100;
        return r;
    }

    static Race constRaceDaimond(final Race r)
    {
        constRacePotion(r);

        // Frame "2" is column 2 of the inherited layout "012".
        reset(r, "2");
        r.score = 1000;
        return r;
    }

    //==========================================================================
    //MISC. FUNCTIONS
    //==========================================================================

    private static void reset(final Race r, final String str)
    {
        // All six animation fields end up holding the same String.
        r.as_stand = str;
        r.as_walk = r.as_stand;
        r.as_attack = r.as_stand;
        r.as_suffer = r.as_stand;
        r.as_fall = r.as_stand;
        r.as_special = r.as_stand;
    }

    static int[] stint2arr(final String str, final int n)
    {
        // Joins n copies with commas, so ("-20", 3) gives "-20,-20,-20"; an n of 1 or less leaves
        // the single copy.
        String str2 = str;
        for (int i = 1; i < n; i++)
            str2 = str2.concat(",").concat(str);
        return st2arr(str2);
    }

    static int[] st2arr(final String str)
    {
        // The array size is one more than the comma count, so an empty string gives one entry of 0
        // and a trailing comma adds a final 0.
        int nums = 1;
        for (int i = 0; i < str.length(); i++)
        {
            if (',' == str.charAt(i))
                nums++;
        }

        final int[] ret = new int[nums];

        int idx = 0;
        int num = 0;
        boolean neg = false;
        for (int i = 0; i < str.length(); i++)
        {
            final char ch = str.charAt(i);
            // A minus anywhere inside an entry negates the whole entry, before or after its
            // digits; the flag is cleared at each comma.
            if ('-' == ch)
                neg = true;
            else if (' ' == ch)
                ;
            else if (',' == ch)
            {
                ret[idx] = neg ? -num : num;
                num = 0;
                idx++;
                neg = false;
            }
            else if (!Character.isDigit(ch))
                return null;
            else
                num = num * 10 + Character.digit(ch, 10);
        }
        // The last entry has no comma after it, so it is stored here; "0,50,-10" ends as {0, 50,
        // -10}.
        ret[idx] = neg ? -num : num;
        return ret;
    }

    static int[] int2arr(final int par)
    {
        // Each call makes a new one-element array, unlike ZEROARR, which is shared.
        int[] ret = new int[1];
        ret[0] = par;
        return ret;
    }
}
