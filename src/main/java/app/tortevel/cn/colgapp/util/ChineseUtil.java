/*
 * Maps a common Chinese character to the Latin initial of its pinyin by collating it against one
 * boundary character per letter. It also sorts string lists with the same Locale.CHINA collator,
 * so list order agrees with those initials.
 */
package app.tortevel.cn.colgapp.util;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChineseUtil {
    static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);
    /**
     * 每个拼音首字母的第一个汉字（按拼音排序），没有I、U、V
     */
    static final String FIRST_CHARS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
    /**
     * Index i here is the initial for the character at index i of FIRST_CHARS; both hold 23
     * entries, so they must be edited together.
     */
    static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * 汉字的拼音首字母，其他字符原样返回
     */
    public static char getFirstLetter(char c) {
        if (c < '\u4e00' || c > '\u9fa5') {
            return c;
        }
        String s = String.valueOf(c);
        // Scanning from the last boundary down returns the first boundary the character sorts at
        // or after. For example, a character between 哈 and 击 yields 'H', and one before 啊 falls
        // through unchanged.
        for (int i = FIRST_CHARS.length() - 1; i >= 0; i--) {
            if (COLLATOR.compare(s, FIRST_CHARS.substring(i, i + 1)) >= 0) {
                return LETTERS.charAt(i);
            }
        }
        return c;
    }

    /**
     * 按拼音排序（原地）
     */
    public static void SORT_CHINESE_LIST(List<String> list) {
        Collections.sort(list, COLLATOR);
    }
}
