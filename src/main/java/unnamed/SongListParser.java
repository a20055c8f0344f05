/*
 * Turns pasted setlist text into library matches. The (ArrayList, HashMap) constructor builds a
 * TextNormalizer index over library titles and paths and keeps it in source. parseSongList casts
 * source to that type, so it must run on such an instance. It cleans the text, filters out lines
 * that are not songs, has SongListParser2.parseSongLine fill an intermediate holder, then looks up
 * each entry in the index. The int and three-String constructors reuse the class as a plain
 * holder, so the types in entries, source and title depend on the constructor.
 */
package unnamed;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses pasted song-list text against the library index. Depending on the
 * constructor it also serves as a holder for parse results or three values.
 */
public final class SongListParser {

    /**
     * Typed loosely because each constructor stores something different here: a list for the int
     * and index constructors, a String for the three-String one.
     */
    public final Serializable entries;
    public Object source;
    public Serializable title;

    /**
     * Kind 1 sets title to an empty string and puts lists in entries and source. Kind 3 sets title
     * and entries the same way but leaves source null. Any other kind makes all three fields empty
     * lists. parseSongList uses kind 1 for its result and kind 3 for its intermediate holder.
     */
    public SongListParser(int kind) {
        if (kind != 1) {
            if (kind != 3) {
                entries = new ArrayList<>();
                source = new ArrayList<>();
                title = new ArrayList<>();
                return;
            }
            title = "";
            entries = new ArrayList<>();
            return;
        }
        title = "";
        entries = new ArrayList<>();
        source = new ArrayList<>();
    }

    /**
     * Cleans a pasted song line down to its song name: drops bracketed notes,
     * list numbering, text after a separator and a trailing key signature.
     *
     * @return {@code self} when it is non-empty, otherwise the cleaned name
     */
    public static String extractChord(String text, String self) {
        // A non-empty self skips all cleaning, so text is ignored in that case.
        if (self != null && !self.isEmpty()) {
            return self;
        }
        String chord = "";
        // Null text counts as empty, and a fixed marker substring is removed before any other
        // step.
        String cleaned = (text == null ? "" : text).replace("\uff08\u70b9\u6b4c\uff09", "");
        // Each bracketed span, in any of the listed bracket pairs, becomes one space, so bracketed
        // notes never reach the name.
        String noBrackets = SongListParser2.regexReplace(
                SongListParser2.compilePattern("[\uff08(\\[\u3010][^\uff09)\\]\u3011]*[\uff09)\\]\u3011]", false),
                cleaned, " ");
        ArrayList parts = SongListParser2.splitByChars(noBrackets, "-\u2014\uff0d_");
        // Only the first piece from splitByChars is kept; an empty split falls back to the whole
        // bracket-free text.
        String head = !parts.isEmpty() ? (String) parts.get(0) : noBrackets;
        // Strips a leading list number (one to three digits, or one character of a numbered range)
        // with an optional separator, then turns both colon forms into spaces.
        String name = SongListParser2.regexReplace(
                SongListParser2.compilePattern("^\\s*(\\d{1,3}|[\u2460-\u2473])\\s*[\\.\u3001\uff0e:\uff1a)\uff09]?\\s*", false),
                head, "")
                .replace("\uff1a", " ").replace(":", " ");
        // title may be wrapped in 《 》
        int open = name.indexOf(12298);
        int close;
        // close is searched only from open onward, so a closing mark before the opening one is
        // never paired.
        if (open >= 0) {
            close = name.indexOf(12299, open);
        } else {
            close = -1;
        }
        String rest;
        // Without a complete pair, the name ends at the first bar character and rest holds the bar
        // and everything after it; "Song|C" gives name "Song" and rest "|C". With no bar, rest is
        // empty.
        if (open < 0 || close < 0) {
            int bar = -1;
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) == '\uff5c' || name.charAt(i) == '|') {
                    bar = i;
                    break;
                }
            }
            if (bar >= 0) {
                rest = name.substring(bar);
                name = name.substring(0, bar);
            } else {
                rest = "";
            }
        } else {
            // With a pair, the name is the text between the marks and rest is what follows the
            // closing mark; text before the opening mark is dropped.
            rest = name.substring(close + 1);
            open++;
            name = name.substring(open, close);
        }
        // Matches a whole key token: an optional prefix, a note letter A to G, an optional
        // accidental and an optional m, such as "Am" or "F#".
        Pattern keyPattern = SongListParser2.compilePattern("^(\u964d|\u5347|[#\u266fb\u266d])?[A-G][#\u266fb\u266d]?m?$", false);
        // The first bar-separated piece of rest that is a key, after trimming spaces and brackets,
        // sets chord; later pieces are not checked.
        for (String part : (ArrayList<String>) SongListParser2.splitByChars(rest, "\uff5c|")) {
            String candidate = SongListParser2.trimChars(part, " \u8c03\uff08()\uff09[]\u3010\u3011");
            if (SongListParser2.containsMatch(keyPattern, candidate)) {
                chord = candidate;
                break;
            }
        }
        // Removes bracketed notes that contain one of the listed version words, such as live, and
        // puts a space in their place.
        String stripped = SongListParser2.regexReplace(
                SongListParser2.compilePattern("[\uff08(\\[\u3010][^\uff09)\\]\u3011]*(\u539f\u5531|\u7248|live|Live|LIVE|\u4f34\u594f|\u5973|\u7537|\u73b0\u573a|\u7ffb\u5531|\u6539\u7f16|\u5409\u4ed6|\u94a2\u7434|\u5f39\u5531)[^\uff09)\\]\u3011]*[\uff09)\\]\u3011]",
                        false), name, " ");
        // Looks for a key at the very end of the name, optionally bracketed and followed by a
        // marker character.
        Matcher keyMatch = SongListParser2.compilePattern("[\uff08(\\[\u3010]?\\s*((?:\u964d|\u5347|[#\u266fb\u266d])?[A-G][#\u266fb\u266d]?m?)\\s*\u8c03?\\s*[)\uff09\\]\u3011]?\\s*$",
                false).matcher(stripped);
        // The end > start check rejects an empty match.
        if (keyMatch.find() && keyMatch.end() > keyMatch.start()) {
            String candidate = SongListParser2.trimChars(keyMatch.group(), "\uff08()\uff09[]\u3010\u3011\u8c03 ");
            String before = stripped.substring(0, keyMatch.start());
            // The match may start with a space or bracket, which the pattern allows before the
            // key, so first can be one of those rather than the note letter.
            int first = stripped.codePointAt(keyMatch.start());
            char last;
            if (before.isEmpty()) {
                last = '\0';
            } else {
                last = before.charAt(before.length() - 1);
            }
            // only treat it as a key when it stands apart from the name
            if (before.isEmpty() || last == ' ' || SongListParser2.isSpaceCodePoint(first)
                    || "\uff08([\u3010-\u2014".indexOf(first) >= 0 || last >= '\u0080') {
                // For "Song C", before is "Song " and ends in a space, so chord becomes "C" and
                // the name becomes "Song ". For "ABC", the C follows the ASCII letter B and the
                // match starts with no space or listed mark, so it stays in the name.
                chord = candidate;
                stripped = before;
            }
        }
        // Trims spaces, dashes, bars and separators from both ends of the name; only element 0 of
        // the name/chord pair is returned.
        return (new String[]{SongListParser2.trimChars(stripped, " -\u2014\uff0d\u00b7|\uff5c"), chord})[0];
    }

    /**
     * Parses pasted song-list text and matches each song against the library.
     *
     * @param text raw pasted text
     * @param date the paste timestamp, used in the list title
     * @return a result with matched rows in {@code entries}, unmatched labels in {@code source}
     */
    public final SongListParser parseSongList(String text, Date date) {
        // Kind 1 gives the result a list for SongResult rows in entries and a list for unmatched
        // labels in source.
        SongListParser result = new SongListParser(1);
        // The date is formatted with the Chinese locale as month and day followed by 24-hour time.
        result.title = "粘贴的歌单 "
                + new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
        // Throws ClassCastException unless this instance was built by the index constructor.
        TextNormalizer normalizer = (TextNormalizer) this.source;
        FilterAdapter filter = new FilterAdapter(normalizer);
        ArrayList<SongMatch> matched = new ArrayList<>();
        // Turns every line-break form into \n and tabs into spaces, and maps a few characters to
        // their standard forms, before the code-point scan.
        String normalized = TextConverter.convert(text.replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("\u3000", " "))
                .replace("\uff64", "\u3001")
                .replace("\uff61", "\u3002")
                .replace("\uff62", "\u300c")
                .replace("\uff63", "\u300d")
                .replace("\uff65", "\u00b7")
                .replace("\t", " ");
        StringBuilder builder = new StringBuilder(normalized.length() + 8);
        // Walks by code point rather than char, so characters outside the basic plane are kept or
        // replaced whole.
        for (int pos = 0; pos < normalized.length();) {
            int cp = normalized.codePointAt(pos);
            pos += Character.charCount(cp);
            // The two accidental symbols become the ASCII '#' and 'b' that the key patterns
            // expect.
            if (cp == 9839) {
                builder.append('#');
            } else if (cp == 9837) {
                builder.append('b');
            } else if (cp >= 9312 && cp <= 9331) {
                builder.append(cp - 9311).append('.');
            } else if (cp >= 9332 && cp <= 9351) {
                builder.append(cp - 9331).append('.');
            } else if (cp >= 10102 && cp <= 10111) {
                builder.append(cp - 10101).append('.');
            } else if (cp == 8419) {
                builder.append('.');
            } else if (cp == 65039 || cp == 8205 || cp == 8203 || cp == 8204 || cp == 65279 || cp == 8288) {
                // drop BOM / variation selectors / zero-width joiners
            } else if (cp == 10133) {
                builder.append('+');
            } else if ((cp >= 126976 && cp <= 129791) || (cp >= 9728 && cp <= 10175) || (cp >= 11008 && cp <= 11263) || (cp >= 8592 && cp <= 8703 && cp != 8594) || (cp >= 9632 && cp <= 9727) || (cp >= 57344 && cp <= 63743)) {
                builder.append(' ');
            } else {
                builder.appendCodePoint(cp);
            }
        }
        ArrayList<String> lines = SongListParser2.splitByString(builder.toString(), "\n");
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, SongListParser2.trimWhitespace(lines.get(i)));
        }
        ArrayList<Integer> sequentialNumbers = new ArrayList<>();
        // Collects, in line order, each number of one to three digits that starts a line and is
        // followed directly by a character other than a digit, whitespace or the listed
        // separators.
        Pattern numberedPrefix = SongListParser2.compilePattern(
                "^(\\d{1,3})(?=[^\\d\\s.\u3001\uff0e)\\]:,-])", false);
        for (String line : lines) {
            String[] numMatch = SongListParser2.matchGroups(numberedPrefix, line);
            if (numMatch != null) {
                try {
                    // A number that fails to parse is skipped and adds nothing to the count.
                    sequentialNumbers.add(Integer.parseInt(numMatch[1]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Counts adjacent pairs of collected numbers in which the second is exactly one more than
        // the first.
        int consecutiveRun = 0;
        if (sequentialNumbers.size() >= 3) {
            for (int ix = 1; ix < sequentialNumbers.size(); ix++) {
                if (sequentialNumbers.get(ix)
                        == sequentialNumbers.get(ix - 1) + 1) {
                    consecutiveRun++;
                }
            }
        }
        // The list counts as numbered when there are at least three numbers and at least 70% of
        // adjacent pairs step by one. 1,2,3,4 has 3 of 3 pairs (30 >= 21) and qualifies; 1,2,3,5
        // has 2 of 3 (20 < 21) and does not.
        boolean numbered = sequentialNumbers.size() >= 3
                && consecutiveRun * 10 >= (sequentialNumbers.size() - 1) * 7;
        // This kind-3 holder collects what parseSongLine produces; its source is set to the
        // FilterAdapter over the index, which the filters below cast to FeatureGate.
        SongListParser parsed = new SongListParser(3);
        parsed.source = filter;
        for (int idx = 0; idx < lines.size(); idx++) {
            int seq = idx + 1;
            String nextLine = "";
            // nextLine is the next non-empty line after this one, or empty at the end, and is
            // passed to parseSongLine as context.
            for (int peek = seq; peek < lines.size(); peek++) {
                if (!lines.get(peek).isEmpty()) {
                    nextLine = lines.get(peek);
                    break;
                }
            }
            String line = lines.get(idx);
            // Each token starting with @, plus one following space, becomes a space before
            // trimming; lines left empty are skipped.
            String entry = SongListParser2.trimWhitespace(SongListParser2.regexReplace(SongListParser2.compilePattern("@\\S+\\s?", false), line, " "));
            if (entry.isEmpty()) {
                continue;
            }
            // A line is kept only if some code point passes isCjkCodePoint, is an ASCII letter,
            // mark or digit, or is any letter or mark; lines of only punctuation, symbols or
            // spaces are skipped.
            boolean hasCjkLetters = false;
            for (int k = 0; k < entry.length();) {
                int cp = entry.codePointAt(k);
                if (SongListParser2.isCjkCodePoint(cp)
                        || (cp < 128 && Character.getType(cp) >= Character.UPPERCASE_LETTER && Character.getType(cp) <= Character.OTHER_NUMBER)
                        || Character.getType(cp) >= Character.UPPERCASE_LETTER && Character.getType(cp) <= Character.COMBINING_SPACING_MARK) {
                    hasCjkLetters = true;
                    break;
                }
                k += Character.charCount(cp);
            }
            if (!hasCjkLetters) {
                continue;
            }
            // A section prefix or a time range marks the line as a section header; the prefix is
            // cut off and each time range becomes a space.
            boolean isSection = false;
            Matcher sectionHit = SongListParser2.sectionPattern.matcher(entry);
            if (sectionHit.find()) {
                entry = entry.substring(sectionHit.end());
                isSection = true;
            }
            if (SongListParser2.containsMatch(SongListParser2.timePattern, entry)) {
                entry = SongListParser2.regexReplace(SongListParser2.timeRangePattern, entry, " ");
                isSection = true;
            }
            if (isSection) {
                // Any section header line resets the holder's title to empty.
                parsed.title = "";
                // Section keywords become spaces and leading closing brackets, spaces, colons and
                // dashes are removed. The rest is kept only if it is non-empty and either looks
                // like a title or has a colon, slash or title mark.
                String afterPosMatch = SongListParser2.regexReplace(
                        SongListParser2.compilePattern("演出顺序|歌单|曲目|顺序|时间", false),
                        entry, " ");
                entry = SongListParser2.trimPunctuation(SongListParser2.regexReplace(
                        SongListParser2.compilePattern("^[\\]\u3011)>\\s:\u2014-]+", false), afterPosMatch, ""));
                if (entry.isEmpty() || !SongListParser2.isLikelyTitle(entry)
                        && !entry.contains(":") && !entry.contains("/") && !entry.contains("\u300a")) {
                    continue;
                }
            }
            // Holds entry with its bracketed spans replaced by spaces; the punctuation and chat
            // checks below test this text.
            String inBrackets = SongListParser2.regexReplace(
                    SongListParser2.compilePattern("[(\\[\u3010][^)\\]\u3011]*[)\\]\u3011]", false), entry, " ");
            // A line with a title mark goes straight to parseSongLine. Other lines are dropped if
            // they contain a date, then must pass the header, note, non-song and note-prefix
            // checks. Setlist keywords are let through by a likely title or FeatureGate support,
            // punctuation only by a likely title. Chat text is let through by either of those, or
            // when the bracket-free text has no comma and a display length under 12.
            if (!entry.contains("\u300a")) {
                if (!SongListParser2.containsMatch(SongListParser2.datePattern, entry)) {
                    String strippedTitle = SongListParser2.trimChars(entry,
                            " \t-\u2014\u2013_\u00b7|:,;\u3001\uff0c\u3002.~=*/\\[]\u3010\u3011<>\u300a\u300b\"'\u201c\u201d\u2018\u2019");
                    // Rejects a line made only of two or more of the listed column-header words
                    // joined by separators.
                    if (!SongListParser2.containsMatch(SongListParser2.compilePattern("^(?:(?:序号|编号|歌名|歌曲|曲名|曲目|原唱|歌手|演唱者?|调性?|key|备注|时长|顺序|版本|no\\.?)[\\s|/,、\\t]*){2,}$", true), strippedTitle)
                            && !SongListParser2.containsMatch(SongListParser2.noteLabelPattern, strippedTitle)
                            && !SongListParser2.containsMatch(SongListParser2.nonSongPattern, strippedTitle)
                            && !SongListParser2.containsMatch(SongListParser2.notePrefixPattern, strippedTitle)
                            && (!SongListParser2.containsMatch(SongListParser2.setlistKeywordPattern, entry)
                            || SongListParser2.isLikelyTitle(entry)
                            || ((FeatureGate) parsed.source)
                            .supports(SongListParser2.trimChars(entry,
                                    " \t-\u2014\u2013_\u00b7|:,;\u3001\uff0c\u3002.~=*/\\[]\u3010\u3011<>\u300a\u300b\"'\u201c\u201d\u2018\u2019")))
                            && (!SongListParser2.containsMatch(SongListParser2.punctuationPattern, inBrackets)
                            || SongListParser2.isLikelyTitle(entry))
                            && (!SongListParser2.containsMatch(SongListParser2.chatPattern, inBrackets)
                            || SongListParser2.isLikelyTitle(entry)
                            || !inBrackets.contains(",") && SongListParser2.displayLength(inBrackets) < 12
                            || ((FeatureGate) parsed.source)
                            .supports(SongListParser2.trimChars(entry,
                                    " \t-\u2014\u2013_\u00b7|:,;\u3001\uff0c\u3002.~=*/\\[]\u3010\u3011<>\u300a\u300b\"'\u201c\u201d\u2018\u2019")))) {
                        SongListParser2.parseSongLine(parsed, entry, nextLine, isSection, numbered, 0);
                    }
                }
            } else {
                SongListParser2.parseSongLine(parsed, entry, nextLine, isSection, numbered, 0);
            }
        }
        // Each parsed entry is looked up in the index. An entry with no hit and two or more
        // folders is replaced by one lookup per folder, with that folder as the title, author
        // emptied and folders cleared.
        for (SongMeta entry : (List<SongMeta>) (List) parsed.entries) {
            SearchState match = normalizer.match(entry);
            if (match.selectedIndex < 0 && entry.folders.size() >= 2) {
                for (String folder : (ArrayList<String>) entry.folders) {
                    SongMeta expanded = new SongMeta();
                    expanded.title = entry.title;
                    expanded.author = entry.author;
                    expanded.coverUrl = entry.coverUrl;
                    expanded.path = entry.path;
                    // songs is copied into a new list, so each expanded entry has its own list.
                    expanded.songs = new ArrayList<>(entry.songs);
                    expanded.folders = new ArrayList<>(entry.folders);
                    expanded.title = folder;
                    expanded.folders = new ArrayList<>();
                    expanded.author = "";
                    matched.add(new SongMatch(expanded, normalizer.match(expanded)));
                }
            } else {
                matched.add(new SongMatch(entry, match));
            }
        }
        // An unmatched entry adds only its label to result.source; a matched one becomes a
        // SongResult row filled from the index at selectedIndex.
        for (SongMatch sm : matched) {
            String query = sm.match.query;
            SongMeta entry = sm.entry;
            // singer falls back to lastQuery when the entry's coverUrl is empty.
            String singer = entry.coverUrl.isEmpty() ? sm.match.lastQuery : entry.coverUrl;
            // The label is the query alone when lastQuery is empty; otherwise lastQuery is
            // appended to the query in brackets.
            String label = sm.match.lastQuery.isEmpty() ? query : query + "\uff08" + sm.match.lastQuery + "\uff09";
            int selected = sm.match.selectedIndex;
            if (selected < 0) {
                ((List<String>) result.source).add(label);
            } else {
                SongResult row = new SongResult();
                TextNormalizer norm = (TextNormalizer) this.source;
                // selected indexes the paths and titles arrays of the same TextNormalizer the
                // constructor built.
                row.path = norm.paths[selected];
                row.title = norm.titles[selected];
                row.singer = singer;
                row.key = entry.path;
                row.quality = query;
                row.qualityAlt = sm.match.lastQuery;
                row.unsure = sm.match.dirty;
                row.missingName = label;
                ((List<SongResult>) result.entries).add(row);
            }
        }
        return result;
    }

    /**
     * Builds the library index used by {@link #parseSongList}.
     *
     * @param issues  library items as name pairs
     * @param aliases additional alias mappings for the index
     */
    public SongListParser(ArrayList issues, HashMap aliases) {
        // In this form title holds a HashMap rather than a String or list.
        this.title = new HashMap<>();
        // Every item must be a PageInfo. The list is copied, so later changes to issues do not
        // reach entries.
        this.entries = new ArrayList<>(issues);
        // names and urls are filled in entries order and passed together to TextNormalizer.
        ArrayList<String> names = new ArrayList<>(issues.size());
        ArrayList<String> urls = new ArrayList<>(issues.size());
        for (Object o : (List<PageInfo>) this.entries) {
            PageInfo p = (PageInfo) o;
            names.add(p.title);
            urls.add(p.path);
        }
        Object searchEngine = new TextNormalizer(names, urls);
        this.source = searchEngine;
        ((TextNormalizer) searchEngine).versionPicks.putAll(aliases);
    }

    /**
     * Three-value holder that stores its arguments in entries, source and title, in that order.
     */
    public SongListParser(String title, String subtitle, String chord) {
        this.entries = title;
        this.source = subtitle;
        this.title = chord;
    }
}
