/*
 * Turns camera property titles and values into display text using two static lookup maps loaded
 * once from OLYCameraPropertyConstants. A name with no mapped title is returned unchanged. A value
 * must first match the "<X/Y>" form; it is then looked up as a whole, and if no title is found,
 * the part after the slash is returned.
 */
package jp.co.sellerex.camerakit;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * カメラ設定のタイトル及び値のテキストを翻訳します。<br />
 * OLYCameraCommandから受け取ったカメラ設定のテキストは、カメラの設定によって特定の書式に変換されます。<br />
 * 本クラスを使用してこのテキストを解析し、ユーザ向けのタイトルや表示名に翻訳します。<br />
 * </p>
 */
public class OLYCameraPropertyTranslator {

    /**
     * カメラ設定のタイトルのマップ。
     */
    private static Map<String, String> mCameraPropertyTitlesMap;

    /**
     * カメラ設定の値のテキストのマップ。
     */
    private static Map<String, String> mCameraPropertyValueTitlesMap;

    // 値をマップ化。
    static {
        // Runs once when the class loads, so both shared maps are filled before any instance
        // method reads them.
        staticInitializeCameraProperty();
    }

    /**
     * <p>
     * 定数設定を定義します。<br />
     * </p>
     */
    private static void staticInitializeCameraProperty() {
        // タイトルをマップ化。
        mCameraPropertyTitlesMap = OLYCameraPropertyConstants.getCameraPropertyTitlesMap();

        // 値をマップ化。
        mCameraPropertyValueTitlesMap = OLYCameraPropertyConstants.getCameraPropertyValueTitlesMap();
    }

    /**
     * <p>
     * カメラ設定のタイトルのテキストを取得します。<br />
     * </p>
     *
     * @param name カメラ設定のタイトルテキスト。
     * @return 取得したテキストの翻訳されたカメラ設定のタイトル。翻訳するテキストが見つからなかった場合はそのテキストを返します。
     */
    public String translateCameraPropertyName(String name) {
        // The raw name is the lookup key; if no title is mapped, the same name is returned
        // instead.
        OLYCameraLog.i("name=%s", name);

        // カメラ設定タイトルテキストを取得。
        String title = mCameraPropertyTitlesMap.get(name);

        // カメラ設定タイトルテキストが取得できたら、
        if (title != null) {
            // 取得テキストを翻訳されたカメラ設定タイトルとして返す。
            return title;
        }

        // カメラ設定タイトルテキストが取得できなかったら、そのテキストを返す。
        return name;
    }

    /**
     * <p>
     * カメラ設定の値のテキストを翻訳します。<br />
     * カメラ設定の値は、タイトル化されたテキストであり、次の指定の書式に従う必要があります。<br />
     * &lt;{TITLE_ID}/{TITLE_ID等}&gt;
     * </p>
     * 例&#58;
     * <ul>
     * <li>&lt;INT/NORMAL&gt;</li>
     * <li>&lt;POWER_OFF/30min&gt;</li>
     * </ul>
     *
     * @param value カメラ設定の値のテキスト。
     * @return 取得したテキストの翻訳されたカメラ設定の値。翻訳するテキストが見つからなかった場合は取得テキストの"/"以降のテキストを返します。
     */
    public String translateCameraPropertyValue(String value) {
        // Example: "<POWER_OFF/30min>" matches and group(1) is "30min". The map lookup below uses
        // the whole "<POWER_OFF/30min>" string, so a mapped title wins; otherwise the result is
        // "30min".
        OLYCameraLog.i("value=%s", value);

        // パラメタがnullだったらnullを返す。
        if (value == null) {
            // A null value returns null before the pattern is used.
            return null;
        }

        // カメラ設定値のテキストの書式にマッチングするパターンを取得。
        Pattern pattern = Pattern.compile("^<[^/]+/([^/]+)>$");

        // マッチャを用意。
        Matcher matcher = pattern.matcher(value);

        // 書式に不適合な場合、nullを返す。
        if (!matcher.find()) {
            // Input without angle brackets, with an empty part such as "<A/>", or with a second
            // slash such as "<A/B/C>" fails the anchored pattern and yields null, not the input.
            return null;
        }

        // 取得テキストの"/"以降のテキストを取得。
        String decodedData = matcher.group(1);

        // カメラ設定値のテキストを取得。
        String title = mCameraPropertyValueTitlesMap.get(value);

        // カメラ設定値のテキストが取得できたら、
        if (title != null) {
            // 取得テキストを、翻訳されたカメラ設定値テキストとして返す。
            return title;
        }

        // 翻訳されたカメラ設定値テキストが取得できなかったら、取得テキストの"/"以降のテキストを返す。
        return decodedData;
    }
}
