/*
 * Turns a parsed XML directory listing into FileNode objects. parseDirectoryModel checks the root
 * element, walks every file element, and pulls its child texts through getText, appending one
 * FileNode per file to the caller's list. A listing with the wrong root or a nameless file stops
 * with ModelException. A missing or unreadable size falls back to 0, and a missing or unreadable
 * format falls back to null.
 */
package com.ralledor.cardvr.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.List;
import java.util.Locale;

/**
 * Reads the device's directory listing:
 * <pre>
 * &lt;DCIM&gt;
 *   &lt;file&gt;
 *     &lt;name&gt;/SD/Normal/FILE0001.MP4&lt;/name&gt;
 *     &lt;format&gt;mp4&lt;/format&gt;
 *     &lt;size&gt;1048576&lt;/size&gt;
 *     &lt;time&gt;2024-05-17 09:05:07&lt;/time&gt;
 *   &lt;/file&gt;
 *   ...
 * &lt;/DCIM&gt;
 * </pre>
 */
public class FileBrowserModel {

    /**
     * Checked exception for a reply that is not a usable listing; its message names the folder
     * that was asked for.
     */
    public static class ModelException extends Exception {
        public ModelException(String message) {
            super(message);
        }
    }

    /**
     * Appends the listed files to list, in the order of the reply, and returns how many there
     * were. property is the folder that was asked for.
     */
    public static int parseDirectoryModel(Document document, String property, List<FileNode> list) throws ModelException {
        Element root = document.getDocumentElement();
        // A reply whose root is not DCIM is rejected outright rather than read as an empty list.
        if (root == null || !"DCIM".equals(root.getNodeName())) {
            throw new ModelException("no file list for " + property);
        }
        int count = 0;
        // getElementsByTagName searches all descendants, so file elements nested at any depth
        // count, not only direct children of the root.
        NodeList files = root.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            String name = getText(file, "name");
            if (name == null) {
                // Throwing here leaves the files already appended in list, so a caller that
                // catches this sees a partial list.
                throw new ModelException("file without name in " + property);
            }
            long size = 0;
            try {
                // A missing size tag gives null here, which parseLong rejects like any non-number,
                // so size stays 0.
                size = Long.parseLong(getText(file, "size"));
            } catch (Exception e) {
                // 0 marks the file as unplayable
            }
            FileNode.Format format = null;
            try {
                // Locale.US keeps the lower-casing independent of the phone's language; a missing
                // tag, or a value with no matching Format constant, leaves format null.
                format = FileNode.Format.valueOf(getText(file, "format").toLowerCase(Locale.US));
            } catch (Exception e) {
            }
            // time is passed as read, so it is null when the tag is absent.
            list.add(new FileNode(name, size, getText(file, "time"), format));
            count++;
        }
        return count;
    }

    private static String getText(Element parent, String tag) {
        // Matches descendants too, and the first match in document order is the one used.
        NodeList nodes = parent.getElementsByTagName(tag);
        // An absent tag gives null, which callers treat as missing.
        if (nodes.getLength() <= 0) {
            return null;
        }
        Node node = nodes.item(0);
        return node.getTextContent().trim();
    }
}
