/*
 * Holds one temperature in degrees Celsius and converts it to and from the display unit picked by
 * unitIndex (0 Celsius, 1 Fahrenheit, 2 Kelvin). The shown value is value * unitKoef() +
 * unitKoef2(), and fromStr applies the inverse, so unitIndex must be set before parsing or
 * formatting. The constants give range limits plus preference and intent keys used by other
 * classes.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Temperature {

	public int unitIndex = 0; // degree default
	public double value;
	public boolean isMeasured; // false = unknown value

	public static final double NOTEMPER = -1000.0; // invalid temperature
	public static final double MINTEMPER_WATER = 0.0; // minimal temperature for water
	public static final double MINTEMPER = -20.0; // minimal temperature for heater
	public static final double MAXTEMPER = 90.0; // maximal temperature for heater
	
	public static final String TEMPERATURE_UNIT = "temperature_unit";
	public static final String TEMPERATURE = "temperature";
	public static final String T650_TEMPERATURE = "T650_temperature";
	public static final String TEMPERATURE_DEFAULT = "20";
	public static final String TEMPERATURE_UNIT_DEFAULT = "0";
	public static final String OUTOFRANGE = "-----";

	Context context;

	Temperature( Context context_ ) {
		context = context_;
		value = 20.0;
		isMeasured = false;
	}

	double fromStr( String str ) {
		// Double.valueOf throws NumberFormatException on text such as a decimal comma, and callers
		// catch it; in Fahrenheit, "68" gives (68 - 32) / 1.8 = 20.
		double result = Double.valueOf( str );
		value = (result - unitKoef2()) / unitKoef();
		return value;
	}

	String unitStr() {
		String result = "---";
		// Unknown indexes show "---", while unitKoef and unitKoef2 treat them as Celsius.
		switch( unitIndex ) {
		case 0: 
			result = "°C";
			break;
		case 1: 
			result = "°F";
			break;
		case 2: 
			result = "K";
			break;
		}
		return result;
	}


	String doubleToStr( double value_, byte dm ) {
		String result = "-----";
		// dm picks 0 to 4 decimals, and any other value gives "-----"; String.format uses the
		// default locale, so the separator may be a comma.
		switch( dm ) {
		case 0:
			result = String.format( "%1.0f", value_ );
			break;
		case 1:
			result = String.format( "%3.1f", value_ );
			break;	
		case 2:
			result = String.format( "%4.2f", value_ );
			break;
		case 3:
			result = String.format( "%5.3f", value_ );
			break;
		case 4:
			result = String.format( "%6.4f", value_ );
			break;		
		}
		return result;
	}

	String valueStr() {
		// Anything below MINTEMPER, including NOTEMPER, is shown as OUTOFRANGE; the check is made
		// on the Celsius value, before conversion.
		if( value < MINTEMPER ) {
			return OUTOFRANGE;
		}
		// For example, 20 C in Fahrenheit is 20 * 1.8 + 32 = 68, shown as "68.0".
		return doubleToStr( value * unitKoef() + unitKoef2(), (byte) 1 );
	}

	double unitKoef() { // (number) * unitKoef() [deg C -> selected unit] + unitKoef2()
		double result = 1.0;
		switch( unitIndex ) {
		default:
		case 0: // deg C
			return 1.0;
		case 1: // deg F
			result = 1.80f;
			break;
		case 2: // K
			result = 1.0;
			break;
		}
		return result;
	}	

	double unitKoef2() {
		double result = 0.0;
		switch( unitIndex ) {
		default:
		case 0: // deg C
			return 0.0;
		case 1: // deg F
			result = 32.0;
			break;
		case 2: // K
			result = 273.15f;
			break;
		}
		return result;
	}

	String captionStr( String caption ) {
		caption = caption + " [";
		caption = caption + unitStr();
		caption = caption + "]";
		return caption;
	}

	String captionStr() {
		String caption = context.getString( R.string.temperature );
		caption = caption + " [";
		caption = caption + unitStr();
		caption = caption + "]";
		return caption;
	}

	String captionStrMeasure() {
		String caption = context.getString( R.string.temperature );
		caption = caption + " [";
		caption = caption + unitStr();
		caption = caption + "]";
		return caption;
	}	
}
