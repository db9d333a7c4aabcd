/*
 * Keeps the given HTML, with null turned into an empty string, and returns it as plain text.
 */
package at.letto.math.html;

import at.letto.tools.html.HTMLMODE;

public class HTMLmain {

    private final String html;

    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE parseMode) {
        this.html = html == null ? "" : html;
    }

    /** Text ohne Tags */
    public String toString(HTMLMODE mode, Object arg2, Object arg3, int arg4) {
        // &amp; is decoded last, so &amp;lt; ends as &lt;; and <b>1&nbsp;&lt;&nbsp;2</b> gives 1 <
        // 2.
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }
}
