/*
 * Holds one menu entry: a title, up to four string values, a type string and a drawable resource
 * id, each read and written through its own getter and setter.
 */
package tw.com.zalverel.ah;

public class BytesMenuList {
    private String title;
    /**
     * value1 to value4 start empty, so a value that a constructor does not take reads as an empty
     * string, not null. Every constructor sets value1.
     */
    private String value1 = "";
    private String value2 = "";
    private String value3 = "";
    private String value4 = "";
    private String type;
    /**
     * Every constructor overwrites this with its pimageId argument, so the blank default remains
     * only if that argument is itself R.drawable.blank.
     */
    private int imageId = R.drawable.blank;   //預設放空白的圖

    public BytesMenuList(String Title, String pvalue1, String ptype ,int pimageId){
        setTitle(Title);
        setValue1(pvalue1);
        setType(ptype);
        setImage(pimageId);
    }
    public BytesMenuList(String Title, String pvalue1, String pvalue2, String ptype ,int pimageId){
        setTitle(Title);
        setValue1(pvalue1);
        setValue2(pvalue2);
        setType(ptype);
        setImage(pimageId);
    }
    public BytesMenuList(String Title, String pvalue1, String pvalue2, String pvalue3, String ptype ,int pimageId){
        setTitle(Title);
        setValue1(pvalue1);
        setValue2(pvalue2);
        setValue3(pvalue3);
        setType(ptype);
        setImage(pimageId);
    }

    /**
     * Sets the same fields as the constructor above; only the argument order differs, with pvalue3
     * last.
     */
    public BytesMenuList(String Title, String pvalue1, String pvalue2, String ptype ,int pimageId, String pvalue3){
        setTitle(Title);
        setValue1(pvalue1);
        setValue2(pvalue2);
        setValue3(pvalue3);
        setType(ptype);
        setImage(pimageId);
    }


    /**
     * Only this constructor sets value4; pvalue4 follows pvalue3 at the end of the list.
     */
    public BytesMenuList(String Title, String pvalue1, String pvalue2, String ptype ,int pimageId, String pvalue3, String pvalue4){
        setTitle(Title);
        setValue1(pvalue1);
        setValue2(pvalue2);
        setValue3(pvalue3);
        setValue4(pvalue4);
        setType(ptype);
        setImage(pimageId);
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue1() {
        return value1;
    }
    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }
    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }
    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue4() {
        return value4;
    }
    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public int getImage() {
        return imageId;
    }
    public void setImage(int imageId) {
        this.imageId = imageId;
    }
}
