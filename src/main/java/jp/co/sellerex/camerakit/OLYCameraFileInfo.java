/*
 * Immutable description of one file on the camera, created only by parse from a content-list line;
 * the attribute, date and time columns are read past and not kept.
 */
package jp.co.sellerex.camerakit;

/**
 * <p>
 * カメラが保持するファイルの情報です。
 * </p>
 *
 * @see OLYCamera
 */
public class OLYCameraFileInfo {

    private final String mDirectoryPath;
    private final String mFilename;
    private final long mFileSize;

    private OLYCameraFileInfo(String directoryPath, String filename, long fileSize) {
        mDirectoryPath = directoryPath;
        mFilename = filename;
        mFileSize = fileSize;
    }

    /**
     * @return the directory that holds the file, e.g. "/DCIM/100STAND".
     */
    public String getDirectoryPath() {
        return mDirectoryPath;
    }

    public String getFilename() {
        return mFilename;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Parses one line of the camera's content list:
     * {@code directory,filename,size,attribute,date,time}.
     *
     * @return the file information, or null when the line cannot be parsed.
     */
    public static OLYCameraFileInfo parse(String line) {
        // split drops trailing empty strings, so a line ending in empty columns yields fewer than
        // six items and is rejected, for example "a,b,1,0,," gives four.
        String[] items = line.split(",");
        if (items.length != 6 || items[0].isEmpty() || items[1].isEmpty()) {
            return null;
        }
        try {
            // A size column that is not a plain decimal long, such as " 12" or one past
            // Long.MAX_VALUE, makes parseLong throw and the line is rejected like any other
            // malformed one.
            return new OLYCameraFileInfo(items[0], items[1], Long.parseLong(items[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
