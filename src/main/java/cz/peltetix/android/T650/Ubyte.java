/*
 * Keeps an integer value and splits it into signed bytes, or rebuilds an unsigned value from a
 * signed byte. The set overloads taking a long, int or short store the whole value and return its
 * low byte, while those taking a byte store it as 0 to 255.
 */
package cz.peltetix.android.T650;

// Universal byte type for signed and unsigned bytes

public class Ubyte {
	long value;
	byte b;

	public Ubyte() {
		value = 0;
	}

	public Ubyte( long value_ ) {
		value = value_;
	}

	public Ubyte( int value_ ) {
		value = value_;
	}

	public Ubyte( short value_ ) {
		value = value_;
	}

	public byte set( long value_ ) {
		value = value_;
		value_ &= 0xFF;
		if( value_ >= 127 ) {
			value_ -= 256;
		}
		return (byte) value_;
	}

	public byte set( int value_ ) {
		value = value_;
		value_ &= 0xFF;
		if( value_ >= 127 ) {
			value_ -= 256;
		}
		return (byte) value_;
	}	

	public byte set( short value_ ) {
		value = value_;
		value_ &= 0xFF;
		if( value_ >= 127 ) {
			value_ -= 256;
		}
		return (byte) value_;
	}	

	public byte set( byte value_ ) {
		if( value_ >= 0 ) {
			value = value_; // canonical value
		} else {
			// For example, byte -1 is stored as 255.
			value = (long) value_ + 256;
		}
		return value_;
	}

	public int seti( byte value_ ) {
		if( value_ >= 0 ) {
			value = value_; // canonical value
		} else {
			value = (long) value_ + 256;
		}
		return (int) value;
	}

	public long setl( byte value_ ) {
		if( value_ >= 0 ) {
			value = value_; // canonical value
		} else {
			value = (long) value_ + 256;
		}
		return value;
	}

	/**
	 * lo, hi, hilo and hihi return bytes 0 to 3 of value as signed bytes; for 0x12CD, lo turns
	 * 0xCD into -51 and hi gives 0x12 = 18.
	 */
	public byte lo() {
		long val = value & 0xFF;
		if( val >= 127 ) {
			val -= 256;
		}
		return (byte) val;
	}

	public byte hi() {
		long val = (value >> 8) & 0xFF;
		if( val >= 127 ) {
			val -= 256;
		}
		return (byte) val;
	}

	public byte hilo() {
		long val = (value >> 16) & 0xFF;
		if( val >= 127 ) {
			val -= 256;
		}
		return (byte) val;
	}	

	public byte hihi() {
		long val = (value >> 24) & 0xFF;
		if( val >= 127 ) {
			val -= 256;
		}
		return (byte) val;
	}	

	public int integer() {
		return (int) value;
	}
}
