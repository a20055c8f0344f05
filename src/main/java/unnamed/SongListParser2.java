package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SongListParser2 {
    public static volatile HashSet<String> artistSet;
    public static volatile HashMap<String, ArrayList<String>> aliasMap;
    public static final HashMap<String, Pattern> patternCache;
    public static final int regexFlags;
    // Ideographs that carry a numeric value, as inclusive start/end pairs.
    public static final int[] cjkRanges;
    public static final String[] knownArtists;
    public static final String[][] artistAliases;
    public static final Pattern sectionPattern;
    public static final Pattern timeRangePattern;
    public static final Pattern timePattern;
    public static final Pattern datePattern;
    public static final Pattern setlistKeywordPattern;
    public static final Pattern noteLabelPattern;
    public static final Pattern nonSongPattern;
    public static final Pattern notePrefixPattern;
    public static final Pattern chatPattern;
    public static final Pattern punctuationPattern;
    public static final HashSet<String> tags;
    public static final Pattern chordPattern;
    public static final Pattern keyPattern;
    public static final Pattern trailingKeyPattern;
    public static final Pattern originalKeyPattern;
    public static final Pattern versionPattern;
    public static final Pattern tagPattern;

    static {
        patternCache = new HashMap<>();
        int flags;
        try {
            flags = 256;
            Pattern.compile("\\d", 256);
        } catch (IllegalArgumentException e) {
            flags = 0;
        }
        regexFlags = flags;
        cjkRanges = new int[]{13317, 13317, 13443, 13443, 14378, 14378, 15181, 15181, 19968, 19968, 19971, 19971, 19975, 19975,
                19977, 19977, 20004, 20004, 20061, 20061, 20108, 20108, 20116, 20116, 20118, 20118, 20140, 20140, 20159,
                20160, 20191, 20191, 20200, 20200, 20237, 20237, 20336, 20336, 20457, 20457, 20486, 20486, 20740, 20740,
                20806, 20806, 20841, 20841, 20843, 20843, 20845, 20845, 21313, 21313, 21315, 21317, 21324, 21324, 21441,
                21444, 22235, 22235, 22769, 22769, 22777, 22777, 24186, 24186, 24318, 24319, 24332, 24334, 24336, 24336,
                25296, 25296, 25342, 25342, 25420, 25420, 26578, 26578, 27934, 27934, 28422, 28422, 29590, 29590, 30334,
                30334, 30357, 30357, 31213, 31213, 32902, 32902, 33836, 33836, 36014, 36014, 36019, 36019, 36144, 36144,
                37390, 37390, 38057, 38057, 38433, 38433, 38470, 38470, 38476, 38476, 38520, 38520, 38646, 38646, 63851,
                63851, 63859, 63859, 63864, 63864, 63922, 63922, 63953, 63953, 63955, 63955, 63997, 63997, 73784, 73785,
                73849, 73849, 74278, 74278, 74283, 74283, 74507, 74507, 74509, 74509, 74649, 74649, 131073, 131073,
                131172, 131172, 131298, 131298, 131361, 131361, 133418, 133418, 133507, 133507, 133516, 133516, 133532,
                133532, 133866, 133866, 133885, 133885, 133913, 133913, 140176, 140176, 141720, 141720, 146203, 146203,
                156269, 156269, 194704, 194704};
        knownArtists = new String[]{"taylor swift", "ed sheeran", "adele", "bruno mars", "maroon 5", "coldplay", "beatles",
                "the beatles", "eagles", "queen", "michael jackson", "bon jovi", "oasis", "radiohead", "nirvana", "u2",
                "abba", "westlife", "backstreet boys", "celine dion", "mariah carey", "whitney houston", "beyonce",
                "rihanna", "lady gaga", "katy perry", "justin bieber", "justin timberlake", "john legend", "john mayer",
                "jason mraz", "eric clapton", "stevie wonder", "elton john", "billy joel", "bob dylan", "john lennon",
                "david", "david campbell", "duffy", "amy winehouse", "norah jones", "sia", "sam smith", "charlie puth",
                "shawn mendes", "the weeknd", "dua lipa", "ariana grande", "billie eilish", "olivia rodrigo",
                "imagine dragons", "onerepublic", "linkin park", "green day", "avril lavigne", "kelly clarkson",
                "christina aguilera", "britney spears", "alicia keys", "lenka", "carpenters", "the carpenters",
                "bee gees", "scorpions", "metallica", "aerosmith", "ub40", "wham", "george michael", "frank sinatra",
                "nat king cole", "louis armstrong", "elvis presley", "ray charles", "bill withers", "kenny g",
                "richard marx", "bryan adams", "rod stewart", "sting", "the police", "pink floyd", "journey", "toto",
                "air supply", "michael learns to rock", "mltr", "boyzone", "f4", "exo", "bts", "blackpink", "bigbang",
                "iu", "yoasobi", "minnie ripperton", "wma", "jay", "eason", "jj", "gem", "g.e.m", "mayday", "hebe",
                "jolin", "karen", "leehom", "faye", "amei", "eric"};
        artistAliases = new String[][]{{"beyond", "\u9ec4\u5bb6\u9a79", "\u5bb6\u9a79"}, {"\u9093\u7d2b\u68cb", "gem", "g.e.m"},
                {"\u4e94\u6708\u5929", "mayday", "\u963f\u4fe1"},
                {"\u5468\u6770\u4f26", "jay", "\u5468\u8463", "jaychou"}, {"\u9648\u5955\u8fc5", "eason"},
                {"\u6797\u4fca\u6770", "jj", "jjlin"}, {"\u5f20\u60e0\u59b9", "\u963f\u59b9", "amei"},
                {"\u738b\u83f2", "faye", "\u738b\u9756\u96ef"}, {"\u8521\u4f9d\u6797", "jolin"},
                {"\u6881\u9759\u8339", "fish"}, {"\u7530\u99a5\u7504", "hebe"}, {"\u83ab\u6587\u851a", "karen"},
                {"\u9676\u5586", "davidtao"}, {"\u738b\u529b\u5b8f", "leehom"}, {"\u859b\u4e4b\u8c26", "\u8001\u859b"},
                {"\u82cf\u6253\u7eff", "sodagreen", "\u5434\u9752\u5cf0"}, {"she", "s.h.e"},
                {"alin", "a-lin", "\u9ec4\u4e3d\u73b2"},
                {"\u75db\u4ef0", "\u75db\u4ef0\u4e50\u961f", "\u75db\u82e6\u7684\u4fe1\u4ef0"},
                {"\u9a6c\u8d5b\u514b", "\u9a6c\u8d5b\u514b\u4e50\u961f"}, {"\u5f20\u5b66\u53cb", "\u5b66\u53cb"},
                {"\u5f20\u56fd\u8363", "\u54e5\u54e5"}, {"\u5218\u5fb7\u534e", "\u534e\u4ed4"},
                {"\u5468\u5174\u54f2", "eric\u5468\u5174\u54f2"}, {"david", "davidcampbell"},
                {"thebeatles", "beatles", "\u62ab\u5934\u58eb"}, {"michaeljackson", "mj"},
                {"carpenters", "thecarpenters", "\u5361\u670b\u7279"}, {"\u5a03\u5a03", "\u91d1\u667a\u5a1f"}};
        sectionPattern = compilePattern("^[\\[\u3010(<#=*\\s\u2014-]*(?:\u7b2c\\s*[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e24\\d]+\\s*(?:\u8db4|\u556a|\u6252|\u53ed|part|\u573a|\u8282|\u8f6e|\u6bb5|\u7ec4|\u73af\u8282|\u90e8\u5206|set)|part\\s*[\\d\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]+|part\\s*(?:one|two|three|four|five)|p[1-9](?![a-z0-9])|set\\s*[1-9]|[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]\\s*[\u8db4\u556a]|[\u4e0a\u4e0b]\u534a\u573a|(?:\u5f00|\u6696|\u4e2d|\u7ec8)\u573a(?=\\s|$|[:\\d])|\u538b\u8f74(?=\\s|$|:))",
                true);
        timeRangePattern = compilePattern("\\d{1,2}\\s*[:.\u70b9]\\s*\\d{2}\\s*(?:[-\u2014\u2013~\u5230\u81f3]+\\s*\\d{1,2}\\s*[:.\u70b9]\\s*\\d{2})?",
                false);
        timePattern = compilePattern("(?<!\\d)\\d{1,2}\\s*:\\s*\\d{2}(?!\\d)", false);
        datePattern = compilePattern("\\d{1,2}\\s*\u6708\\s*\\d{1,2}\\s*[\u65e5\u53f7]?|\\d{4}\\s*[./\u5e74-]\\s*\\d{1,2}\\s*[./\u6708-]\\s*\\d{1,2}|(?<!\\d)\\d{1,2}[./]\\d{1,2}(?!\\d)\\s*(?:\u6b4c\u5355|\u66f2\u76ee|\u6f14\u51fa|\u5546\u6f14|\u5a5a\u793c)|(?:\u5468|\u661f\u671f|\u793c\u62dc)[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u65e5\u5929]\\s*(?:\u6b4c\u5355|\u66f2\u76ee|\u6f14\u51fa|\u665a)",
                false);
        setlistKeywordPattern = compilePattern("\u6b4c\u5355|\u66f2\u76ee|\u8282\u76ee\u5355|\u6b4c\u66f2\u5217\u8868|\u6f14\u51fa\u987a\u5e8f|set\\s?list|song\\s?list|rundown|\u6d41\u7a0b",
                true);
        noteLabelPattern = compilePattern("^(?:\u5907\u6ce8|\u6ce8\u610f|\u6ce8|ps|p\\.s\\.?|tips?|\u63d0\u793a|\u6e29\u99a8\u63d0\u793a|\u8bf4\u660e|\u8981\u6c42|\u65f6\u95f4|\u5730\u70b9|\u5730\u5740|\u65e5\u671f|\u96c6\u5408|\u5230\u573a|\u7740\u88c5|\u670d\u88c5|\u4e50\u961f|\u4e50\u624b|\u6210\u5458|\u4eba\u5458|\u952e\u76d8\u624b?|\u5409\u4ed6\u624b?|\u8d1d\u65af\u624b?|\u9f13\u624b?|\u4e3b\u5531|\u6b4c\u624b|\u8428\u514b\u65af|vocal|keyboard|guitar|bass|drums?|\u8c03\u97f3|\u97f3\u54cd|\u8bd5\u97f3|\u8d70\u53f0|\u5f69\u6392|\u8054\u6392|\u6392\u7ec3|\u5316\u5986|\u665a\u9910|\u7528\u9910|\u8054\u7cfb\u4eba|\u7535\u8bdd|\u8d39\u7528|\u916c\u52b3|\u987a\u5e8f|\u4e3b\u6301\u4eba?|\u5609\u5bbe|\u5ba2\u6237|\u7532\u65b9|\u573a\u5730|\u4e3b\u9898|\u6d3b\u52a8|\u6f14\u51fa\u65f6\u95f4|\u6f14\u51fa\u5730\u70b9|\u65f6\u957f|\u603b\u65f6\u957f|bpm|\u901f\u5ea6)\\s*[:=]",
                true);
        nonSongPattern = compilePattern("^(?:\u4f11\u606f|\u4e2d\u573a\u4f11\u606f|\u4e2d\u573a|\u4e92\u52a8|\u62bd\u5956|\u8336\u6b47|\u6e38\u620f|\u6e38\u620f\u73af\u8282|\u4e3b\u6301|\u4e3b\u6301\u4eba\u4e32\u8bcd|\u81f4\u8f9e|\u9886\u5bfc\u81f4\u8f9e|\u9886\u5bfc\u8bb2\u8bdd|\u4e32\u8bcd|\u6362\u573a|\u5f85\u5b9a|\u672a\u5b9a|\u6682\u5b9a|tbd|\u65e0|\u540c\u4e0a|\u4ee5\u4e0a|\u8c22\u8c22|\u8c22\u8c22\u5927\u5bb6|\u6536\u5230|\u597d\u7684|ok|\u5b8c|\u7ed3\u675f|end|\u5907\u6ce8|\u6696\u573a\u97f3\u4e50|\u80cc\u666f\u97f3\u4e50|bgm|\u4eea\u5f0f|\u5207\u86cb\u7cd5|\u656c\u9152|\u5f00\u5e2d|\u5165\u573a|\u9000\u573a|\u5408\u5f71|\u62cd\u7167)[\\s.\u3002!~]*$",
                true);
        notePrefixPattern = compilePattern("^(?:\u5907\u6ce8|\u6ce8\u610f|ps[\\s,:]|\u6e29\u99a8\u63d0\u793a|\u63d0\u793a|\u8bf4\u660e|\u5171\\s*\\d+|\u4e00\u5171|\u603b\u5171|\u5408\u8ba1|\u4ee5\u4e0a|\u4ee5\u4e0b|\u5982\u4e0b|\u6bcf\u4eba|\u6bcf\u8db4|\u6bcf\u9996|\u524d[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e24\\d]+\u9996|\u540e[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e24\\d]+\u9996|[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e24\\d]+\u9996\u8fde)",
                true);
        chatPattern = compilePattern("\u5927\u5bb6|\u5404\u4f4d|\u8001\u5e08\u4eec|\u8f9b\u82e6|\u9ebb\u70e6|\u8c22\u8c22|\u6536\u5230|\u8bb0\u5f97|\u51c6\u5907\u4e00\u4e0b|\u63d0\u524d|\u6211\u4eec|\u4f60\u4eec|\u53ef\u4ee5\u5417|\u6709\u6ca1\u6709\u8c31|\u53d1\u4e00\u4e0b|\u770b\u4e00\u4e0b|\u5bf9\u4e00\u4e0b|\u786e\u8ba4|\u901a\u77e5|\u5b89\u6392",
                false);
        punctuationPattern = compilePattern("[\u3002!?\u2026]|~{2,}", false);
        tags = new HashSet<>(Arrays.asList(new String[]{"\u5907\u9009", "\u5907\u7528", "\u5b89\u53ef", "\u8fd4\u573a",
                "encore", "\u52a0\u6b4c", "\u70b9\u6b4c", "\u5f00\u573a", "\u5f00\u573a\u66f2", "\u7ed3\u5c3e",
                "\u7ed3\u675f\u66f2", "\u538b\u8f74", "\u5408\u5531", "\u6696\u573a", "\u4e32\u70e7",
                "\u7eaf\u97f3\u4e50", "\u72ec\u5531", "\u5bf9\u5531", "\u4e50\u961f", "\u5668\u4e50", "bonus",
                "\u8fce\u5bbe", "\u665a\u5bb4", "\u4eea\u5f0f"}));
        chordPattern = compilePattern("(?<![A-Za-z#])((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)(?![A-Za-z#])(?:\\s*\u8c03)?",
                false);
        keyPattern = compilePattern("(?:(\u539f\u8c03|\u539f\\s*[Kk][Ee][Yy])\\s*|\u8c03\\s*[:=]?\\s*|[Kk][Ee][Yy]\\s*[:=]?\\s*|1\\s*=\\s*)?((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)\\s*(?:\u5927\u8c03|\u5c0f\u8c03|\u8c03|[Kk][Ee][Yy])?\\s*$",
                false);
        trailingKeyPattern = compilePattern("(?<=[\\u4e00-\\u9fff])\\s*(#?[a-g])\\s*\u8c03\\s*$|(?<=[\\u4e00-\\u9fff])\\s+(#?[a-g])\\s*$", false);
        originalKeyPattern = compilePattern("(?:^|\\s|(?<=[\\u4e00-\\u9fff]))(\u539f\u8c03|\u539f\\s*[Kk][Ee][Yy]|\u539f[Kk]|\u7537\u8c03|\u5973\u8c03|\u7537\\s*[Kk][Ee][Yy]|\u5973\\s*[Kk][Ee][Yy])\\s*$",
                false);
        versionPattern = compilePattern("live|\u73b0\u573a|\u6f14\u5531\u4f1a|\u7248$|^\u539f\u7248|^\u539f\u5531|dj|remix|\u6296\u97f3|\u7ca4\u8bed|\u56fd\u8bed|\u82f1\u6587\u7248|\u65e5\u6587|\u5409\u4ed6|\u94a2\u7434|\u5f39\u5531|\u4e0d\u63d2\u7535|\u6447\u6eda|\u6162\u7248|\u5feb\u7248|\u4f34\u594f|\u5b8c\u6574|\u52a0\u957f|\u7535\u5f71|\u4e3b\u9898\u66f2|ost|cover|\u7ffb\u5531|\u6539\u7f16|^[\u7537\u5973](?:\u751f|\u58f0)?(?:\u7248|\u8c03|key)?$",
                true);
        tagPattern = compilePattern("\u70b9\u6b4c|\u5f85\u5b9a|\u672a\u5b9a|\u65b0\u6b4c|\u5907\u7528|\u5907\u9009|\u5408\u5531|\u5bf9\u5531|\u9f50\u5531|\u524d\u594f|\u95f4\u594f|\u5c3e\u594f|solo|\u4e0d\u8981|\u4e0d\u5531|\u53ea\u5531|\u5531\u5230|\u904d|\u4e00\u6bb5|\u4e24\u6bb5|\u526f\u6b4c|\u5f00\u573a|\u7ed3\u5c3e|\u6536\u5c3e|\u534a\u97f3|\u5347\u8c03|\u964d\u8c03|\u5347\\d|\u964d\\d|[+-]\\d|\u901f\u5ea6|bpm|\\d|key|\u8fde\u5531|\u63a5|\u4e32|\u8ddf|\u770b|\u53ef|\u6709\u8c31|\u6ca1\u8c31|\u627e\u8c31|pgm|\u4f34\u594f\u5e26|\u6696\u573a|\u4e92\u52a8|\u5609\u5bbe|\u4e50\u961f|\u5168\u4f53|\u6240\u6709\u4eba|\u5927\u5408\u5531|\u4e3b\u6301",
                true);
    }

    public static String fromCodePoints(int[] codePoints, int start, int end) {
        return new String(codePoints, start, end - start);
    }

    public static String cleanSongTitle(String content, boolean strict) {
        content = regexReplace(compilePattern("^[\\s>•·*▪■●○◆◇✓√☑-]+(?=\\S)", false), content, "");
        content = regexReplace(compilePattern("^(?:no\\.?|#)\\s*\\d{1,3}\\s*[.、．):\\s-]*", true), content, "");
        content = regexReplace(compilePattern("^第\\s*[一二三四五六七八九十\\d]+\\s*首\\s*[:.、\\s-]*", false), content, "");
        content = regexReplace(compilePattern("^[\\[(]\\s*\\d{1,3}\\s*[\\])]\\s*", false), content, "");
        content = regexReplace(compilePattern("^\\d{1,3}\\s*[.、．)\\]:,]+\\s*(?=\\S)", false), content, "");
        content = regexReplace(compilePattern("^\\d{1,2}\\s*-\\s*(?=[^\\d\\s])", false), content, "");
        content = regexReplace(compilePattern("^\\d{1,2}\\s+(?=[^\\d\\s])", false), content, "");
        content = regexReplace(compilePattern("^[一二三四五六七八九十]{1,3}\\s*[、.．]\\s*(?=\\S)", false), content, "");
        if (strict) {
            content = regexReplace(compilePattern("^\\d{1,3}(?=[^\\d\\s])", false), content, "");
        }

        return trimWhitespace(content);
    }

    public static String regexReplace(Pattern pattern, String line, String replacement) {
        return pattern.matcher(line).replaceAll(Matcher.quoteReplacement(replacement));
    }

    public static String trimPunctuation(String line) {
        return trimChars(line, " \t-—–_·|:,;、，。.~=*/\\[]【】<>《》\"'“”‘’");
    }

    public static String trimChars(String text, String trimChars) {
        int start = 0;
        int end = text.length();

        while (start < end && trimChars.indexOf(text.charAt(start)) >= 0) {
            ++start;
        }

        while (end > start && trimChars.indexOf(text.charAt(end - 1)) >= 0) {
            --end;
        }

        return text.substring(start, end);
    }

    public static String trimWhitespace(String text) {
        int start = 0;
        int end = text.length();

        while (start < end) {
            char c = text.charAt(start);
            if (c == '\t' || Character.getType(c) == 12) {
                ++start;
            }
            else {
                while (end > start) {
                    char d = text.charAt(end - 1);
                    if (d != '\t' && Character.getType(d) != 12) {
                        break;
                    }

                    --end;
                }

                return start == 0 && end == text.length() ? text : text.substring(start, end);
            }
        }

        while (end > start) {
            char c = text.charAt(end - 1);
            if (c != '\t' && Character.getType(c) != 12) {
                break;
            }

            --end;
        }

        return start == 0 && end == text.length() ? text : text.substring(start, end);
    }

    // True when every character is an ASCII digit, a numeric character or a numeric ideograph.
    public static boolean isNumeric(String text) {
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            boolean numeric;
            if (codePoint < 128) {
                numeric = codePoint >= 48 && codePoint <= 57;
            }
            else {
                int type = Character.getType(codePoint);
                if (type >= 9 && type <= 11) {
                    numeric = true;
                }
                else {
                    numeric = false;
                    if (codePoint >= 13317) {
                        for (int j = 0; j < cjkRanges.length; j += 2) {
                            if (codePoint >= cjkRanges[j] && codePoint <= cjkRanges[j + 1]) {
                                numeric = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!numeric) {
                return false;
            }

            i += Character.charCount(codePoint);
        }

        return true;
    }

    public static Set<String> loadArtistNames() {
        HashSet<String> names = artistSet;
        if (names != null) {
            return names;
        }
        synchronized (SongListParser2.class) {
            if (artistSet != null) {
                return artistSet;
            }
            HashSet<String> set = new HashSet<>();
            String[] nameLists = {"\u5468\u6770\u4f26 \u9648\u5955\u8fc5 \u6797\u4fca\u6770 \u9093\u7d2b\u68cb \u4e94\u6708\u5929 \u5f20\u5b66\u53cb \u5218\u5fb7\u534e \u738b\u83f2 \u90a3\u82f1 \u5b59\u71d5\u59ff \u8521\u4f9d\u6797 \u6881\u9759\u8339 \u5218\u82e5\u82f1 \u7530\u99a5\u7504 \u83ab\u6587\u851a \u5f20\u60e0\u59b9 \u5f20\u9753\u9896 \u5f20\u78a7\u6668 \u674e\u8363\u6d69 \u859b\u4e4b\u8c26 \u6bdb\u4e0d\u6613 \u8d75\u96f7 \u8bb8\u5d69 \u6c6a\u82cf\u6cf7 \u5f90\u4f73\u83b9 \u6768\u4e1e\u7433 \u738b\u529b\u5b8f \u9676\u5586 \u65b9\u5927\u540c \u8427\u656c\u817e \u6797\u5ba5\u5609 \u6768\u5b97\u7eac \u674e\u5b97\u76db \u5468\u534e\u5065 \u5f20\u4fe1\u54f2 \u5f20\u5b87 \u4f0d\u4f70 \u4efb\u8d24\u9f50 \u9f50\u79e6 \u9f50\u8c6b \u738b\u6770 \u8c2d\u548f\u9e9f \u5f20\u56fd\u8363 \u6885\u8273\u82b3 \u9648\u767e\u5f3a \u6797\u5b50\u7965 \u53f6\u5029\u6587 \u90d1\u4f0a\u5065 \u9648\u5c0f\u6625 \u53e4\u5de8\u57fa \u674e\u514b\u52e4 \u5bb9\u7956\u513f \u6768\u5343\u5b05 \u8c22\u5b89\u742a \u536b\u5170 \u4fa7\u7530 \u90d1\u4e2d\u57fa \u8bb8\u5fd7\u5b89 \u9ec4\u5bb6\u9a79 beyond \u4fe1\u4e50\u56e2 \u82cf\u6253\u7eff \u5434\u9752\u5cf0 \u544a\u4e94\u4eba \u8349\u4e1c\u6ca1\u6709\u6d3e\u5bf9 \u75db\u4ef0\u4e50\u961f \u75db\u4ef0 \u9ed1\u8c79\u4e50\u961f \u5510\u671d\u4e50\u961f \u65b0\u88e4\u5b50 \u9003\u8dd1\u8ba1\u5212 \u9a6c\u8d5b\u514b\u4e50\u961f \u9a6c\u8d5b\u514b \u9e7f\u5148\u68ee\u4e50\u961f \u8001\u738b\u4e50\u961f \u4e07\u80fd\u9752\u5e74\u65c5\u5e97 \u4e8c\u624b\u73ab\u7470 \u6734\u6811 \u8bb8\u5dcd \u6c6a\u5cf0 \u90d1\u94a7 \u5d14\u5065 \u7aa6\u552f \u7aa6\u9756\u7ae5 \u674e\u5065 \u5b8b\u51ac\u91ce \u9648\u7c92 \u6881\u535a \u90ed\u9876 \u674e\u5fd7 \u597d\u59b9\u59b9 \u623f\u4e1c\u7684\u732b \u9648\u695a\u751f \u5f20\u6770 \u5f20\u97f6\u6db5 \u738b\u5fc3\u51cc \u8427\u4e9a\u8f69 \u8521\u5065\u96c5 \u6234\u4f69\u59ae \u8303\u73ae\u742a \u8303\u6653\u8431 \u9648\u7eee\u8d1e \u5f20\u60ac \u5362\u5e7f\u4ef2 \u5468\u5174\u54f2 \u97e6\u793c\u5b89 \u5434\u514b\u7fa4 \u6f58\u73ae\u67cf \u7f57\u5fd7\u7965 \u6797\u5fd7\u70ab \u9ec4\u7eee\u73ca \u97e9\u7ea2 \u8c2d\u7ef4\u7ef4 \u8c2d\u6676 \u674e\u739f \u738b\u82e5\u7433 \u90b1\u632f\u54f2 \u66f2\u8096\u51b0 \u9a6c\u6770\u96ea \u738b\u5317\u8f66 \u68c9\u5b50 \u8fea\u514b\u725b\u4ed4 \u52a8\u529b\u706b\u8f66 \u7fbd\u6cc9 \u6c34\u6728\u5e74\u534e \u7b77\u5b50\u5144\u5f1f \u51e4\u51f0\u4f20\u5947 \u5927\u5f20\u4f1f \u82b1\u513f\u4e50\u961f \u98de\u513f\u4e50\u56e2 \u98de\u8f6e\u6d77 \u5357\u62f3\u5988\u5988 she s.h.e twins by2 tfboys \u65f6\u4ee3\u5c11\u5e74\u56e2 \u534e\u6668\u5b87 \u5468\u6df1 \u5355\u4f9d\u7eaf \u5218\u5b87\u5b81 \u6469\u767b\u5144\u5f1f \u9694\u58c1\u8001\u6a0a \u6d77\u6765\u963f\u6728 \u4efb\u7136 \u4e70\u8fa3\u6912\u4e5f\u7528\u5238 \u738b\u8d6b\u91ce \u989c\u4eba\u4e2d \u9648\u96ea\u51dd \u82b1\u7ca5 \u7a0b\u54cd \u5468\u7b14\u7545 \u674e\u5b87\u6625 \u5f20\u542b\u97f5 \u4f55\u6d01 \u5f26\u5b50 \u90c1\u53ef\u552f \u91d1\u5fd7\u6587 \u80e1\u5f66\u658c \u6c99\u5b9d\u4eae \u6768\u5764 \u5200\u90ce \u817e\u683c\u5c14 \u964d\u592e\u5353\u739b \u9093\u4e3d\u541b \u8d39\u7389\u6e05 \u8521\u7434 \u51e4\u98de\u98de \u5f90\u5c0f\u51e4 \u7f57\u5927\u4f51 \u7ae5\u5b89\u683c \u59dc\u80b2\u6052 \u5f20\u96e8\u751f \u5f20\u9707\u5cb3 \u70ed\u72d7 \u9648\u5347 \u9ec4\u54c1\u6e90 \u5ebe\u6f84\u5e86 \u5149\u826f \u54c1\u51a0 \u65e0\u5370\u826f\u54c1 \u963f\u675c \u963f\u4fe1 \u963f\u6851 a-lin alin \u9ec4\u4e3d\u73b2 \u6881\u548f\u742a \u90d1\u79c0\u6587 \u9648\u6167\u7433 \u9648\u6167\u5a34 \u738b\u7956\u8d24 \u5173\u6dd1\u6021 \u6797\u5fc6\u83b2 \u8f9b\u6653\u742a \u5f6d\u4f73\u6167 \u4e07\u82b3 \u8bb8\u8339\u82b8 \u6c5f\u8559 \u9ec4\u4e59\u73b2 \u5b5f\u5ead\u82c7 \u6f58\u8d8a\u4e91 \u8d75\u4f20 \u8d75\u548f\u534e \u9ec4\u97f5\u73b2 \u674e\u4ee3\u6cab \u5d14\u5929\u742a \u848b\u6566\u8c6a \u5b5f\u7ef4\u6765 \u9648\u6587\u975e \u5218\u529b\u626c \u9648\u52bf\u5b89 \u82ae\u6069 \u4e9a\u68ee \u6bd4\u8389 \u5f20\u8537 \u5170\u4e00\u4e09 \u51b7\u72d7\u513f \u4e8e\u6587\u6587 \u5173\u5586 \u831c\u62c9 \u9b4f\u5982\u8431 \u91d1\u739f\u5c90 \u53f6\u70ab\u6e05 \u8bb8\u9756\u97f5 \u5173\u8bd7\u654f \u68a6\u7530 \u5f20\u680b\u6881 \u674e\u6653\u4e1c \u5f20\u667a\u6210 \u5ead\u7af9 \u9648\u6d01\u4eea \u5f90\u826f \u6c6a\u4e1c\u57ce \u8a00\u627f\u65ed \u5468\u4f20\u96c4 \u5c0f\u521a \u6e38\u9e3f\u660e \u5f20\u6d2a\u91cf \u5deb\u542f\u8d24 \u738b\u4e2d\u5e73 \u90d1\u667a\u5316 \u9ad8\u660e\u9a8f \u9ad8\u8fdb \u5c0f\u6c88\u9633 \u5927\u58ee \u5e9e\u9f99 \u6768\u81e3\u521a \u90d1\u6e90 \u6b22\u5b50 \u516d\u54f2 \u51b7\u6f20 \u6d77\u9e23\u5a01 \u672c\u516e \u5f90\u8a89\u6ed5 \u80e1\u590f \u6797\u5fd7\u9896 \u82cf\u6709\u670b \u5434\u5947\u9686 \u5c0f\u864e\u961f \u8349\u8722 \u6e29\u62ff \u592a\u6781\u4e50\u961f \u8fbe\u660e\u4e00\u6d3e \u8f6f\u786c\u5929\u5e08 \u519c\u592b \u9648\u51a0\u5e0c \u8c22\u9706\u950b \u4f59\u6587\u4e50 \u738b\u5609\u5c14 \u8521\u5f90\u5764 \u9e7f\u6657 \u5434\u4ea6\u51e1 \u5f20\u827a\u5174 \u9ec4\u5b50\u97ec \u6613\u70ca\u5343\u73ba \u738b\u6e90 \u738b\u4fca\u51ef \u767d\u656c\u4ead \u6a80\u5065\u6b21 \u65f6\u4ee3\u5c11\u5e74\u56e2 \u56de\u6625\u4e39 \u6905\u5b50\u4e50\u56e2 \u68f1\u955c\u4e50\u961f \u68f1\u955c \u590f\u65e5\u5165\u4fb5\u4f01\u753b \u6a58\u5b50\u6d77 deca joins \u843d\u65e5\u98de\u8f66 \u50bb\u5b50\u4e0e\u767d\u75f4 \u5eb7\u58eb\u5766\u7684\u53d8\u5316\u7403 \u516b\u4e09\u592d \u8304\u5b50\u86cb \u4f0d\u4f70 \u8349\u5c6f\u56dd\u4ed4 \u7396\u58f9\u58f9 \u987d\u7ae5 \u86cb\u5821 \u5a03\u5a03 \u91d1\u667a\u5a1f \u9ec4\u5c0f\u7425 \u9ec4\u83ba\u83ba \u6797\u6167\u840d \u4f0a\u80fd\u9759 \u5f90\u6000\u94b0 \u674e\u5fc3\u6d01 \u6881\u548f\u742a \u90ed\u91c7\u6d01 \u90ed\u9759 \u4e01\u5f53 \u66fe\u6c9b\u6148 \u767d\u5b89 \u9b4f\u5982\u6600 \u827e\u6021\u826f \u5434\u6c76\u82b3 \u6301\u4fee \u9ad8\u5c14\u5ba3 \u674e\u53cb\u5ef7 \u9648\u96f6\u4e5d \u90b1\u950b\u6cfd \u516b\u4e09\u592d \u9e8b\u5148\u751f \u5b87\u5b99\u4eba \u65fa\u798f \u8131\u62c9\u5e93 1976 \u5f20\u4e09 \u718a\u4ed4 marz23 \u7406\u60f3\u6df7\u86cb \u9648\u534e \u67ef\u667a\u68e0 \u90d1\u5174 \u9648\u9e3f\u5b87 \u8c22\u6625\u82b1 \u7559\u58f0\u73a9\u5177 \u5c27\u5341\u4e09 \u8d30\u4f70 \u9a6c\u9814 \u7a0b\u74a7 \u9ebb\u56ed\u8bd7\u4eba \u58f0\u97f3\u73a9\u5177 \u4f4e\u82e6\u827e \u91ce\u5b69\u5b50 \u676d\u76d6 \u5e03\u8863\u4e50\u961f \u5e03\u8863 \u6881\u9f99 \u5f20\u695a \u4f55\u52c7 \u8001\u72fc \u53f6\u84d3 \u9ad8\u6653\u677e \u6c88\u5e86 \u7b60\u5b50 \u4e01\u8587 \u738b\u94ee\u4eae \u6ee1\u6c5f \u9ec4\u5f81 \u6ee1\u6587\u519b \u5b59\u6960 \u6768\u94b0\u83b9 \u6bdb\u5b81 \u674e\u6625\u6ce2 \u9648\u660e \u6797\u4f9d\u8f6e \u7518\u840d \u9648\u7433 \u7530\u9707 \u90a3\u82f1 \u5c60\u6d2a\u521a \u5218\u6b22 \u97e6\u552f \u6bdb\u963f\u654f \u674e\u5a1c \u5f6d\u4e3d\u5a9b \u5b8b\u7956\u82f1 \u848b\u5927\u4e3a \u960e\u7ef4\u6587 \u90c1\u94a7\u5251 \u6bb7\u79c0\u6885",
                    "taylor swift ed sheeran adele bruno mars maroon 5 coldplay beatles the beatles eagles queen michael jackson mj bon jovi guns n roses oasis radiohead nirvana u2 abba westlife backstreet boys bsb celine dion mariah carey whitney houston beyonce rihanna lady gaga katy perry justin bieber justin timberlake john legend john mayer jason mraz eric clapton stevie wonder elton john billy joel bob dylan john lennon david duffy amy winehouse norah jones sia sam smith charlie puth shawn mendes the weeknd dua lipa ariana grande billie eilish olivia rodrigo lana del rey imagine dragons onerepublic linkin park green day avril lavigne kelly clarkson christina aguilera britney spears pink p!nk alicia keys lenka carpenters the carpenters bee gees scorpions metallica aerosmith ub40 wham george michael frank sinatra nat king cole louis armstrong elvis presley ray charles bill withers kenny g richard marx bryan adams rod stewart sting the police dire straits pink floyd led zeppelin deep purple journey toto chicago air supply michael learns to rock mltr boyzone take that blue f4 exo bts blackpink bigbang iu \u4e2d\u5c9b\u7f8e\u96ea \u5b87\u591a\u7530\u5149 \u7c73\u6d25\u7384\u5e08 yoasobi \u4e45\u77f3\u8ba9 \u5742\u672c\u9f99\u4e00"};
            for (int i = 0; i < 2; i++) {
                for (String name : nameLists[i].split(" ")) {
                    if (!name.isEmpty()) {
                        set.add(ScoreUtil.normalizeTitle(name));
                    }
                }
            }
            for (String name : knownArtists) {
                set.add(ScoreUtil.normalizeTitle(name));
            }
            set.remove("");
            HashMap<String, ArrayList<String>> map = new HashMap<>();
            for (String[] aliases : artistAliases) {
                ArrayList<String> normalized = new ArrayList<>();
                for (String alias : aliases) {
                    normalized.add(ScoreUtil.normalizeTitle(alias));
                }
                // Each alias maps to all other aliases of the same artist.
                for (String alias : normalized) {
                    ArrayList<String> others = new ArrayList<>();
                    for (String other : normalized) {
                        if (!other.equals(alias)) {
                            others.add(other);
                        }
                    }
                    map.put(alias, others);
                }
            }
            aliasMap = map;
            artistSet = set;
            return set;
        }
    }

    public static String normalizeChord(String raw) {
        List<String> parts = splitNonEmpty(regexReplace(compilePattern("\\s+", false), raw, ""), "-—–~→转");
        StringBuilder builder = new StringBuilder();
        Pattern regex = compilePattern("^(降|升|[#b])?([A-Ga-g])([#b])?(m)?$", false);

        for (int i = 0; i < parts.size(); ++i) {
            String[] groups = matchGroups(regex, parts.get(i));
            if (groups == null) {
                return "";
            }

            String prefix = "";
            if (groups[1].equals("降") || groups[1].equals("b") || groups[3].equals("b")) {
                prefix = "b";
            }

            if (groups[1].equals("升") || groups[1].equals("#") || groups[3].equals("#")) {
                prefix = "#";
            }

            if (i > 0) {
                builder.append('-');
            }

            builder.append(prefix).append(groups[2].toUpperCase(Locale.ROOT)).append(groups[4]);
        }

        return builder.toString();
    }

    public static void parseSongLine(SongListParser context, String line, String parentArtist, boolean noSplit, boolean strictClean, int depth) {
        FeatureGate gate = (FeatureGate) context.source;
        line = cleanSongTitle(line, strictClean);
        if (line.isEmpty()) {
            return;
        }

        if (depth == 0 && !line.contains("《")) {
            List<String> pipeSegments = splitOutsideBrackets(line, "|");
            if (pipeSegments.size() >= 2) {
                int colonSegments = 0;
                int assignedSegments = 0;

                for (String seg : pipeSegments) {
                    if (seg.contains(":")) {
                        ++colonSegments;
                    }

                    if (isLikelyTitle(seg) || seg.contains(":")) {
                        ++assignedSegments;
                    }
                }

                if (colonSegments >= 1 && assignedSegments >= 2) {
                    for (String seg : pipeSegments) {
                        parseSongLine(context, seg, "", false, false, 1);
                    }

                    return;
                }
            }
        }

        String[] groups = matchGroups(compilePattern("^[\u3010\\[]\\s*([^\u3011\\]\\s:/|,\u3001]{1,8})\\s*[\u3011\\]]\\s*(\\S.*)$", false), line);
        String trackNumber;
        if (groups != null && !hasKeySuffix(groups[1]) && !groups[1].contains("原")) {
            trackNumber = !tags.contains(toLower(groups[1])) ? groups[1] : "";
            line = groups[2];
        }
        else {
            trackNumber = "";
        }

        int valueMarker = line.indexOf(58);
        int albumMarker = line.indexOf(12298);
        String[] labelGroups;
        if (albumMarker >= 0 && (valueMarker < 0 || valueMarker >= albumMarker)) {
            labelGroups = null;
        }
        else {
            labelGroups = matchGroups(compilePattern("^([^\\s:/|,\u3001()\\[\\]\u300a\u300b+]{1,10})\\s*:\\s*(.*)$", false), line);
        }

        if (labelGroups != null) {
            String attributeName = labelGroups[1];
            line = trimWhitespace(labelGroups[2]);
            String attrKey = toLower(attributeName);
            if (attrKey.equals("调") || attrKey.equals("key") || attrKey.equals("原调") || attrKey.equals("1")) {
                return;
            }

            if (tags.contains(attrKey)) {
                if (line.isEmpty()) {
                    return;
                }
            }
            else {
                if (line.isEmpty()) {
                    context.title = attributeName;
                    return;
                }

                if (!hasKeySuffix(line) && !line.equals("原调")) {
                    if (gate.supports(attributeName)) {
                        List<String> parts = splitOutsideBrackets(line, "/,、;|");
                        SongListParser partInfo = parseKeyInfo(parts.isEmpty() ? line : parts.get(0));
                        if (!gate.supports(trimPunctuation((String) partInfo.entries)) && !isLikelyTitle(line) && !line.contains("/")) {
                            line = attributeName + " - " + line;
                        }
                        else {
                            trackNumber = attributeName;
                        }
                    }
                    else {
                        trackNumber = attributeName;
                    }
                }
                else {
                    line = attributeName + " " + line;
                }
            }
        }
        else if (gate.isActive() && !noSplit && depth == 0 && !isLikelyTitle(line) && displayLength(line) <= 6 && !parentArtist.isEmpty() && isLikelyTitle(parentArtist) && !parentArtist.contains(":")
                && containsMatch(compilePattern("^[^\\s:/|,\u3001()\\[\\]\u3010\u3011\u300a\u300b+\\d-]+$", false), line) && !isKnownArtist(line) && !gate.supports(line)) {
            context.title = line;
            return;
        }

        for (String segment : splitSongs(line, gate)) {
            String seg = segment;
            SongMeta meta = new SongMeta();
            int albumStart = seg.indexOf(12298);
            int albumEnd = albumStart >= 0 ? seg.indexOf(12299, albumStart) : -1;
            String albumPart;
            if (albumStart >= 0 && albumEnd >= 0) {
                String artistPart = trimPunctuation(cleanSongTitle(seg.substring(0, albumStart), false));
                albumPart = seg.substring(albumEnd + 1);
                seg = seg.substring(albumStart + 1, albumEnd);
                if (!artistPart.isEmpty() && displayLength(artistPart) <= 12) {
                    if (isKnownArtist(artistPart)) {
                        meta.author = artistPart;
                    }
                    else {
                        meta.coverUrl = artistPart;
                    }
                }
            }
            else {
                albumPart = "";
            }

            ArrayList<String> bracketExtras = new ArrayList<>();
            seg = trimWhitespace(extractBrackets(seg, bracketExtras));
            if (!albumPart.isEmpty()) {
                for (String rawToken : splitByChars(extractBrackets(albumPart, bracketExtras), "|,、;/ ")) {
                    String token = trimPunctuation(rawToken);
                    if (token.isEmpty()) {
                        continue;
                    }

                    SongListParser info = parseKeyInfo(token);
                    String infoText = (String) info.entries;
                    if (infoText.isEmpty() && !((String) info.source).isEmpty()) {
                        if (meta.path.isEmpty() || meta.path.equals("原调")) {
                            meta.path = (String) info.source;
                        }
                        if (!((String) info.title).isEmpty() && meta.path.isEmpty()) {
                            meta.path = "原调";
                        }
                    }
                    else if (infoText.isEmpty() && !((String) info.title).isEmpty()) {
                        meta.songs.add((String) info.title);
                    }
                    else if (!token.equals("原调") && !token.equals("原")) {
                        if (containsMatch(versionPattern, token)) {
                            meta.songs.add(token);
                        }
                        else if (!containsMatch(tagPattern, token)) {
                            if (meta.author.isEmpty()) {
                                meta.author = token;
                            }
                            else {
                                meta.author = meta.author + " " + token;
                            }
                        }
                    }
                    else if (meta.path.isEmpty()) {
                        meta.path = "原调";
                    }
                }
            }

            List<String> verticalParts = splitOutsideBrackets(seg, "|");
            if (verticalParts.size() >= 2) {
                List<String> validParts = new ArrayList<>();

                for (String part : verticalParts) {
                    SongListParser partInfo = parseKeyInfo(part);
                    if (((String) partInfo.entries).isEmpty() && !((String) partInfo.source).isEmpty()) {
                        meta.path = (String) partInfo.source;
                    }
                    else if (part.equals("原调")) {
                        meta.path = "原调";
                    }
                    else {
                        validParts.add(part);
                    }
                }

                seg = joinWith(" - ", validParts);
            }

            SongListParser info = parseKeyInfo(seg);
            boolean noKey = ((String) info.source).isEmpty() && ((String) info.title).isEmpty();
            // Keys written in the middle of a line, e.g. "title key artist".
            boolean handled = false;
            if (noKey) {
                String[] keyGroups = matchGroups(compilePattern("^(.+?)\\s+((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)\\s*\u8c03?\\s+(\\S.*)$",
                        false), seg);
                if (keyGroups != null && !normalizeChord(keyGroups[2]).isEmpty()) {
                    boolean titleLongEnough = containsChinese(keyGroups[1]);
                    if (!titleLongEnough) {
                        int letters = 0;
                        int codePoint;
                        for (int i = 0; i < keyGroups[1].length(); i += Character.charCount(codePoint)) {
                            codePoint = keyGroups[1].codePointAt(i);
                            if (Character.isAlphabetic(codePoint)) {
                                ++letters;
                            }
                        }
                        titleLongEnough = letters >= 2;
                    }

                    if (titleLongEnough && (!keyGroups[2].equals("A") || containsChinese(keyGroups[1]) || containsChinese(keyGroups[3]))) {
                        info = new SongListParser(keyGroups[1], normalizeChord(keyGroups[2]), "");
                        String trailing = trimPunctuation(keyGroups[3]);
                        if (containsMatch(versionPattern, trailing)) {
                            meta.songs.add(trailing);
                        }
                        else if (!containsMatch(tagPattern, trailing) || isKnownArtist(trailing)) {
                            if (meta.author.isEmpty()) {
                                meta.author = trailing;
                            }
                        }
                        handled = true;
                    }
                }
            }

            if (!handled) {
                String[] keyGroups;
                if (noKey && (keyGroups = matchGroups(compilePattern("^(.*[\\u4e00-\\u9fff])((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)\\s+([\\u4e00-\\u9fff].*)$",
                        false), seg)) != null && !normalizeChord(keyGroups[2]).isEmpty()) {
                    info = new SongListParser(keyGroups[1], normalizeChord(keyGroups[2]), "");
                    String trailing = trimPunctuation(keyGroups[3]);
                    if (containsMatch(versionPattern, trailing)) {
                        meta.songs.add(trailing);
                    }
                    else if (meta.author.isEmpty()) {
                        meta.author = trailing;
                    }
                }
                else if (noKey && (keyGroups = matchGroups(compilePattern("^(.*[\\u4e00-\\u9fff])\\s*((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)\\s*\u8c03?\\s*[-\u2014\u2013_\u00b7]\\s*([^\\s-].*)$",
                        false), seg)) != null && !normalizeChord(keyGroups[2]).isEmpty() && ((String) parseKeyInfo(keyGroups[3]).source).isEmpty()) {
                    info = new SongListParser(keyGroups[1], normalizeChord(keyGroups[2]), "");
                    String trailing = trimPunctuation(keyGroups[3]);
                    if (meta.author.isEmpty() && (!containsMatch(tagPattern, trailing) || isKnownArtist(trailing))) {
                        meta.author = trailing;
                    }
                }
                else if (noKey) {
                    keyGroups = matchGroups(compilePattern("^((?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*)\\s*\u8c03?\\s+(\\S.*)$",
                            false), seg);
                    if (keyGroups != null && !normalizeChord(keyGroups[1]).isEmpty() && (containsChinese(keyGroups[2]) || displayLength(keyGroups[1]) >= 2)
                            && (!keyGroups[1].equals("A") || containsChinese(keyGroups[2]))) {
                        info = new SongListParser(keyGroups[2], normalizeChord(keyGroups[1]), "");
                    }
                }
            }

            if (!((String) info.source).isEmpty()) {
                if (meta.path.isEmpty() || meta.path.equals("原调")) {
                    meta.path = (String) info.source;
                }
            }
            else if (((String) info.title).equals("原调") && meta.path.isEmpty()) {
                meta.path = "原调";
            }

            if (!((String) info.title).isEmpty() && !((String) info.title).equals("原调")) {
                meta.songs.add((String) info.title);
            }

            seg = (String) info.entries;
            if (!((String) info.source).isEmpty()) {
                String[] genderGroups = matchGroups(compilePattern("^(.*[^\\s])\\s+([\u7537\u5973])(?:\u8c03|\u58f0|\u751f|[Kk][Ee][Yy])?$", false), seg);
                if (genderGroups != null) {
                    String gender = genderGroups[2];
                    meta.songs.add(gender + "调");
                    seg = genderGroups[1];
                }
            }

            for (String extra : bracketExtras) {
                for (String rawToken : splitByChars(extra, ",、;/|")) {
                    String token = trimChars(rawToken, " :-—");
                    if (token.isEmpty()) {
                        continue;
                    }

                    String lower = toLower(token).replace(" ", "");
                    if (lower.equals("原") || lower.equals("原调") || lower.equals("原key") || lower.equals("原k")) {
                        if (meta.path.isEmpty()) {
                            meta.path = "原调";
                        }
                        continue;
                    }

                    SongListParser tokenInfo = parseKeyInfo(token);
                    String keyText = (String) tokenInfo.entries;
                    String keyTextLower = toLower(keyText);
                    if (keyText.isEmpty() || keyTextLower.equals("原调") || keyTextLower.equals("调") || keyTextLower.equals("key") || keyTextLower.equals("转")) {
                        if (!((String) tokenInfo.source).isEmpty()) {
                            if (meta.path.isEmpty() || meta.path.equals("原调")) {
                                meta.path = (String) tokenInfo.source;
                            }

                            continue;
                        }

                        if (!((String) tokenInfo.title).isEmpty()) {
                            meta.songs.add((String) tokenInfo.title);
                            continue;
                        }
                    }

                    if (containsMatch(compilePattern("^(?:\u7537|\u5973)(?:\u8c03|key)?\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?(?:\\s*(?:-|\u2014|\u2013|~|\u2192|\u8f6c)\\s*(?:\u964d|\u5347|[#b])?[A-G](?:[#b](?![A-Za-z]))?m?)*$",
                            false), token)) {
                        continue;
                    }

                    if (isKnownArtist(token)) {
                        if (meta.author.isEmpty()) {
                            meta.author = token;
                        }
                        continue;
                    }

                    if (containsMatch(versionPattern, token)) {
                        String baseArtist = regexReplace(compilePattern("(?:\u7684)?(?:live|\u73b0\u573a|\u6f14\u5531\u4f1a|\u7248\u672c?|\u7ffb\u5531|cover)+$", true), token, "");
                        baseArtist = trimWhitespace(baseArtist);
                        if (!baseArtist.equals(token) && isKnownArtist(baseArtist) && meta.author.isEmpty()) {
                            meta.author = baseArtist;
                        }

                        meta.songs.add(token);
                        continue;
                    }

                    if (containsMatch(tagPattern, token) || displayLength(token) > 14 || !meta.author.isEmpty()) {
                        continue;
                    }

                    meta.author = token;
                }
            }

            String stripped = regexReplace(compilePattern("[#\\s]+$", false), seg, "");
            String baseTitle = trimPunctuation(regexReplace(compilePattern("#[a-z]{1,3}$", false), stripped, ""));
            String[] versionGroups = matchGroups(compilePattern("^(.+?)\\s+(\\S*(?:\u7248|live|\u73b0\u573a))$", true), baseTitle);
            if (versionGroups != null && (containsChinese(versionGroups[1]) || displayLength(versionGroups[1]) >= 3)) {
                String version = regexReplace(compilePattern("(?:\u7248\u672c?|live|\u73b0\u573a)+$", true), versionGroups[2], "");
                if (!version.isEmpty()
                        && !containsMatch(compilePattern("^(?:\u539f|\u7537|\u5973|\u65b0|\u65e7|\u8001|\u5b8c\u6574|\u6447\u6eda|\u6292\u60c5|\u6162|\u5feb|\u7ca4\u8bed|\u56fd\u8bed)+$", false), version)
                        && meta.author.isEmpty()) {
                    meta.author = version;
                }

                meta.songs.add(versionGroups[2]);
                baseTitle = versionGroups[1];
            }

            if (!containsChinese(baseTitle)) {
                String[] byGroups = matchGroups(compilePattern("^(.+?)\\s+by\\s+(.+)$", true), baseTitle);
                if (byGroups != null && meta.author.isEmpty()) {
                    baseTitle = byGroups[1];
                    meta.author = trimPunctuation(byGroups[2]);
                }
            }

            List<String> artistParts = new ArrayList<>();
            for (String rawPart : splitByChars(baseTitle, "-—–_·~/")) {
                String part = trimPunctuation(rawPart);
                if (!part.isEmpty()) {
                    artistParts.add(part);
                }
            }

            if (artistParts.size() >= 3 && !containsChinese(baseTitle)) {
                artistParts = new ArrayList<>();
                artistParts.add(baseTitle);
            }

            // A short chord-like part after the first one is taken as the key.
            if (artistParts.size() >= 2 && meta.path.isEmpty()) {
                int keyIndex = -1;

                for (int i = 0; i < artistParts.size(); ++i) {
                    String part = artistParts.get(i);
                    boolean hasUppercase = !normalizeChord(part).isEmpty() && displayLength(part) <= 3;
                    if (hasUppercase && Character.isUpperCase(part.isEmpty() ? -1 : part.codePointAt(0)) || part.startsWith("b") && hasUppercase) {
                        keyIndex = i;
                        break;
                    }
                }

                if (keyIndex > 0) {
                    meta.path = normalizeChord(artistParts.get(keyIndex));
                    artistParts.remove(keyIndex);
                }
            }

            if (artistParts.size() == 1) {
                List<String> seps = splitNonEmpty(artistParts.get(0), " ");
                int size = seps.size();
                if (size >= 2) {
                    boolean allCjk = true;

                    for (String s : seps) {
                        if (!containsChinese(s)) {
                            allCjk = false;
                            break;
                        }
                    }

                    int lastIndex = size - 1;
                    String lastToken = seps.get(lastIndex);
                    if (!allCjk && (!containsChinese(seps.get(0)) || size != 2)
                            && (size != 2 || !containsChinese(seps.get(1)) || !isKnownArtist(seps.get(0)))) {
                        if (containsChinese(lastToken) && !containsChinese(joinWith("", seps.subList(0, lastIndex)))) {
                            artistParts = new ArrayList<>(Arrays.asList(joinWith(" ", seps.subList(0, lastIndex)), lastToken));
                        }
                        else if (containsChinese(seps.get(0)) && !containsChinese(joinWith("", seps.subList(1, size)))) {
                            artistParts = new ArrayList<>(Arrays.asList(seps.get(0), joinWith(" ", seps.subList(1, size))));
                        }
                    }
                    else {
                        artistParts = new ArrayList<>(Arrays.asList(seps.get(0), joinWith(" ", seps.subList(1, size))));
                    }
                }
            }

            if (artistParts.isEmpty()) {
                meta = null;
            }
            else {
                if (artistParts.size() >= 2) {
                    String songName = artistParts.get(0);
                    String artistName = joinWith(" ", artistParts.subList(1, artistParts.size()));
                    if (isKnownArtist(artistParts.get(0)) && !isKnownArtist(artistParts.get(1))) {
                        songName = joinWith(" ", artistParts.subList(1, artistParts.size()));
                        artistName = artistParts.get(0);
                    }
                    else if (artistParts.size() >= 3 && isKnownArtist(artistParts.get(1))) {
                        songName = artistParts.get(0);
                        artistName = artistParts.get(1);
                    }

                    meta.title = songName;
                    if (meta.author.isEmpty() || !meta.author.contains(artistName) && !isKnownArtist(meta.author)) {
                        meta.author = artistName;
                    }
                }
                else {
                    meta.title = artistParts.get(0);
                }

                if (meta.title.contains("+") || meta.title.contains("&")) {
                    ArrayList<String> srcParts = new ArrayList<>();
                    for (String rawSrc : splitByChars(meta.title, "+&")) {
                        String src = trimPunctuation(rawSrc);
                        if (!src.isEmpty()) {
                            srcParts.add(src);
                        }
                    }

                    if (srcParts.size() >= 2 && containsChinese(meta.title)) {
                        meta.folders = srcParts;
                    }
                }

                meta.title = trimWhitespace(meta.title);
                meta.author = trimPunctuation(meta.author);
                if (!isKnownArtist(meta.author)
                        && containsMatch(compilePattern("\u5b89\u53ef|\u8fd4\u573a|\u5907\u9009|\u5907\u7528|\u5f00\u573a|\u7ed3\u5c3e|\u6536\u5c3e|\u538b\u8f74|\u5f85\u5b9a|\u672a\u5b9a|\u70b9\u6b4c|\u52a0\u6b4c|\u65b0\u6b4c|[\u5347\u964d].*(?:key|\u8c03|\u534a\u97f3|\\d)|\u534a\u97f3|key$|\u5408\u5531|\u5bf9\u5531|\u5168\u4f53|\u6240\u6709\u4eba|\u4f34\u594f|\u6ca1\u8c31|\u6709\u8c31|\u627e\u8c31|pgm|^[\\d\\s:.]+$",
                        true), meta.author)) {
                    meta.author = "";
                }

                if (!meta.title.isEmpty() && displayLength(meta.title) <= 40) {
                    // The title needs at least one ideograph, letter, mark or digit.
                    boolean validTitle = false;
                    int codePoint;
                    for (int i = 0; i < meta.title.length(); i += Character.charCount(codePoint)) {
                        codePoint = meta.title.codePointAt(i);
                        int type = Character.getType(codePoint);
                        if (isCjkCodePoint(codePoint) || type >= 1 && type <= 8 || type == 9) {
                            validTitle = true;
                            break;
                        }
                    }

                    if (!validTitle || displayLength(meta.title) == 1 && !containsChinese(meta.title)) {
                        meta = null;
                    }
                }
                else {
                    meta = null;
                }
            }

            if (meta != null) {
                if (meta.coverUrl.isEmpty()) {
                    meta.coverUrl = trackNumber.isEmpty() ? (String) context.title : trackNumber;
                }

                ((List<SongMeta>) context.entries).add(meta);
            }
        }
    }

    public static int displayLength(String text) {
        int length = 0;
        int i = 0;

        for (int codePoint = 0; i < text.length(); i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (i == 0 || !isModifier(codePoint)) {
                ++length;
            }
        }

        return length;
    }

    public static int[] toCodePoints(String text) {
        return text.codePoints().toArray();
    }

    public static String[] matchGroups(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        if (!matcher.find()) {
            return null;
        }
        else {
            String[] groups = new String[matcher.groupCount() + 1];

            for (int i = 0; i < groups.length; ++i) {
                String group = matcher.group(i);
                groups[i] = group == null ? "" : group;
            }

            return groups;
        }
    }

    public static boolean containsMatch(Pattern pattern, String line) {
        return pattern.matcher(line).find();
    }

    public static boolean containsChinese(String line) {
        int i = 0;

        for (int codePoint = 0; i < line.length(); i += Character.charCount(codePoint)) {
            codePoint = line.codePointAt(i);
            if (isCjkCodePoint(codePoint)) {
                return true;
            }
        }

        return false;
    }

    // True when the text carries a key annotation, also one inside brackets.
    public static boolean isLikelyTitle(String content) {
        boolean hasKey = true;
        if (((String) parseKeyInfo(content).source).isEmpty() && !content.contains("原调") && !containsMatch(compilePattern("原\\s*key", true), content)) {
            String unbracketed = trimWhitespace(regexReplace(compilePattern("[(\\[【)\\]】]", false), content, " "));
            if (unbracketed.equals(content) || ((String) parseKeyInfo(unbracketed).source).isEmpty()) {
                hasKey = false;
            }
        }

        return hasKey;
    }

    public static boolean isAsciiLetter(int codePoint) {
        return codePoint >= 97 && codePoint <= 122 || codePoint >= 65 && codePoint <= 90;
    }

    public static boolean isCjkCodePoint(int codePoint) {
        return codePoint >= 13312 && codePoint <= 40959 || codePoint >= 12352 && codePoint <= 12543 || codePoint >= 44032 && codePoint <= 55215 || codePoint >= 63744 && codePoint <= 64255 || codePoint >= 131072 && codePoint <= 195103;
    }

    public static boolean isModifier(int codePoint) {
        if (codePoint < 768) {
            return false;
        }
        else {
            int type = Character.getType(codePoint);
            return type >= 6 && type <= 8 || codePoint == 8204 || codePoint == 8205 || codePoint == 65438 || codePoint == 65439 || codePoint >= 127995 && codePoint <= 127999 || codePoint >= 917536 && codePoint <= 917631;
        }
    }

    public static boolean hasKeySuffix(String line) {
        line = regexReplace(compilePattern("调$", false), line, "");
        return !normalizeChord(line).isEmpty();
    }

    public static boolean isKnownArtist(String artist) {
        return loadArtistNames().contains(ScoreUtil.normalizeTitle(artist));
    }

    public static boolean isSpaceCodePoint(int codePoint) {
        return codePoint == 32 || codePoint >= 9 && codePoint <= 13 || codePoint == 133 || codePoint == 160 || codePoint == 5760 || codePoint >= 8192 && codePoint <= 8202 || codePoint == 8232
                || codePoint == 8233 || codePoint == 8239 || codePoint == 8287 || codePoint == 12288;
    }

    public static String joinWith(String separator, List<String> values) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < values.size(); ++i) {
            if (i > 0) {
                builder.append(separator);
            }

            builder.append(values.get(i));
        }

        return builder.toString();
    }

    public static String toLower(String string) {
        return string.toLowerCase(Locale.ROOT);
    }

    public static String extractBrackets(String line, ArrayList<String> extras) {
        Pattern bracketPattern;
        String[] groups;
        for (bracketPattern = compilePattern("[(\\[【]([^)\\]】(\\[【]*)[)\\]】]", false); (groups = matchGroups(bracketPattern, line)) != null; line = line.replace(groups[0], " ")) {
            extras.add(groups[1]);
        }

        Matcher trailingMatcher = compilePattern("[(\\[【]([^)\\]】]*)$", false).matcher(line);
        if (trailingMatcher.find()) {
            extras.add(trailingMatcher.group(1));
            line = line.substring(0, trailingMatcher.start());
        }

        line = line.replace(")", " ");
        line = line.replace("】", " ");
        line = line.replace("]", " ");
        return line;
    }

    public static Pattern compilePattern(String regex, boolean caseInsensitive) {
        String key = caseInsensitive ? regex + '\u0001' + 'i' : regex;

        synchronized (patternCache) {
            Pattern value = patternCache.get(key);
            if (value == null) {
                int flags = regexFlags | (caseInsensitive ? 66 : 0);
                value = Pattern.compile(regex, flags);
                patternCache.put(key, value);
            }

            return value;
        }
    }

    public static ArrayList<String> splitSongs(String line, FeatureGate gate) {
        Matcher matcher = compilePattern("《[^》]+》[^《]*", false).matcher(line);
        List<int[]> titleRanges = new ArrayList<>();
        while (matcher.find()) {
            titleRanges.add(new int[]{matcher.start(), matcher.end()});
        }

        ArrayList<String> results = new ArrayList<>();
        if (titleRanges.size() >= 2) {
            String body = line.substring(0, titleRanges.get(0)[0]);

            for (int i = 0; i < titleRanges.size(); ++i) {
                results.add((i == 0 ? body : "") + line.substring(titleRanges.get(i)[0], titleRanges.get(i)[1]));
            }

            return results;
        }

        if (titleRanges.size() == 1) {
            results.add(line);
            return results;
        }

        ArrayList<String> bodies = new ArrayList<>();
        bodies.add(line);
        ArrayList<String> chained = new ArrayList<>();
        for (String rawBody : splitByString(line, " 接 ")) {
            String body = trimWhitespace(rawBody);
            if (!body.isEmpty()) {
                chained.add(body);
            }
        }

        if (chained.size() >= 2) {
            for (String body : chained) {
                results.addAll(splitSongs(body, gate));
            }

            return results;
        }

        ArrayList<String> pipeParts = splitOutsideBrackets(line, "|");
        if (pipeParts.size() >= 2) {
            int keyPresent = 0;
            boolean valuePresent = false;

            for (String part : pipeParts) {
                if (isLikelyTitle(part)) {
                    ++keyPresent;
                }

                if (part.contains(":")) {
                    valuePresent = true;
                }
            }

            if (keyPresent >= 2 || valuePresent) {
                bodies = pipeParts;
            }
        }

        for (String body : bodies) {
            ArrayList<String> split = new ArrayList<>();
            split.add(body);
            ArrayList<String> lines = splitOutsideBrackets(body, "、,;");
            if (lines.size() >= 2) {
                split = lines;
            }

            List<String> values = new ArrayList<>();

            for (String left : split) {
                List<String> slashes = new ArrayList<>();

                for (String slash : splitOutsideBrackets(left, "/")) {
                    if (!slashes.isEmpty() && (hasKeySuffix(slash) || slash.equals("原调"))) {
                        int p = slashes.size() - 1;
                        slashes.set(p, slashes.get(p) + " " + slash);
                    }
                    else {
                        slashes.add(slash);
                    }
                }

                if (slashes.size() == 1 && !slashes.get(0).equals(left)) {
                    values.add(slashes.get(0).replace("/", " - "));
                    continue;
                }

                boolean splitPair = slashes.size() == 2 && !isLikelyTitle(slashes.get(1)) && (isKnownArtist(trimPunctuation(slashes.get(1))) || gate.isActive() && !gate.supports(trimPunctuation(slashes.get(1))));
                if (slashes.size() == 2 && isLikelyTitle(slashes.get(0)) && splitPair && split.size() == 1) {
                    String kText = (String) parseKeyInfo(slashes.get(0)).entries;
                    values.add(kText + " / " + slashes.get(1) + " " + slashes.get(0).substring(Math.min(kText.length(), slashes.get(0).length())));
                }
                else if (slashes.size() >= 3 || slashes.size() == 2 && (isLikelyTitle(slashes.get(0)) || split.size() > 1)) {
                    values.addAll(slashes);
                }
                else if (slashes.size() == 2 && !isKnownArtist(trimPunctuation((String) parseKeyInfo(slashes.get(1)).entries)) && !isKnownArtist(trimPunctuation(slashes.get(0)))
                        && gate.supports(trimPunctuation(slashes.get(0))) && gate.supports(trimPunctuation((String) parseKeyInfo(slashes.get(1)).entries))) {
                    values.addAll(slashes);
                }
                else {
                    values.add(joinWith(" / ", slashes));
                }
            }

            for (String aValue : values) {
                List<String> words = splitNonEmpty(aValue, " ");
                if (gate.isActive() && words.size() >= 2 && !isLikelyTitle(aValue) && !aValue.contains("(")) {
                    boolean allValid = true;

                    for (String word : words) {
                        if (!containsChinese(word) || displayLength(word) < 2 || isKnownArtist(word) || !gate.supports(word)) {
                            allValid = false;
                            break;
                        }
                    }

                    if (allValid) {
                        results.addAll(words);
                        continue;
                    }
                }

                String trimmed = regexReplace(compilePattern("[#b\\s]+$", false), aValue, "");
                if (trimmed.isEmpty()) {
                    trimmed = aValue;
                }

                int length = trimmed.length();
                List<Integer> splitPoints = new ArrayList<>();
                List<int[]> keyMatches = new ArrayList<>();
                Matcher chordMatcher = chordPattern.matcher(trimmed);
                while (chordMatcher.find()) {
                    int start = chordMatcher.start();
                    int end = chordMatcher.end();
                    if (start <= 0) {
                        continue;
                    }

                    char before = trimmed.charAt(start - 1);
                    if (Character.isSurrogate(before)) {
                        before = ' ';
                    }

                    boolean hasNext = end < length;
                    char after;
                    if (hasNext) {
                        after = trimmed.charAt(end);
                        if (Character.isSurrogate(after)) {
                            after = ' ';
                        }
                    }
                    else {
                        after = '\0';
                    }

                    boolean separatedBefore = before == ' ' || isCjkCodePoint(before) || ")]】》".indexOf(before) >= 0;
                    boolean separatedAfter = !hasNext || after == ' ' || isCjkCodePoint(after) || "([【".indexOf(after) >= 0;
                    if (separatedBefore && separatedAfter) {
                        String chord = chordMatcher.group(1);
                        // "A" or "Am" between two words is an ordinary word, not a key.
                        if ((chord.equals("A") || chord.equals("Am")) && before == ' ' && hasNext && after == ' ') {
                            String leftText = trimWhitespace(trimmed.substring(0, start));
                            String rightText = trimWhitespace(trimmed.substring(end));
                            if (!leftText.isEmpty() && isAsciiLetter(leftText.charAt(leftText.length() - 1)) && !rightText.isEmpty() && isAsciiLetter(rightText.charAt(0))) {
                                continue;
                            }
                        }

                        keyMatches.add(new int[]{start, end, isCjkCodePoint(before) && hasNext && isCjkCodePoint(after) ? 1 : 0});
                    }
                }

                List<String> pieces = new ArrayList<>();
                pieces.add(aValue);
                if (!keyMatches.isEmpty()) {
                    String tail = trimWhitespace(trimmed.substring(keyMatches.get(keyMatches.size() - 1)[1]));
                    boolean tailIsBracket = tail.isEmpty() || tail.startsWith("(") || tail.startsWith("[") || tail.startsWith("【");
                    int previousEnd = 0;

                    for (int j = 0; j < keyMatches.size(); ++j) {
                        int[] keyMatch = keyMatches.get(j);
                        String beforeKey = trimmed.substring(previousEnd, keyMatch[0]);
                        int cjkCount = 0;
                        int codePoint;
                        for (int k = 0; k < beforeKey.length(); k += Character.charCount(codePoint)) {
                            codePoint = beforeKey.codePointAt(k);
                            if (isCjkCodePoint(codePoint)) {
                                ++cjkCount;
                            }
                        }

                        boolean hasTitle;
                        if (cjkCount < 1) {
                            int letters = 0;
                            int letterCodePoint;
                            for (int k = 0; k < beforeKey.length(); k += Character.charCount(letterCodePoint)) {
                                letterCodePoint = beforeKey.codePointAt(k);
                                if (Character.isAlphabetic(letterCodePoint)) {
                                    ++letters;
                                }
                            }
                            hasTitle = letters >= 2;
                        }
                        else {
                            hasTitle = true;
                        }

                        boolean isLast = j == keyMatches.size() - 1;
                        if (hasTitle && (!isLast || !tailIsBracket) && (tailIsBracket && keyMatches.size() >= 2 || keyMatch[2] == 1)) {
                            splitPoints.add(keyMatch[1]);
                        }

                        previousEnd = keyMatch[1];
                    }

                    if (!splitPoints.isEmpty() && !gate.supports(trimPunctuation((String) parseKeyInfo(trimmed).entries))) {
                        pieces = new ArrayList<>();
                        int pieceStart = 0;

                        for (int point : splitPoints) {
                            String piece = trimWhitespace(trimmed.substring(pieceStart, point));
                            if (!piece.isEmpty()) {
                                pieces.add(piece);
                            }
                            pieceStart = point;
                        }

                        String piece = trimWhitespace(aValue.substring(pieceStart));
                        if (!piece.isEmpty()) {
                            pieces.add(piece);
                        }
                    }
                }

                results.addAll(pieces);
            }
        }

        return results;
    }

    // Splits a trailing key off the text: (text, key, tag).
    public static SongListParser parseKeyInfo(String line) {
        Matcher matcher = keyPattern.matcher(line);
        if (matcher.find()) {
            int start = matcher.start();
            int keyStart = matcher.start(2);
            boolean hasBefore = start > 0;
            char before = hasBefore ? line.charAt(start - 1) : '\0';
            boolean hasPrefix = start != keyStart;
            String key = matcher.group(2);
            boolean separated = !hasBefore || before == ' ' || isCjkCodePoint(before)
                    || ")]】》(（[【|:-—–_/,、·~".indexOf(before) >= 0 || hasPrefix || key.startsWith("#");
            if (separated && !normalizeChord(key).isEmpty()) {
                String title = trimWhitespace(line.substring(0, start));
                boolean ambiguousWord = (key.equals("Am") || key.equals("A") || key.equals("Em") || key.equals("Be")) && !title.isEmpty()
                        && isAsciiLetter(title.charAt(title.length() - 1)) && key.length() == 2;
                if (!ambiguousWord) {
                    return new SongListParser(title, normalizeChord(key), matcher.start(1) < 0 ? "" : "原调");
                }
            }
        }

        Matcher trailingMatcher = trailingKeyPattern.matcher(line);
        if (trailingMatcher.find()) {
            String key = trailingMatcher.group(1);
            String spacedKey = trailingMatcher.group(2);
            if (key == null || key.isEmpty()) {
                key = spacedKey == null ? "" : spacedKey;
            }

            return new SongListParser(trimWhitespace(line.substring(0, trailingMatcher.start())), normalizeChord(key), "");
        }

        Matcher originalMatcher = originalKeyPattern.matcher(line);
        if (originalMatcher.find()) {
            String marker = toLower(regexReplace(compilePattern("\\s+", false), originalMatcher.group(1), ""));
            String title = trimWhitespace(line.substring(0, originalMatcher.start()));
            if (marker.startsWith("原")) {
                return new SongListParser(title, "原调", "");
            }

            return new SongListParser(title, "", marker.startsWith("男") ? "男调" : "女调");
        }

        return new SongListParser(line, "", "");
    }

    public static ArrayList<String> splitByChars(String line, String separators) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;

        for (int i = 0; i < line.length(); ++i) {
            if (separators.indexOf(line.charAt(i)) >= 0) {
                parts.add(line.substring(start, i));
                start = i + 1;
            }
        }

        parts.add(line.substring(start));
        return parts;
    }

    public static ArrayList<String> splitNonEmpty(String line, String separators) {
        ArrayList<String> values = new ArrayList<>();

        for (String part : splitByChars(line, separators)) {
            if (!part.isEmpty()) {
                values.add(part);
            }
        }

        return values;
    }

    public static ArrayList<String> splitByString(String line, String separator) {
        ArrayList<String> results = new ArrayList<>();
        int index = 0;

        while (true) {
            int last = line.indexOf(separator, index);
            if (last < 0) {
                results.add(line.substring(index));
                return results;
            }

            results.add(line.substring(index, last));
            index = last + separator.length();
        }
    }

    public static ArrayList<String> splitOutsideBrackets(String line, String separators) {
        List<String> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        int length = line.length();
        int depth = 0;

        for (int i = 0; i < length; ++i) {
            char ch = line.charAt(i);
            if ("([【《".indexOf(ch) >= 0) {
                // Only count an opening bracket that is closed later on.
                boolean closed = false;

                for (int i2 = i + 1; i2 < length; ++i2) {
                    if (")]】》".indexOf(line.charAt(i2)) >= 0) {
                        closed = true;
                        break;
                    }
                }

                if (closed) {
                    ++depth;
                }
            }

            if (")]】》".indexOf(ch) >= 0) {
                --depth;
                depth = Math.max(0, depth);
            }

            if (depth == 0 && separators.indexOf(ch) >= 0) {
                result.add(builder.toString());
                builder.setLength(0);
            }
            else {
                builder.append(ch);
            }
        }

        result.add(builder.toString());
        ArrayList<String> values = new ArrayList<>();

        for (String value : result) {
            value = trimWhitespace(value);
            if (!value.isEmpty()) {
                values.add(value);
            }
        }

        return values;
    }
}
