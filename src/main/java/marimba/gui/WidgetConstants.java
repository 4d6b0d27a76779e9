/*
 * Gathers shared constants: platform flags computed once, at class initialisation, from system
 * properties and class lookups, plus integer codes for line styles, alignment, scroll and
 * selection modes, and custom event ids. The style and mode codes are distinct integers from 0 to
 * 58, with a few unused gaps, so a field can be compared with any of them by ==. The custom event
 * ids are five consecutive large values. Widgets that extend Widget refer to these codes through
 * Widget, as Widget.NEVER and Widget.LOWERED show.
 */
package marimba.gui;

public
interface WidgetConstants
{
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final String JAVA_VERSION = System.getProperty("java.version");

    /**
     * Requires os.arch to equal "x86" or "Pentium" exactly, ignoring case, so a value like "amd64"
     * gives false.
     */
    public static final boolean PC = "x86".equalsIgnoreCase(WidgetConstants.OS_ARCH) ||
        "Pentium".equalsIgnoreCase(WidgetConstants.OS_ARCH);

    /**
     * Needs "win" anywhere in the name, ignoring case, and "95" after the first character;
     * "Windows 95" qualifies and "Windows 98" does not.
     */
    public static final boolean WIN95 = (WidgetConstants.OS_NAME.toLowerCase().indexOf("win") >= 0 &&
        WidgetConstants.OS_NAME.indexOf("95") > 0);

    /**
     * An exact match only, so "Windows 2000" sets neither this nor WIN95, and WINDOWS is then
     * false.
     */
    public static final boolean NT = "Windows NT".equalsIgnoreCase(WidgetConstants.OS_NAME);

    public static final boolean WINDOWS = WidgetConstants.WIN95 || WidgetConstants.NT;

    /**
     * Also exact matches, so a name such as "Mac OS X" does not set this flag.
     */
    public static final boolean MAC = WidgetConstants.OS_NAME.equalsIgnoreCase("macos") ||
        WidgetConstants.OS_NAME.equalsIgnoreCase("Mac OS");

    /**
     * Matches any of these substrings in the lowercased name; for example, "Linux" is counted as
     * UNIX.
     */
    public static final boolean UNIX = (WidgetConstants.OS_NAME.toLowerCase().indexOf("aix") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("bsd") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("hp-ux") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("hpux") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("irix") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("linux") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("solaris") >= 0 ||
        WidgetConstants.OS_NAME.toLowerCase().indexOf("sunos") >= 0);

    public static final boolean JDK10 = StringResources.JDK10;
    /**
     * Simply the negation of JDK10, so every runtime not flagged as 1.0 counts as JDK11.
     */
    public static final boolean JDK11 = !WidgetConstants.JDK10;
    public static final boolean JAVAOS = "JavaOS".equalsIgnoreCase(WidgetConstants.OS_NAME);
    public static final boolean APPLET = StringResources.APPLET;

    /**
     * True when ClassExists reports that the named browser class can be found; both checks run
     * once, at class initialisation.
     */
    public static final boolean NETSCAPE =
        ClassExists.classExists("netscape.net.URLConnection");

    public static final boolean NETCASTER =
        ClassExists.classExists("netscape.netcast.NSNetcast");

    // Special ids and custom event ids
    public final static int DETACHED   = 10000;
    /**
     * Consecutive ids for custom events posted between widgets.
     */
    public final static int REST_EVENT = 3285283;
    public final static int WAKE_EVENT = 3285284;
    public final static int PAGE_EVENT = 3285285;
    public final static int COLLAPSE_EVENT = 3285286;
    public final static int EXPAND_EVENT = 3285287;

    /**
     * Line and border styles, used for example as the tree content's lineMode.
     */
    public final static int SOLID = 0;
    public final static int PATTERN = 1;
    public final static int OUTLINE = 3;
    public final static int RAISED = 4;
    public final static int LOWERED = 5;
    public final static int ROUNDED = 6;
    public final static int SQUARE = 7;
    public final static int INVISIBLE = 8;
    public final static int NONE = 9;

    public final static int CENTER = 10;
    public final static int LEFT = 11;
    public final static int RIGHT = 12;
    public final static int TOP = 13;
    public final static int BOTTOM = 14;
    public final static int SCALE = 15;
    public final static int TOPLEFT = 16;

    public final static int UP = 17;
    public final static int DOWN = 18;
    public final static int BLINK = 19;
    public final static int VERTICAL = 20;
    public final static int HORIZONTAL = 21;
    public final static int DRAG = 22;

    public final static int BOXED = 23;
    public final static int PLAIN = 24;
    public final static int UNDERLINE = 25;
    public final static int FILLED = 26;

    /**
     * Policies such as the horizontal scroll mode that TreeWidget.focus compares against NEVER.
     */
    public final static int NEVER = 30;
    public final static int OPTIONAL = 31;
    public final static int ALWAYS = 32;
    public final static int PICTURE = 33;
    public final static int CHECK = 34;
    public final static int RADIO = 35;
    public final static int FILL = 36;

    public final static int ANYWHERE = 37;
    public final static int INSIDE = 38;
    public final static int CONTENT = 39;
    public final static int SCROLLBAR = 40;
    public final static int BUTTON = 41;
    public final static int PROPORTIONAL = 42;

    public final static int CHAR = 43;
    public final static int WORD = 44;
    public final static int TRUNCATE = 45;

    public final static int DIAGONAL = 46;
    public final static int PAGE_UP = 47;
    public final static int PAGE_DOWN = 48;
    public final static int ASCENDING = 49;
    public final static int DESCENDING = 50;
    public final static int BOTH = 51;
    public final static int RED = 52;
    public final static int GREEN = 53;
    public final static int BLUE = 54;

    public final static int EXCLUSIVE = 55;
    public final static int MULTIPLE = 56;

    public final static int SCROLLING = 57;
    public final static int LAYERS = 58;
}
