/*
 * Reads camera data as a forward-only cursor over a byte array. wrap fixes the starting index and
 * length, each get call advances the shared ByteBuffer position, and skip jumps ahead by
 * rebuilding that buffer. Multi-byte integers are assembled big-endian by hand from single bytes,
 * so the ByteBuffer's own byte order never affects them.
 */
package jp.co.sellerex.camerakit.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ByteBufferのラッパクラス
 */
public class OLYCameraByteBuffer {

	/**
	 * インスタンスを生成して取得する。
	 * @param array ラップさせる配列
	 * @param offset 配列のどこからバイト列だと思わせるか
	 * @param length オフセット位置からバイト列とする長さ
	 * @return ByteBufferのラッパクラス
	 */
	public static OLYCameraByteBuffer wrap(byte[] array, int offset, int length) {
		OLYCameraByteBuffer buffer = new OLYCameraByteBuffer();
		buffer.mArray = array;
		// ByteBuffer.wrap starts the position at offset, so position() reports an index into the
		// whole array, not a count from offset.
		buffer.mBuffer = ByteBuffer.wrap(array, offset, length);
		return buffer;
	}

	/** ラップしている配列 */
	protected byte[] mArray = null;
	/** バイトバッファ */
	protected ByteBuffer mBuffer = null;

	/**
	 * コンストラクタ
	 */
	protected OLYCameraByteBuffer() {
		// Do nothing.
	}

	/**
	 * 現在読み出している位置を取得する
	 */
	public final int position() {
		return mBuffer.position();
	}

	/**
	 * 最後までの残りバイト数を取得する
	 */
	public final int remaining() {
		return mBuffer.remaining();
	}

	/**
	 * ラップしている配列を取得する
	 */
	public final byte[] array() {
		return mArray;
	}

	/**
	 * 現在位置からオフセット分だけ進める（BIG_ENDIAN指定付き）
	 * @param offset 進めるオフセット値
	 */
	public void skip(int offset) {
		// The new buffer covers mArray from the advanced index through the array's end, so
		// position() stays an absolute array index.
		int newofs = position() + offset;
		mBuffer = ByteBuffer.wrap(mArray, newofs, mArray.length - newofs).order(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * 次のバイト列を読み取る
	 * @param dst 読み取って格納するフィールド
	 */
	public void get(byte[] dst) {
		mBuffer.get(dst);
	}

	/**
	 * 次のバイト列を読み取る
	 * @param dst 読み取って格納するフィールド
	 * @param dstOffset 格納するフィールドのオフセット
	 * @param length 読み取るバイトサイズ
	 */
	public void get(byte[] dst, int dstOffset, int length) {
		mBuffer.get(dst, dstOffset, length);
	}

	/**
	 * 次の符号なしUINT8整数を読み取り、intとして返す
	 */
	public final int getUint8() {
		// Masking turns a signed byte into 0 to 255, so byte 0xFF yields 255 rather than -1.
		return (((int) mBuffer.get()) & 0xFF);
	}

	/**
	 * 次の符号なしUINT16整数を読み取り、intとして返す
	 */
	public final int getUint16() {
		// ビッグエンディアンとして組み立てる
		int[] buf = new int[] {
				(int) mBuffer.get() & 0xFF,
				(int) mBuffer.get() & 0xFF,
		};
		// The first byte is the high half, so bytes 0x12 and 0x34 give 0x1234, which is 4660.
		return (0
				| (buf[1] <<  0)
				| (buf[0] <<  8)
				);
	}

	/**
	 * 次の符号なしUINT32整数を読み取り、longとして返す
	 */
	public final long getUint32() {
		// ビッグエンディアンとして組み立てる
		long[] buf = new long[] {
				(long) mBuffer.get() & 0xff,
				(long) mBuffer.get() & 0xff,
				(long) mBuffer.get() & 0xff,
				(long) mBuffer.get() & 0xff,
		};
		// Working in long keeps the top bit from becoming a sign, so four 0xFF bytes give
		// 4294967295.
		return ((long) 0
				| (buf[3] <<  0)
				| (buf[2] <<  8)
				| (buf[1] << 16)
				| (buf[0] << 24)
				);
	}

	/**
	 * 次の符号付きSINT32整数を読み取り、intとして返す
	 */
	public final int getSint32() {
		// ビッグエンディアンとして組み立てる
		int[] buf = new int[] {
				(int) mBuffer.get() & 0xFF,
				(int) mBuffer.get() & 0xFF,
				(int) mBuffer.get() & 0xFF,
				(int) mBuffer.get() & 0xFF,
		};
		// This uses the same layout as getUint32 but in int, so buf[0] shifted by 24 sets the sign
		// bit and four 0xFF bytes give -1.
		return (0
				| (buf[3] <<  0)
				| (buf[2] <<  8)
				| (buf[1] << 16)
				| (buf[0] << 24)
				);
	}

}
