package com.ti.msp430.Gui;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for showing a local HTML file in a JEditorPane, which has no base URL of its own
 */
public final class HtmlLocal {

    // src= or href= with a double-quoted, single-quoted or unquoted value
    private static final Pattern REF = Pattern.compile(
            "(?i)((?<![\\w-])(?:src|href)\\s*=\\s*)(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    // references that are not relative to the file's directory
    private static final Pattern KEEP = Pattern.compile("(?i)(https?:|mailto:|file:|#)");

    private HtmlLocal() {
    }

    /**
     * Read an HTML file
     * @param f the file
     * @return the file's text, or a short error page when it cannot be read
     */
    public static String processFile(File f) {
        try {
            // The bytes are always decoded as UTF-8, whatever charset the page declares.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Logger.getLogger(HtmlLocal.class.getName()).log(Level.WARNING, null, ex);
            // The caller still gets displayable HTML on failure, never null.
            return "<html><body><p>Cannot read " + f.getAbsolutePath() + "</p></body></html>";
        }
    }

    /**
     * Make relative src= and href= references absolute file: URLs under a directory.
     * http:, https:, mailto:, file: and # references are left as they are.
     * @param html HTML text
     * @param dir directory the references are relative to; backslashes are accepted
     * @return the HTML text with the references rewritten
     */
    public static String updateEmbeddedPaths(String html, String dir) {
        // Example: C:\docs\help becomes /C:/docs/help/, so a drive path becomes an absolute URI
        // path.
        String path = dir.replace('\\', '/');
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String base;
        try {
            // the URI constructor escapes spaces and other characters a URL may not hold
            base = new URI("file", null, path, null).toString();
        } catch (URISyntaxException ex) {
            // This fallback leaves the path unescaped.
            base = "file:" + path;
        }

        // REF's lookbehind skips names such as data-src, so only src and href attributes
        // themselves are rewritten. Example: with dir C:\docs, src="img/a.png" becomes
        // src="file:/C:/docs/img/a.png".
        Matcher m = REF.matcher(html);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // an unquoted value gets double quotes, as the directory may hold characters that end it
            String quote = m.group(3) != null ? "'" : "\"";
            // Exactly one of groups 2, 3 and 4 is set, depending on which alternative matched.
            String value = m.group(2) != null ? m.group(2) : (m.group(3) != null ? m.group(3) : m.group(4));
            // lookingAt tests only the start of the value, so "#top" and "mailto:x" are kept while
            // "img/#x" is rewritten.
            if (value.isEmpty() || KEEP.matcher(value).lookingAt()) {
                // quoteReplacement stops $ and \ in the text from being read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + quote + base + value + quote));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
