package cz.peltetix.android.T650;

/**
 * Image of the device memory as read from the T650.
 */
public class EEprom {
	public static final int SIZE = 32768;

	public byte[] data = new byte[SIZE];
	/**
	 * How many bytes of data hold what was read from the device.
	 */
	public int length = 0;
}
