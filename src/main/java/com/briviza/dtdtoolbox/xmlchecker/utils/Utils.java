package com.briviza.dtdtoolbox.xmlchecker.utils;

import com.briviza.dtdtoolbox.xmlchecker.Messages;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utils class for common operations.
 */
public final class Utils {

    /** Length MSN. */
    public static final int MSN_LENGTH = 4;

    /** Length MSN range. */
    public static final int MSN_RANGE_LENGTH = 8;

    /** NTR level. */
    public static final int NTR_LEVEL = 0;

    /** OK level. */
    public static final int OK_LEVEL = 0;

    /** Warning level. */
    public static final int WARNING_LEVEL = 1;

    /** Error level. */
    public static final int ERROR_LEVEL = -1;

    /** Technical level. */
    public static final int TECHNICAL_ERROR_LEVEL = -2;

    /**
     * Private constructor.
     */
    private Utils() {
        // Do nothing
    }

    /**
     * Returns a list of children with a specified name.
     *
     * @param name
     *            of children
     * @param parent
     *            of found children
     * @return list of children
     */
    public static List<Node> getChildrenByName(String name, Node parent) {
        // Direct children only. Returns null, not an empty list, when parent is null.
        List<Node> resultChildren = new ArrayList<Node>();

        if (parent != null) {
            NodeList children = parent.getChildNodes();
            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node currentChild = children.item(i);

                    if (currentChild.getNodeName() != null
                            && currentChild.getNodeName().equals(name)) {
                        resultChildren.add(currentChild);
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

        return resultChildren;
    }

    /**
     * Returns a list of all children with a specified name.
     *
     * @param name
     *            of children
     * @param parent
     *            of found children
     * @return list of children
     */
    public static List<Node> getAllChildrenByName(String name, Node parent) {
        // Depth-first: a matching child is listed before matches inside it, and descendants of a
        // match are searched too.
        List<Node> resultChildren = new ArrayList<Node>();
        List<Node> allChildren = null;

        if (parent != null) {
            NodeList children = parent.getChildNodes();
            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node currentChild = children.item(i);

                    if (currentChild.getNodeName() != null
                            && currentChild.getNodeName().equals(name)) {
                        resultChildren.add(currentChild);
                    }

                    allChildren = getAllChildrenByName(name, currentChild);
                    if (allChildren != null) {
                        resultChildren.addAll(allChildren);
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

        return resultChildren;
    }

    /**
     * Returns the parent of a specified child node with a specified name.
     *
     * @param name
     *            of children
     * @param child
     *            node
     * @return parent node
     */
    public static Node getParentByName(String name, Node child) {
        // Returns the nearest ancestor with this name, or null when none is found up to the node
        // without a parent.
        Node parent = null;

        if (child != null) {
            parent = child.getParentNode();
            if (parent != null) {
                if (parent.getNodeName() != null
                        && parent.getNodeName().equals(name)) {
                    // Do nothing
                } else {
                    parent = getParentByName(name, parent);
                }
            }
        }

        return parent;
    }

    /**
     * Returns the name of the root node.
     *
     * @param node
     *            a node
     *
     * @return name of root node
     */
    public static String getRoot(Node node) {
        // Walks up to the node without a parent and returns the name of the node just below it.
        // For a node inside a Document this is the document element's name; a node without a
        // parent (a Document, an attribute) is its own root.
        String result = null;
        String nodeName = null;
        Node currentNode = node;
        while (result == null) {
            if (currentNode.getParentNode() == null) {
                result = nodeName == null ? currentNode.getNodeName() : nodeName;
            } else {
                nodeName = currentNode.getNodeName();
                currentNode = currentNode.getParentNode();
            }
        }

        return result;
    }

    /**
     * Returns the root node.
     *
     * @param node
     *            a node
     *
     * @return root node
     */
    public static Node getRootNode(Node node) {
        // Same walk as getRoot, but returns the node itself. A null input gives null.
        Node result = null;
        Node tempNode = null;
        Node currentNode = node;
        if (currentNode != null) {
            while (result == null) {
                if (currentNode.getParentNode() == null) {
                    result = tempNode == null ? currentNode : tempNode;
                } else {
                    tempNode = currentNode;
                    currentNode = currentNode.getParentNode();
                }
            }
        }

        return result;
    }

    /**
     * Returns the adapted manual path from start.xml.
     *
     * @param rule
     *            a rules
     * @return manual path
     */
    public static String getManualPaths(IXMLCheckerRule rule) {
        // "starter" entries are tried first, and "component-path" only when no starter matches the
        // rule's scope. Any failure is logged, marks the run as ERROR_LEVEL and yields null.
        try {
            Document doc = rule.getManualManager().getiRepository()
                    .getDocument("start");
            NodeList listNode = doc.getElementsByTagName("starter");
            String result = checkTypeAttribute(listNode, rule);
            if (result == null) {
                listNode = doc.getElementsByTagName("component-path");
                result = checkTypeAttribute(listNode, rule);
            }
            return result;
        } catch (Exception e) {
            rule.getManualManager()
                    .getLogger()
                    .trace("Error while evaluating MANUAL_PATH : "
                            + e.getMessage(), e);
            rule.getManualManager().setExecutionStatus(Utils.ERROR_LEVEL);
        }
        return null;
    }

    private static String checkTypeAttribute(NodeList listNode,
            IXMLCheckerRule rule) {
        // The first node whose type attribute equals the rule scope wins.
        String result = null;
        if (listNode != null) {
            for (int i = 0; i < listNode.getLength(); i++) {
                Node currNode = listNode.item(i);
                NamedNodeMap attr = currNode.getAttributes();
                if (attr != null) {
                    Node pathNode = attr.getNamedItem("type");
                    if (pathNode != null
                            && pathNode.getNodeValue().equals(rule.getScope())) {
                        result = getText(currNode);
                        break;
                    }
                }
            }
            // Keeps only the folder part with its trailing slash, e.g. "manual/data/start.xml"
            // becomes "manual/data/". A value already ending in "/" is kept as is.
            if (result != null
                    && !result.substring(result.length() - 1).equals("/")) {
                result = result.substring(0, result.lastIndexOf('/') + 1);
            }
        }

        return result;
    }

    /**
     * Returns node text.
     *
     * @param node
     *            a node
     * @return text
     */
    public static String getText(Node node) {
        // Concatenates only direct text children, not the text of nested elements. Never returns
        // null: a null node gives "".
        StringBuilder result = new StringBuilder("");
        if (node != null) {
            List<Node> nodeText = Utils.getChildrenByName("#text", node);
            for (Node text : nodeText) {
                result.append(text.getNodeValue());
            }
        }

        return result.toString();
    }

    /**
     * Returns node text in all sub-children.
     *
     * @param node
     *            a node
     * @return text
     */
    public static String getTextContent(Node node) {
        // Recurses through all descendants and trims each piece before joining, so whitespace
        // between pieces is dropped: "a" and " b" give "ab".
        StringBuilder result = new StringBuilder("");
        if (node != null) {
            if (node.getNodeValue() != null) {
                result.append(node.getNodeValue().trim());
            } else {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    String str = getTextContent(node.getChildNodes().item(i));
                    if (str != null) {
                        result.append(str.trim());
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Refactor an aircraft range that may contains ranges.
     *
     * @param aircraftRange
     *            value that may contains aircraft ranges
     * @param manualManager
     *            ManualManager
     * @return list of aircraft
     * @throws XPathException
     */
    public static List<String> refactorAircraftRangeIntoList(
            String aircraftRange, ManualManager manualManager)
            throws XPathException {
        List<String> list = null;
        try {
            // Null or empty input returns null rather than an empty list.
            if (aircraftRange != null && !aircraftRange.equals("")) {
                List<String> aat = getAllMSNInAAT(manualManager);
                // Tokens are split on single spaces. A four-character token is one MSN, an
                // eight-character token is a range of two four-digit MSNs, and other lengths are
                // ignored. E.g. "0010 00120015" gives 0010 followed by the AAT MSNs from 0012 to
                // 0015.
                String[] temp = aircraftRange.split(" ");
                list = new ArrayList<String>();
                for (int i = 0; i < temp.length; i++) {
                    String item = temp[i];
                    if (item.length() == MSN_LENGTH) {
                        list.add(item);
                    }
                    if (item.length() == MSN_RANGE_LENGTH) {
                        int first = Integer.parseInt(item.substring(0,
                                MSN_LENGTH));
                        int last = Integer.parseInt(item.substring(MSN_LENGTH));
                        // A range whose first MSN exceeds its last adds nothing.
                        if (first <= last) {
                            list.addAll(getMsns(first, last, aat));
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric token is logged and marks the run as ERROR_LEVEL. MSNs added before it
            // are still returned.
            manualManager
                    .getLogger()
                    .trace("Error while creating MSN list in method Utils.refactorAircraftRangeIntoList : "
                            + e.getMessage(), e);
            manualManager.setExecutionStatus(Utils.ERROR_LEVEL);
        }

        return list;
    }

    /**
     * Explodse an aircraft range to get a list of msn. range in input should exists in AAT
     * @param first
     *            first msn in range
     * @param last
     *            last of range
     * @param aat
     *            aat of manual
     * @return list of msn
     */
    private static List<String> getMsns(int first, int last, List<String> aat) {
        final List<String> list = new ArrayList<String>();
        for (int j = first; j < last + 1; j++) {
            // Pads to four digits: j = 12 gives "00012", which is trimmed to "0012" to match the
            // AAT format.
            final String rawMsn = "000" + j;
            final String msn = rawMsn.substring(rawMsn.length() - MSN_LENGTH);
            // Inside the range only MSNs listed in the AAT are kept. The first and last bounds are
            // always kept, so "00120015" yields at least 0012 and 0015. When first equals last,
            // the MSN appears once.
            if (aat.contains(msn)) {
                list.add(msn);
            }
            //if range does not exist in aat then we use first and last of range anyway.
            if (j == first && !list.contains(msn)) {
                list.add(msn);
            }
            if (j == last && !list.contains(msn)) {
                list.add(msn);
            }
        }
        return list;
    }

    /**
     * Refactor an aircraft range that may contains ranges or use AAT.
     *
     * @param aircraftRange
     *            value that may contains aircraft ranges
     * @param manualManager
     *            ManualManager
     * @return list of aircraft
     * @throws XPathException
     */
    public static List<String> refactorAircraftRange(String aircraftRange,
            ManualManager manualManager) throws XPathException {
        List<String> msns = null;
        // An empty string means the whole AAT. Null goes to refactorAircraftRangeIntoList, which
        // returns null for it.
        if ("".equals(aircraftRange)) {
            msns = getAllMSNInAAT(manualManager);
        } else {
            msns = refactorAircraftRangeIntoList(aircraftRange, manualManager);
        }
        return msns;
    }

    /**
     * Escape a string.
     *
     * @param strToEscape
     *            string to escape
     * @return escaped string
     */
    public static String escape(String strToEscape) {
        // Escapes single quotes and removes @, so a value cannot close its quote or open a new
        // field in trace strings built as @name='value';.
        String res = StringUtils.replace(strToEscape, "'", "\\'");
        res = StringUtils.replace(res, "@", "");

        return res;
    }

    /**
     * Unescape a string.
     *
     * @param strToUnscape
     *            string to unscape
     * @return unescaped string
     */
    public static String unescape(String strToUnscape) {
        return StringUtils.replace(strToUnscape, "\\'", "'");
    }

    /**
     * Get aircraft range text and transform it into a comma separated
     * aircraft list.
     *
     * @param aicraftRangeNode
     *            aircraft node containing range(s)
     * @param manualManager
     *            manual manager
     * @param ruleName
     *            name of the rule being checked
     * @return rendered list
     */
    public static String getAircraftRange(Node aicraftRangeNode,
            ManualManager manualManager, String ruleName) {
        final StringBuilder list = new StringBuilder("");
        try {
            final List<String> aircraftRange = Utils
                    .refactorAircraftRange(
                            Utils.getText(aicraftRangeNode), manualManager);

            // Builds a comma-separated list with no spaces, e.g. "0010,0012". An empty or null
            // list, or an XPath failure, gives "".
            if (aircraftRange != null && !(aircraftRange.size() == 0)) {
                boolean first = true;
                for (String acRange : aircraftRange) {
                    if (!first) {
                        list.append("," + acRange);
                    } else {
                        list.append(acRange);
                        first = false;
                    }
                }
            }
        } catch (StaticError e) {
            // StaticError is a subclass of XPathException, so its catch must stay ahead of the
            // XPathException one.
            manualManager.getLogger().fatal(
                    Messages.getMessage("IXMLCheckerRule.1", ruleName,
                            e.getMessage()), e);
            manualManager.setExecutionStatus(Utils.ERROR_LEVEL);
        } catch (XPathException e) {
            manualManager.getLogger().fatal(
                    "Error while checking rule '" + ruleName + "' : "
                            + e.getMessage(), e);
            manualManager.setExecutionStatus(Utils.ERROR_LEVEL);
        }
        return list.toString();
    }

    /**
     * Transform a serialized list into a real List.
     *
     * @param list
     *            serialized
     * @return deserialized
     */
    private static List<String> serializedListToList(String list) {
        // StringUtils.split merges repeated spaces and drops the trailing one added when caching.
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(StringUtils.split(list, " "));
    }

    /**
     * Get all MSN from AAT.
     * @param manualManager
     * @return list of MSN
     * @throws XPathException
     */
    public static List<String> getAllMSNInAAT(ManualManager manualManager)
            throws XPathException {
        long startTime = System.currentTimeMillis();
        List<String> msnList = null;
        // The AAT is queried once per manual manager and cached under "#AAT#" as a space-separated
        // string. Later calls rebuild the list from that string, so only the first call returns an
        // ArrayList.
        if (manualManager.getComputedFields().keySet().contains("#AAT#")) {
            msnList = serializedListToList(manualManager
                    .getComputedFields().get("#AAT#"));
        } else {
            msnList = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            SequenceIterator results = manualManager
                    .execute("doc('cont:product-metadata')/productmdata/aat/aircraft-item");
            if (results != null) {
                for (Item item = results.next(); item != null; item = results
                        .next()) {
                    Object aircraftObj = Value.convert(item);
                    if (aircraftObj instanceof Node) {
                        final Node aircraftNode = (Node) aircraftObj;
                        msnList.add(aircraftNode.getAttributes()
                                .getNamedItem("msn").getTextContent());
                        sb.append(aircraftNode.getAttributes()
                                .getNamedItem("msn").getTextContent() + " ");
                    }
                }
            }
            // Stored even when empty, so the query is not repeated.
            manualManager.getComputedFields().put("#AAT#", sb.toString());
        }
        // The duration is traced on both the cached and the queried path.
        long endTime = System.currentTimeMillis();
            manualManager.getLogger().traceDuration(
                    "Computing AAT", startTime,
                    endTime);
        return msnList;
    }

    /**
     * Transforms a path to a unix compatible path (replaces \ with /).
     *
     * @param path
     *            a path
     * @return unix compatible path
     */
    public static String toUnixPath(String path) {
        return StringUtils.replace(path, Messages
                .getString("XMLChecker.BACKSLASH"), Messages
                .getString("XMLChecker.SLASH"));
    }

}
