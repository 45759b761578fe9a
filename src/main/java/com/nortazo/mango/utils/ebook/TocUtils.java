/*
 * Opens the EPUB as a zip and follows META-INF/container.xml to the package document. From that
 * document it gathers the manifest items and the spine, then fills one shared list of [label,
 * href] pairs from the nav document, else the NCX, else the spine. getLocalChapters turns that
 * list into Chapter objects. Every document is parsed with Jsoup's XML parser and matched by local
 * tag name, so namespace prefixes and letter case do not matter. Each href goes through resolve
 * against the path of the document that held it.
 */
package com.nortazo.mango.utils.ebook;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.utils.LangUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the table of contents of a downloaded EPUB file. The EPUB 3 navigation document is used
 * first, then the EPUB 2 NCX, and, when the book has neither, the reading order (spine) with
 * numbered chapter names. Chapter hrefs are paths from the root of the EPUB container, with
 * their fragment, for example "OEBPS/Text/chapter01.xhtml#part2".
 */
public final class TocUtils {

    /**
     * Chapters in TOC order, nested entries flattened in document order. Each chapter gets the id
     * bookId + "_" + its position and that position as weight. Empty when the file is missing or
     * is not a readable EPUB.
     */
    public static List<Chapter> getLocalChapters(Context context, String bookId, String filePath) {
        List<Chapter> chapters = new ArrayList<>();
        // A blank path or a path that is not a regular file returns the empty list before any zip
        // is opened.
        if (StringUtils.isBlank(filePath) || !new java.io.File(filePath).isFile()) {
            return chapters;
        }
        // try-with-resources closes the zip. Any exception, such as a corrupt zip or a parse
        // failure, is caught below and logged, and the method still returns the list.
        try (ZipFile zip = new ZipFile(filePath)) {
            Document container = read(zip, "META-INF/container.xml");
            if (container == null) {
                return chapters;
            }
            String opfPath = null;
            // The first rootfile with a non-blank full-path wins, and any later rootfile is
            // ignored.
            for (Element element : container.getAllElements()) {
                if ("rootfile".equals(localName(element)) && StringUtils.isNotBlank(element.attr("full-path"))) {
                    opfPath = element.attr("full-path");
                    break;
                }
            }
            Document opf = opfPath == null ? null : read(zip, opfPath);
            if (opf == null) {
                return chapters;
            }

            Map<String, Element> items = new HashMap<>();
            List<String> spine = new ArrayList<>();
            String ncxId = null;
            String navHref = null;
            String ncxHref = null;
            // This is a single pass over the whole package document. Items are keyed by id, so
            // with a duplicate id the last item is kept. Properties and media-type matches also
            // keep the last match.
            for (Element element : opf.getAllElements()) {
                String name = localName(element);
                if ("item".equals(name)) {
                    items.put(element.attr("id"), element);
                    // Padding with spaces matches "nav" as a whole space-separated token: "nav
                    // scripted" matches, "navigation" does not.
                    if ((" " + element.attr("properties") + " ").contains(" nav ")) {
                        navHref = element.attr("href");
                    }
                    if ("application/x-dtbncx+xml".equals(element.attr("media-type"))) {
                        ncxHref = element.attr("href");
                    }
                } else if ("spine".equals(name)) {
                    // The spine's toc attribute names the NCX item by its id.
                    ncxId = element.attr("toc");
                } else if ("itemref".equals(name)) {
                    spine.add(element.attr("idref"));
                }
            }
            // When the toc id names a known item, that item overrides any NCX found by media type.
            if (StringUtils.isNotBlank(ncxId) && items.containsKey(ncxId)) {
                ncxHref = items.get(ncxId).attr("href");
            }

            // Each later source is tried only while the list is still empty, so a nav document
            // with no usable links falls through to the NCX, and then to the spine.
            List<String[]> entries = new ArrayList<>();
            if (navHref != null) {
                String navPath = resolve(opfPath, navHref);
                // The fragment is stripped only to find the zip entry. navPath keeps it and serves
                // as the base for the link hrefs.
                Document nav = read(zip, stripFragment(navPath));
                if (nav != null) {
                    readNav(nav, navPath, entries);
                }
            }
            if (entries.isEmpty() && StringUtils.isNotBlank(ncxHref)) {
                String ncxPath = resolve(opfPath, ncxHref);
                Document ncx = read(zip, stripFragment(ncxPath));
                if (ncx != null) {
                    readNcx(ncx, ncxPath, entries);
                }
            }
            if (entries.isEmpty()) {
                // Numbers are 1-based and taken from entries.size() + 1, so idrefs missing from
                // the manifest use up no number. A spine [a, missing, b] gives numbers 1 and 2.
                String chapterName = new LangUtils(context).getStringResourceByName("title_toc_chapter_number");
                for (String idref : spine) {
                    Element item = items.get(idref);
                    if (item != null) {
                        entries.add(new String[]{String.format(chapterName, entries.size() + 1), resolve(opfPath, item.attr("href"))});
                    }
                }
            }

            // Every chapter gets the EPUB file's last-modified time.
            long time = new java.io.File(filePath).lastModified();
            for (String[] entry : entries) {
                // The position is the entry's index. With bookId "b1", the third entry gets id
                // "b1_2" and weight 2.
                int position = chapters.size();
                Chapter chapter = new Chapter();
                chapter.setId(bookId + "_" + position);
                chapter.setBookId(bookId);
                chapter.setName(entry[0]);
                chapter.setHref(entry[1]);
                chapter.setWeight(position);
                chapter.setTime(time);
                chapter.setOffline(true);
                chapters.add(chapter);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return chapters;
    }

    /**
     * Links of the nav element marked epub:type="toc" (or of the first nav element), in order.
     */
    private static void readNav(Document nav, String navPath, List<String[]> entries) {
        // The first nav is kept as the default. A nav whose epub:type has the "toc" token replaces
        // it and stops the scan. With a landmarks nav followed by a toc nav, the toc nav is
        // chosen.
        Element tocNav = null;
        for (Element element : nav.getAllElements()) {
            if ("nav".equals(localName(element))) {
                if (tocNav == null || (" " + element.attr("epub:type") + " ").contains(" toc ")) {
                    tocNav = element;
                    if ((" " + element.attr("epub:type") + " ").contains(" toc ")) {
                        break;
                    }
                }
            }
        }
        if (tocNav == null) {
            return;
        }
        // getAllElements walks nested lists too, so nested links follow their parent in document
        // order. Links with a blank href are skipped.
        for (Element link : tocNav.getAllElements()) {
            if ("a".equals(localName(link)) && StringUtils.isNotBlank(link.attr("href"))) {
                entries.add(new String[]{label(link), resolve(navPath, link.attr("href"))});
            }
        }
    }

    /**
     * navPoint entries in document order (a parent before its children).
     */
    private static void readNcx(Document ncx, String ncxPath, List<String[]> entries) {
        // getAllElements also yields nested navPoints, each after its parent. Only direct children
        // give a navPoint its label and src, so a child's content never becomes its parent's. A
        // navPoint without a src is skipped, and a missing label becomes "".
        for (Element navPoint : ncx.getAllElements()) {
            if (!"navpoint".equals(localName(navPoint))) {
                continue;
            }
            String label = null;
            String src = null;
            for (Element child : navPoint.children()) {
                String name = localName(child);
                // If a navPoint has several navLabel or content children, the last one wins.
                if ("navlabel".equals(name)) {
                    label = label(child);
                } else if ("content".equals(name)) {
                    src = child.attr("src");
                }
            }
            if (StringUtils.isNotBlank(src)) {
                entries.add(new String[]{label == null ? "" : label, resolve(ncxPath, src)});
            }
        }
    }

    /**
     * The element's text without surrounding blanks, no-break spaces included.
     */
    private static String label(Element element) {
        // trim() removes only characters up to U+0020, so no-break spaces are turned into plain
        // spaces first.
        return element.text().replace('\u00a0', ' ').trim();
    }

    private static Document read(ZipFile zip, String path) throws IOException {
        // The path must match an entry name exactly. A null result means the document is absent,
        // and callers treat it that way.
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // Content is decoded as UTF-8. The XML parser keeps tag case as written, which is why
            // localName lower-cases it.
            return Jsoup.parse(in, StandardCharsets.UTF_8.name(), "", Parser.xmlParser());
        }
    }

    /**
     * Tag name without its namespace prefix, lower case: "opf:item" gives "item".
     */
    private static String localName(Element element) {
        String name = element.tagName();
        // With no colon, indexOf returns -1 and substring(0) keeps the whole name.
        return name.substring(name.indexOf(':') + 1).toLowerCase();
    }

    private static String stripFragment(String path) {
        int hash = path.indexOf('#');
        return hash < 0 ? path : path.substring(0, hash);
    }

    /**
     * The href, relative to the document at basePath, as a decoded path from the container root:
     * resolve("OEBPS/content.opf", "Text/Ch%201.xhtml#a") gives "OEBPS/Text/Ch 1.xhtml#a".
     */
    private static String resolve(String basePath, String href) {
        // The fragment is split off before decoding, so a "%23" in the path decodes to '#' inside
        // the path and is not taken as a fragment. The fragment itself stays undecoded.
        String fragment = "";
        int hash = href.indexOf('#');
        if (hash >= 0) {
            fragment = href.substring(hash);
            href = href.substring(0, hash);
        }
        try {
            // URLDecoder does form decoding, so '+' is escaped first to stay a literal plus:
            // "a+b.xhtml" stays "a+b.xhtml". A malformed escape makes decode throw, and href is
            // then kept undecoded.
            href = URLDecoder.decode(href.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
        }
        int slash = basePath.lastIndexOf('/');
        // A leading '/' means the path starts at the container root. Otherwise href is joined to
        // the base's directory, and a base without a slash, such as an OPF at the root, adds no
        // prefix.
        String joined = href.startsWith("/") ? href.substring(1) : (slash < 0 ? "" : basePath.substring(0, slash + 1)) + href;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : joined.split("/")) {
            // Empty and "." segments are dropped, and ".." removes the previous segment.
            // "OEBPS/Text/" + "../Images/c.xhtml" gives "OEBPS/Images/c.xhtml". At the root,
            // pollLast on an empty deque does nothing, so "../a" gives "a".
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts) + fragment;
    }
}
