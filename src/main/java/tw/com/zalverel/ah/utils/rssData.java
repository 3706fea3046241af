/*
 * Holds the title, link and publish date of one feed item.
 */
package tw.com.zalverel.ah.utils;

public class rssData {
    public String title;
    public String link;
    public String pubDate;
}
