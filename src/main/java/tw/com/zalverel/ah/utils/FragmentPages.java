/*
 * Defines integer codes for the app's pages, such as login, course lists, flash cards, medals,
 * settings and a web view, as shared constants. The values are not contiguous and mix small and
 * large numbers, so code should compare against these names rather than step through a range.
 */
package tw.com.zalverel.ah.utils;

/**
 * Declared abstract and holds only static constants, so it is used through the class name and
 * cannot be created directly.
 */
public abstract class FragmentPages {
    public static final int Login = 0;
    public static final int ScanBooks = 1;
    public static final int Course = 2;
    public static final int FlashCard = 3;
    public static final int InstantActivity = 4;
    public static final int Medals = 5;
    public static final int MemberSetting = 12;
    public static final int AutoCourse = 922;
    public static final int CourseList = 921;
    public static final int Tutorial = 102;
    public static final int MyMedals = 96;
    public static final int MyPortfolio = 95;
    public static final int MyInstantActivity = 94;
    public static final int MyFlashCard = 93;
    public static final int MyScanBooks = 91;
    public static final int About = 103;
    public static final int MyWebView = 101;
    public static final int Index = 1001;
    public static final int initial_Index = 100;
}
