/*
 * Holds one vocabulary entry: most string fields share names with FlashCard columns, all start
 * empty, and a new word counts as standard and not removed.
 */
package tw.com.zalverel.ah.utils;

public class FareastEngWords {
	public  String eng="";
	public  String kk="";
	public  String mean_cht="";
	public  String mean="";
	public  String sound="";
	public  String sentence1 = "";
	public  String sentence_cht1 ="";
	public  String sentence_sound1 ="";
	public  String sentence2 = "";
	public  String sentence_cht2 ="";
	public  String sentence_sound2 ="";
	public  String lastshowtime = "";
	public  boolean isStandardWord = true;
	public  boolean isRemoved = false;
}
