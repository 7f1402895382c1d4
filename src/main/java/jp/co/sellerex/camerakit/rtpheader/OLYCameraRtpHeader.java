/*
 * Parses an RTP packet's fixed 12-byte header from a byte array and, when the extension bit is
 * set, parses the extension block into typed extension objects keyed by their getKey() strings.
 * The constructor reads every field in wire order from one OLYCameraByteBuffer. It rejects any
 * header other than version 2 with no padding, no CSRC entries and payload type 96. It ends by
 * recording how far that buffer advanced. The two comparison methods let a caller tell a repeated
 * packet from the next packet of the same frame, using SSRC, timestamp and sequence number.
 */
package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import java.util.HashMap;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

public class OLYCameraRtpHeader {

    protected boolean mMarker;

    public boolean marker() {
        return mMarker;
    }

    protected int mSequenceNumber;

    public int sequenceNumber() {
        return mSequenceNumber;
    }

    protected long mTimestamp;

    public long timestamp() {
        return mTimestamp;
    }

    protected long mSSrcIdentifier;

    public long sSrcIdentifier() {
        return mSSrcIdentifier;
    }

    /**
     * Field initializers run before the constructor body, so this per-instance tag already exists
     * when the validation failure is logged.
     */
    private final String TAG = this.toString();

    /**
     * Null when the extension bit is clear, so callers must null-check extensions(). Otherwise
     * each parsed function is stored under its key, and a later function with the same key
     * replaces the earlier one.
     */
    protected HashMap<String, OLYCameraRtpHeaderExtension> mExtensions;

    public HashMap<String, OLYCameraRtpHeaderExtension> extensions() {
        return mExtensions;
    }

    /**
     * Bytes consumed from the start of the array. It is 12 with no extension; e.g. an unsupported
     * extension declaring 3 words gives 12 + 4 + 4*3 = 28.
     */
    protected int mLength;

    public int length() {
        return mLength;
    }

    /**
     * A null array fails at data.length. A header that fails the field checks raises
     * IllegalArgumentException, and no fields are kept.
     */
    public OLYCameraRtpHeader(byte[] data) throws IllegalArgumentException {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, 0, data.length);
        int tmp;

        // Process 1st byte
        tmp = buffer.getUint8();
        // Worked example: a first byte of 0x80 gives V=2, P=0, X=0 and CC=0, while 0x90 gives the
        // same values except X=1.
        int oV = (tmp >> 6) & 0x03; // Version number
        int oP = (tmp >> 5) & 0x01; // Padding bit
        int oX = (tmp >> 4) & 0x01; // Extension bit
        int oCC = tmp & 0x0f; // CSRC count

        // Process 2nd byte
        tmp = buffer.getUint8();
        // Worked example: a second byte of 0xE0 gives marker 1 and PT 0x60 = 96, which passes the
        // check below.
        int tM = (tmp >> 7) & 0x01; // Marker bit
        int oPT = tmp & 0x7f; // Payload type

        // Process 3rd and 4th byte
        int oSequenceNumber = buffer.getUint16(); // Sequence number

        // Process 5th to 8th byte
        long oTimestamp = buffer.getUint32(); // Timestamp

        // Process 9th to 12th byte
        long oSSrcIdentifier = buffer.getUint32(); // SSRC identifier

        /*
            ASSUME V = 2
            ASSUME P = 0
            ASSUME CC = 0
            ASSUME PT = 96
         */
        if (!(oV == 2 && oP == 0 && oCC == 0 && oPT == 96)) {
            // Logs the decoded values before rejecting, so the log shows which field failed.
            Log.e(TAG, String.format("RTP header is not valid: V=%d, P=%d, CC=%d, PT=%d", oV, oP, oCC, oPT));
            throw new IllegalArgumentException();
        }

        // Fields are assigned only after validation, so a thrown header never leaves partial state
        // behind.
        mMarker = (tM != 0);
        mSequenceNumber = oSequenceNumber;
        mTimestamp = oTimestamp;
        mSSrcIdentifier = oSSrcIdentifier;

        // The buffer now sits at byte 12, which is where captureExtensionWithByteBuffer expects
        // the 4-byte extension header to start.
        if (oX == 1) {
            mExtensions = new HashMap<>();
            captureExtensionWithByteBuffer(buffer);
        } else {
            mExtensions = null;
        }

        // Taken after any extension parsing, so it covers the fixed header plus the whole
        // extension block.
        mLength = buffer.position();
    }

    /**
     * Equal SSRC, timestamp and sequence number mean the same packet; the marker bit is not
     * compared, and a null argument gives false.
     */
    public boolean isIdenticalToHeader(OLYCameraRtpHeader header) {
        if (header == null) {
            return false;
        }

        if (mSSrcIdentifier != header.mSSrcIdentifier) {
            return false;
        }

        if (mTimestamp != header.mTimestamp) {
            return false;
        }

        if (mSequenceNumber != header.mSequenceNumber) {
            return false;
        }

        return true;
    }

    /**
     * True only when this packet follows the given one within the same frame: same SSRC, same
     * timestamp, and a sequence number one higher.
     */
    public boolean isContinuousFromHeader(OLYCameraRtpHeader header) {
        if (header == null) {
            return false;
        }

        if (mSSrcIdentifier != header.mSSrcIdentifier) {
            return false;
        }

        if (mTimestamp != header.mTimestamp) {
            return false;
        }

        // The mask wraps at 16 bits, so a previous sequence number of 65535 expects 0 (65536 &
        // 0xffff).
        long expectedSequenceNumber = ((header.mSequenceNumber + 1) & 0xffff);
        if (mSequenceNumber != expectedSequenceNumber) {
            return false;
        }

        return true;
    }

    /**
     * Reads a protocol version and a length counted in 32-bit words. It then either skips the
     * block or walks the function entries, each a 16-bit ID, a 16-bit word count and that many
     * data words.
     */
    protected void captureExtensionWithByteBuffer(OLYCameraByteBuffer buffer) {
        // Extension header
        int tProtocolVersion = buffer.getUint16();
        int tLength = buffer.getUint16();

        // Worked example: at position 16 with tLength 3, extensionEnd is 28, so a 20-byte array is
        // rejected before any function is read.
        final int extensionEnd = buffer.position() + 4 * tLength;
        if (extensionEnd > buffer.array().length) {
            OLYCameraLog.d(String.format("RTP header extension exceeds packet: length=%d", tLength));
            throw new IllegalArgumentException();
        }

        // An unknown version is skipped whole, so mExtensions stays an empty map rather than null.
        if (tProtocolVersion != 1) {
            OLYCameraLog.d(String.format("This RTP header extension type is not supported: protocolVersion=%d", tProtocolVersion));
            buffer.skip(4 * tLength); // Skip 4 bytes * words count
            return;
        }

        // Extensions
        byte[] data = buffer.array();
        // i counts words consumed: one word for each function's ID and count, plus its data words;
        // e.g. tLength 3 fits one function with 2 data words.
        for (int i = 0; i < tLength; ) {
            final int tFunctionId = buffer.getUint16();
            final int tWordsCount = buffer.getUint16();
            i++; // Add counter for function identity and words

            final int dataIndex = buffer.position();
            final int dataLength = 4 * tWordsCount; // Length is 4 bytes * words count
            // Keeps each function's data inside the declared block, so a subclass is never handed
            // bytes past extensionEnd.
            if (dataIndex + dataLength > extensionEnd) {
                OLYCameraLog.d(String.format("RTP header function exceeds extension: ID=%d, words=%d", tFunctionId, tWordsCount));
                throw new IllegalArgumentException();
            }
            OLYCameraRtpHeaderExtension extension = null;
            switch (tFunctionId) {
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FRAMESIZE: {
                    // Each extension gets the shared array with an index and length rather than
                    // this buffer, so the skip at the end of the loop is what advances this
                    // buffer.
                    extension = new OLYCameraRtpHeaderFramesizeExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_CONTRECVIEW: {
                    extension = new OLYCameraRtpHeaderContrecviewExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_AFFRAMEINFO: {
                    extension = new OLYCameraRtpHeaderAfframeinfoExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FOCUSINFO: {
                    extension = new OLYCameraRtpHeaderFocusinfoExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_ROTATION: {
                    extension = new OLYCameraRtpHeaderRotationExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_ZOOMINFO: {
                    extension = new OLYCameraRtpHeaderZoominfoExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FOCALVALUE: {
                    extension = new OLYCameraRtpHeaderFocalvalueExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_EXPCOMP: {
                    extension = new OLYCameraRtpHeaderExpcompExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_SHUTSPEEDVALUE: {
                    extension = new OLYCameraRtpHeaderShutspeedvalueExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_ISOSPEEDVALUE: {
                    extension = new OLYCameraRtpHeaderIsospeedvalueExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_EXPPHOTOWARNING: {
                    extension = new OLYCameraRtpHeaderExpphotowarningExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_MNTMEDIAINFO: {
                    extension = new OLYCameraRtpHeaderMntmediainfoExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_MAXTAKENUM: {
                    extension = new OLYCameraRtpHeaderMaxtakenumExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_REMAINING_RECORDING_TIME: {
                    extension = new OLYCameraRtpHeaderMaxmovietime2Extension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_SPIRIT_LEVEL:{
                    extension = new OLYCameraRtpHeaderSpiritLevelExtension(data, dataIndex, dataLength);
                    break;
                }
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION1:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION2:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION3:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION4:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION5:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION6:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION7:
                case OLYCameraRtpHeaderExtension.FUNCTION_ID_FACE_RECOGNITION8:
                    // Eight IDs share one class; the ID is passed so that it can choose which face
                    // key to report.
                    extension = new OLYCameraRtpHeaderFaceRecognitionExtension(data, dataIndex, dataLength, tFunctionId);
                    break;
                default: {
                    // Unknown IDs are logged and not stored, but their data is still skipped
                    // below, so parsing continues with the next function.
                    OLYCameraLog.w("The parser found an unknown RTP header function. ID=%d", tFunctionId);
                    break;
                }
            }

            // Capture extension
            if (extension != null) {
                // Uses the subclass's own key, so the map key comes from getKey() and not from the
                // function ID.
                mExtensions.put(extension.getKey(), extension);
            }

            // Skip extension data
            i += tWordsCount;
            // The skip runs for known and unknown IDs alike; without it the next ID would be read
            // from this function's data.
            buffer.skip(dataLength);
        }
    }
}
