/*
 * Turns an XML byte array into nested LinkedHashMap and ArrayList values: dictionaryWithData
 * builds a DOM, wraps the root element under its own tag name, and hands it to the recursive
 * parse. parse then optionally passes the result to simplifyDictionary, which collapses text-only
 * elements to plain strings. The two flags must be set before calling dictionaryWithData, since
 * parse and simplifyDictionary read them while walking the tree. For example, <a
 * x="1"><b>hi</b><b>yo</b></a> becomes {a={x=1, b=[hi, yo]}} when simplified.
 */
package jp.co.sellerex.camerakit.internal;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLをLinkedHashMapやArrayListの階層構造にするために使用するクラスです。
 */
public class OLYCameraXmlParser {
    //----------------------------------------------------
    // Debug information
    //----------------------------------------------------

    /** ログ出力用 TAG 文字列 */
    private final String    TAG = this.toString();

    //----------------------------------------------------
    // 定数
    //----------------------------------------------------

    /** テキストノードを格納するキー */
    private static final String KEYTEXT_STRING = "#text";

    //----------------------------------------------------
    // Property
    //----------------------------------------------------

    public boolean isPreserveWhiteSpace() {
        // Read by parse on every text node; false means text is trimmed and whitespace-only text
        // is dropped.
        return mPreserveWhiteSpace;
    }

    public void setPreserveWhiteSpace(boolean preserveWhiteSpace) {
        this.mPreserveWhiteSpace = preserveWhiteSpace;
    }

    public boolean isSimplifiedDictionaryItem() {
        // Read once by dictionaryWithData after the tree is built; false keeps every text value
        // wrapped as {#text=...}.
        return mSimplifiedDictionaryItem;
    }

    public void setSimplifiedDictionaryItem(boolean simplifiedDictionaryItem) {
        this.mSimplifiedDictionaryItem = simplifiedDictionaryItem;
    }

    //----------------------------------------------------
    // member variables
    //----------------------------------------------------

    /** XML データを分解する際に、空白も全て残すかどうかのフラグ */
    private boolean mPreserveWhiteSpace = false;

    /** XMLをLinkedHashMapやArrayListに変換する際に、最小の構造で生成するかどうかのフラグ */
    private boolean mSimplifiedDictionaryItem = true;

    //----------------------------------------------------
    // Public method - Constructor, Methods.
    //----------------------------------------------------

    /**
     * XMLをLinkedHashMapやArrayListの階層構造にする。
     * @param data XMLデータ
     * @return LinkedHashMap&lt;String, Object&gt;
     */
    public LinkedHashMap<String, Object> dictionaryWithData(byte[] data) {
        // Null input yields null, the same result a parse failure gives, so callers cannot tell
        // the two apart.
        if (data == null) {
            return null;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        Document doc;
        LinkedHashMap<String, Object> dictionary = null;

        try {
            builder = factory.newDocumentBuilder();
            // 外部エンティティは読み込まない
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(new ByteArrayInputStream(data));
            // The map is created only after parsing succeeds, so a SAXException or IOException
            // from builder.parse leaves the result null.
            dictionary = new LinkedHashMap<String, Object>();

            Node rootNode = doc.getDocumentElement();
            // The root is stored under its tag name, so the result always has exactly one
            // top-level key.
            dictionary.put(rootNode.getNodeName(), parse(rootNode));

            if (isSimplifiedDictionaryItem()) {
                // 冗長な部分を簡略化する
                simplifyDictionary(dictionary);
            }
        } catch (ParserConfigurationException e) {
            // All four failures are only printed, and the method returns whatever dictionary holds
            // at that point.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        }

        return dictionary;
    }

    /**
     * 指定したノード以下についてLinkedHashMapやArrayListの階層構造にする。
     * @param node Node ノード
     * @return LinkedHashMap&lt;String, Object&gt;
     */
    protected LinkedHashMap<String, Object> parse(Node node) {
        if (node == null) {
            return null;
        }

        // Attributes are inserted before children, so in insertion order they come first, and a
        // child with the same name as an attribute takes the duplicate-name path below.
        LinkedHashMap<String, Object> dictionary = new LinkedHashMap<String, Object>();

        // ノードの属性を取得する
        if (node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int ai = 0; ai < attributes.getLength(); ai++) {
                Node attribute = attributes.item(ai);
                dictionary.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }

        // A node with no children is a leaf, either an empty element or a text, comment or similar
        // node, and its own text is stored under "#text".
        if (!node.hasChildNodes()) {
            // 終端ノードのテキストを "#text" というキーワードで取得する。
            // 空白だけの場合は無視
            String textContent = node.getTextContent();
            if (!isPreserveWhiteSpace()) {
                textContent = textContent.trim();
            }
            // With trimming on, a whitespace-only leaf adds no "#text" key and stays an empty map,
            // which simplifyDictionary later turns into null.
            if (textContent != null && textContent.length() != 0) {
                dictionary.put(KEYTEXT_STRING, textContent);
            }
        } else {
            NodeList childNodes = node.getChildNodes();
            for (int ci = 0; ci < childNodes.getLength(); ci++) {
                Node child = childNodes.item(ci);
                String nodeName = child.getNodeName();
                // Text children are stored directly under "#text" rather than recursed into; a
                // later text child replaces an earlier one because put overwrites.
                if (nodeName == KEYTEXT_STRING && !child.hasChildNodes()) {
                    // 終端ノードのテキストを "#text" というキーワードで取得する。
                    // 空白だけの場合は無視
                    String textContent = child.getTextContent();
                    if (!isPreserveWhiteSpace()) {
                        textContent = textContent.trim();
                    }
                    if (textContent != null && textContent.length() != 0) {
                        dictionary.put(nodeName, textContent);
                    }
                } else if (dictionary.containsKey(nodeName)) {
                    // 既に同じキーのノード名が追加されている場合はArrayListを生成する
                    ArrayList<Object> arrayList;

                    Object object = dictionary.get(nodeName);
                    // The second element with a given name turns the stored map into a list
                    // holding it; the third and later ones find the list and append to it.
                    if (isHashMapClass(object)) {
                        // 前に追加されていたノードを要素とするリストを生成
                        arrayList = new ArrayList<Object>();
                        arrayList.add(castToHashMap(object));
                        dictionary.put(nodeName, arrayList);
                    } else if(isArrayListClass(object)) {
                        // 前に追加されていたノードを要素とするリストが生成済み
                        arrayList = castToArrayList(object);
                    } else {
                        // 前に追加されたノードがHashMapでもArrayList でもない場合は想定外のデータ
                        Log.e(TAG, "Invalid error occurred.");
                        // Here the existing value is a String, an attribute sharing the child's
                        // name, so the child is parsed into this list, which is never stored, and
                        // it does not appear in the result.
                        arrayList = new ArrayList<Object>(); // dummy
                    }

                    // 子ノードを解析して、リストに追加する
                    arrayList.add(parse(child));
                } else {
                    // The first element with a given name is stored as a map; it becomes a list
                    // only if the same name appears again.
                    dictionary.put(nodeName, parse(child));
                }
            }
        }

        return dictionary;
    }

    /**
     * 冗長な部分を簡略化する。
     * @param object 簡略化の対象となるオブジェクト。子ノードに対して再帰的に処理する。
     */
    protected void simplifyDictionary(Object object) {
        // Walks the tree depth first, replacing values in place, so the caller's map is changed
        // and nothing is returned.
        if (isHashMapClass(object)) {
            // データがディレクトリの場合

            LinkedHashMap<String, Object> dictionary = castToHashMap(object);
            // Only values of existing keys are replaced during iteration; no key is added or
            // removed, so the entry set is not modified structurally.
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                // "#text" というキーだけを持つ場合には文字列が格納されていると判断し、
                // キーの値をその文字列で置き換える
                Object child = dictionary.get(entry.getKey());
                LinkedHashMap<String, Object> hashMap = castToHashMap(child);
                if (hashMap != null) {
                    // A one-entry map whose key is "#text" becomes its string, so {b={#text=hi}}
                    // becomes {b=hi}. A one-entry map holding only an attribute or child has no
                    // "#text" value and is recursed into instead.
                    if (hashMap.size() == 1) {
                        String text = (String) hashMap.get(KEYTEXT_STRING);
                        if (text != null) {
                            dictionary.put(entry.getKey(), text);
                            continue;
                        }
                    } else if (hashMap.size() == 0) {
                        // 中身が何もない場合は単にNullにする
                        dictionary.put(entry.getKey(), null);
                        continue;
                    }
                }

                simplifyDictionary(child);
            }
        } else if (isArrayListClass(object)) {
            // データが配列の場合

            ArrayList<Object> arrayList = castToArrayList(object);
            for (int ai = 0; ai < arrayList.size(); ai++) {
                Object child = arrayList.get(ai);
                LinkedHashMap<String, Object> hashMap = castToHashMap(child);
                String text;
                // List items get the same text collapse as map values, but an empty map inside a
                // list stays an empty map, because only the map branch turns empty maps into null.
                if ((hashMap != null) && (hashMap.size() == 1) && ((text = (String)hashMap.get(KEYTEXT_STRING)) != null)) {
                    arrayList.set(ai, text);

                } else {
                    simplifyDictionary(child);
                }
            }
        }
    }

    /**
     * element が LinkedHashMap の場合、"#text" というキーで格納されている文字列を取得する。
     * @param element 対象となるオブジェクト
     * @return そのタグの本文。取得できない場合は null
     */
    public String elementText(Object element) {
        String text;

        // After simplification, text-only elements are already plain strings, so this finds text
        // only for elements that keep a map because they also have attributes or children; a
        // String argument gives null.
        if (isHashMapClass(element)) {
            LinkedHashMap<String, Object> hashMap = castToHashMap(element);
            text = (String) hashMap.get(KEYTEXT_STRING);
        } else {
            text = null;
        }

        return text;
    }

    //----------------------------------------------------
    // Internal Methods/classes
    //----------------------------------------------------

    /**
     * LinkedHashMap 型かどうかを返す。
     * @param object 対象オブジェクト
     * @return LinkedHashMap 型かどうか
     */
    protected static boolean isHashMapClass(Object object) {
        return (object instanceof LinkedHashMap);
    }

    /**
     * ArrayList型かどうかを返す。
     * @param object 対象オブジェクト
     * @return ArrayList型かどうか
     */
    protected static boolean isArrayListClass(Object object) {
        return (object instanceof ArrayList);
    }

    /**
     * 対象オブジェクトを LinkedHashMapにキャストする。
     * @param object 対象オブジェクト
     * @return LinkedHashMap
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, Object> castToHashMap(Object object) {
        // Returns null instead of throwing on a mismatch, which lets parse and simplifyDictionary
        // test the type and cast in one step by checking for null.
        if (isHashMapClass(object)) {
            return (LinkedHashMap<String, Object>)object;
        } else {
            return null;
        }
    }

    /**
     * 対象オブジェクトを ArrayListにキャストする。
     * @param object 対象オブジェクト
     * @return ArrayList
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> castToArrayList(Object object) {
        // Like castToHashMap, a non-ArrayList argument, including null, gives null rather than a
        // ClassCastException.
        if (isArrayListClass(object)) {
            return (ArrayList<Object>)object;
        } else {
            return null;
        }
    }
}
