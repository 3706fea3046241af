package tw.com.zalverel.ah.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

public class Validation
{

    // Regular Expression
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Mobile number: exactly ten digits starting with 09, e.g. 0912345678. Pattern.matches
     * requires the whole string to match.
     */
    private static final String PHONE_REGEX1 = "09\\d{8}";
    /**
     * Nine or ten digits starting with 0, e.g. 0223456789.
     */
    private static final String PHONE_REGEX2 = "0\\d{8,9}";
    /**
     * One letter followed by nine digits. This checks the format only, not the checksum.
     */
    private static final String ID_REGEX = "[A-Za-z]\\d{9}";
    /**
     * One or more characters outside 0x00–0xFF. A single Latin letter, digit or space anywhere
     * fails.
     */
    private static final String CHTNAME_REGEX = "[^\\x00-\\xff]+";


    // Error Messages
    private static final String REQUIRED_MSG = "必填欄位";
    private static final String EMAIL_MSG = "E-mail格式錯誤";
    private static final String PHONE_MSG1 = "請輸入行動電話號碼(09********)";
    private static final String PHONE_MSG2 = "請輸入正確的電話號碼";
    private static final String ID_MSG = "請輸入正確的身分證字號";
    private static final String CHTNAME_MSG = "需填寫中文姓名";


    // call this method when you need to check Chinese name validation
    public static boolean isCHTName(EditText editText, boolean required) {
        return isValid(editText,CHTNAME_REGEX,CHTNAME_MSG, required);
    }

    // call this method when you need to check email validation
    public static boolean isEmailAddress(EditText editText, boolean required) {
        return isValid(editText,EMAIL_REGEX,EMAIL_MSG, required);
    }

    // call this method when you need to check Phone number1 validation
    public static boolean isPhoneNumber1(EditText editText, boolean required) {
        return isValid(editText,PHONE_REGEX1,PHONE_MSG1, required);
    }

    public static boolean isPhoneNumber2(EditText editText, boolean required) {
        return isValid(editText, PHONE_REGEX2, PHONE_MSG2, required);
    }

    public static boolean isIDNumber(EditText editText, boolean required) {
        return isValid(editText, ID_REGEX, ID_MSG, required);
    }

    // return true if the input field is valid, based on the parameter passed
    public static boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

        // Surrounding whitespace is trimmed before matching.
        String text = editText.getText().toString().trim();
        // clearing the error, if it was previously set by some other values
        editText.setError(null);


        // text required and editText is blank, so return false
        if ( required && !hasText(editText) )
        {
            return false;
        }

        // pattern doesn't match so returning false
        if ((required || text.length() > 0) && !Pattern.matches(regex, text))
        {
            editText.setError(errMsg);
            return false;
        }

        return true;
    }

    // check the input field has any text or not
    // return true if it contains text otherwise false
    public static boolean hasText(EditText editText) {

        String text = editText.getText().toString().trim();
        editText.setError(null);

        // length 0 means there is no text
        if (text.length() == 0)
        {
            editText.setError(REQUIRED_MSG);
            return false;
        }

        return true;
    }

}
