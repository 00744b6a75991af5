/*
 * Writes a simple binary spreadsheet to the given stream as a series of records, each header made
 * of 16-bit words written low byte first. xlsWriteStart writes the opening record and xlsWriteEnd
 * the closing one, so cells go between them. writeNextLabel and writeNextDouble fill cells left to
 * right, and writeNewLine moves to the next row. column and line hold the position of the next
 * cell.
 */
package cz.peltetix.android.T650;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class XLSWriter {
	private FileOutputStream out;
	short column = 0;
	short line = 0;

	boolean xlsWriteStart() {
		char[] buf = { 0x0809,0x0008,0x0000,0x0010,0x0000,0x0000 };

		int i = 0;
		try {
			for( i=0;i<6;i++ ) {
				// FileOutputStream.write(int) keeps only the low 8 bits, so each char goes out as
				// two bytes, low then high.
				out.write( buf[i] );
				out.write( buf[i] >> 8 ); // write another byte
			}
		} catch( Exception e ) {
			return false;
		}
		return true;
	}

	boolean xlsWriteEnd() {
		char[] buf = { 0x000A,0x0000 };
		int i = 0;
		try {
			for( i=0;i<2;i++ ) {
				out.write( buf[i] );
				out.write( buf[i] >> 8 ); // write another byte
			}
		} catch( Exception e ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 0.0 for text that is not a number, after printing that text to standard output.
	 */
	double naDouble( String valueStr, boolean unfoundFlag ) {
		double result = 0.0;
		try {
			result = Double.parseDouble( valueStr );
		} catch( NumberFormatException nfe ) {
			result = 0.0;
			System.out.printf( "Attempted to parse a double, but found: '%s'%n",valueStr );
		}
		return result;
	}

	void xlsWriteCellLabel( short colNum, short rowNum, String stringLabel ) {
		char[] buf = { 0x0204,0x0000,0x0000,0x0000,0x0000,0x0000 };
		short labelLen = (short) stringLabel.length();
		// The record length counts the four words after it (8 bytes) plus one byte per character,
		// so "abc" gives 11.
		buf[1] = (char)(0x08 + labelLen); //length of record
		buf[2] = (char)rowNum; // rowNum
		buf[3] = (char)colNum; // colNum
		buf[5] = (char)labelLen;
		try {
			for( int i=0;i<6;i++ ) { // write header
				out.write( buf[i] );
				out.write( buf[i] >> 8 ); // write another byte
			}
			for( int i=0;i<stringLabel.length();i++ ) {
				// Only the low byte of each char is written.
				out.write( stringLabel.charAt(i) ); // write data string
			}
		} catch( IOException e ) {
		}
	}

	void xlsWriteCellNumber( short colNum, short rowNum, double floatNumber ) {
		char[] buf = { 0x0203,0x000E,0x0000,0x0000,0x0000 };
		buf[2] = (char) rowNum; // rowNum
		buf[3] = (char) colNum; // colNum
		try {
			for( int i=0;i<5;i++ ) {
				out.write( buf[i] );
				out.write( buf[i] >> 8 ); // write another byte
			}

			// Store the double value in an array of bytes
			byte[] b = new byte[Double.SIZE / 8];
			// ByteBuffer is big-endian by default, so the double's bytes come out most significant
			// first and the loop below reverses them; only the first 8 of the 16 allocated bytes
			// are read.
			ByteBuffer bb = ByteBuffer.allocate( Double.SIZE / 8 * 2 );
			bb.putDouble( floatNumber );
			bb.rewind(); // read back the bytes just written
			bb.get( b );

			// write in little-endian order
			for( int i=Double.SIZE/8-1;i>=0;i-- ) {
				out.write( b[i] );
			}

		} catch( IOException e ) {
		}
	}

	public XLSWriter(FileOutputStream outStream) {
		out = outStream;
	}

	public void writeNextLabel( String value ) {
		xlsWriteCellLabel( column, line, value );
		column++;
	}

	/**
	 * Fills the cell at (line, column) and moves one column right.
	 */
	public void writeNextDouble( double num ) {
		xlsWriteCellNumber(column, line, num );
		column++;
	}

	public void writeNewLine() {
		// Going back to column 0 of the next row is the only way line grows.
		column = 0;
		line++;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.flush();
		out.close();
	}
}
