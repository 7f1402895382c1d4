/*
 * Decodes the XML payload carried with a camera push event into typed results. Each nested class
 * has a static parse that runs OLYCameraXmlParser over the bytes, reads one or two keys from the
 * resulting map and fills a fresh instance. A null map or a missing key leaves the field at its
 * default instead of stopping the parse.
 */
package jp.co.sellerex.camerakit.internal;

import android.graphics.RectF;

import java.util.LinkedHashMap;

/**
 * プッシュイベントに付帯する追加情報
 */
public class OLYCameraEventExtension {

    /**
     * 自動焦点追加情報クラス
     */
    public static class AutoFocusExtension extends OLYCameraEventExtension {
        /** 自動焦点結果文字列 */
        protected String mResult = "none";
        /** 合焦矩形領域 */
        protected RectF  mRect = null;

        /**
         * 自動焦点結果文字列を取得する
         */
        public String getResult() {
            return mResult;
        }

        /**
         * 合焦矩形領域を扱うオブジェクトのゲッタ
         */
        public RectF getRect() {
            return mRect;
        }

        /**
         * 合焦矩形領域を扱うオブジェクトのセッタ
         */
        public void setRect(RectF value) {
            mRect = value;
        }

        /**
         * イベントの解釈を行ったインスタンスを取得する
         * @param bytes イベントに付帯する追加情報
         * @return イベントを解釈したインスタンス
         */
        public static AutoFocusExtension parse(byte[] bytes) {
            AutoFocusExtension extension = new AutoFocusExtension();

            LinkedHashMap<String, Object> dic = null;
            String[] xy = null;
            String[] wh = null;

            OLYCameraXmlParser parser = new OLYCameraXmlParser();
            LinkedHashMap<String, Object> root = parser.dictionaryWithData(bytes);
            if (root != null) {
                // The event's fields sit under the "root" element, so dic is the map that every
                // later lookup reads.
                dic = OLYCameraXmlParser.castToHashMap(root.get("root"));
            }

            extension.mResult = (dic != null) ? (String) dic.get("result") : null;

            // results の既定値は none とする
            if (extension.mResult == null) {
                extension.mResult = "none";
            }

            // The result can only be "ok" when it was read from dic, so dic is non-null inside
            // this branch.
            if (extension.mResult.equals("ok")) {
                // Location and size are both two numbers joined by the letter x, which split
                // separates into the two parts.
                xy = dic.get("location").toString().split("x");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);

                wh = dic.get("size").toString().split("x");
                float right = x + Float.parseFloat(wh[0]);
                float bottom = y + Float.parseFloat(wh[1]);

                // For example, location "10x20" and size "30x40" give RectF(10, 20, 40, 60),
                // because right and bottom add the width and height to the corner.
                extension.mRect = new RectF(x, y, right, bottom);
            }

            return extension;
        }
    }

    /**
     * システム処理進捗 追加情報
     */
    public static class ProgressRateExtension extends OLYCameraEventExtension {
        /** 進捗率 */
        protected float mProgressRate = 0f;

        /**
         * 進捗率を取得する
         */
        public float getProgressRate() {
            return mProgressRate;
        }

        /**
         * 進捗率を設定する
         */
        public void setProgressRate(float value) {
            mProgressRate = value;
        }

        /**
         * イベントの解釈を行ったインスタンスを取得する
         * @param bytes イベントに付帯する追加情報
         * @return イベントを解釈したインスタンス
         */
        public static ProgressRateExtension parse(byte[] bytes) {
            ProgressRateExtension extension = new ProgressRateExtension();

            OLYCameraXmlParser parser = new OLYCameraXmlParser();
            LinkedHashMap<String, Object> root = parser.dictionaryWithData(bytes);

            // The "processing" value holds the current and total counts joined by a slash, so
            // "3/4" gives a rate of 0.75.
            if (root != null && root.containsKey("processing")) {
                // 進捗率
                String value = (String) root.get("processing");
                String[] slices = value.split("/");
                // Any other shape, or a zero total, leaves the rate at 0f, which also avoids
                // dividing by zero.
                if (slices.length == 2) {
                    float current = Float.parseFloat(slices[0]);
                    float total   = Float.parseFloat(slices[1]);
                    if(total != 0f) {
                        extension.setProgressRate(current / total);
                    }
                }
            }

            return extension;
        }
    }

    /**
     * Carries the name of the camera property that an event refers to, read from the top-level
     * "prop" key.
     */
    public static class CameraPropertyValueExtension extends OLYCameraEventExtension {

        /**
         * This stays null when the payload has no "prop" key or the parser returns no map.
         */
        protected String mName = null;

        public String getName() {
            return mName;
        }

        public void setName(String value) {
            mName = value;
        }

        /**
         * イベントの解釈を行ったインスタンスを取得する
         * @param bytes イベントに付帯する追加情報
         * @return イベントを解釈したインスタンス
         */
        public static CameraPropertyValueExtension parse(byte[] bytes) {
            CameraPropertyValueExtension extension = new CameraPropertyValueExtension();

            OLYCameraXmlParser parser = new OLYCameraXmlParser();
            LinkedHashMap<String, Object> root = parser.dictionaryWithData(bytes);

            if(root != null && root.containsKey("prop")) {
                extension.setName((String)root.get("prop"));
            }

            return extension;
        }
    }

}
