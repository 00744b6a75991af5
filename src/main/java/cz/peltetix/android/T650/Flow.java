/*
 * Holds a measured flow and a requested flow in litres per hour and formats them in one of twelve
 * units selected by unitIndex. unitKoef gives the factor from l/h to that unit and unitDm the
 * number of decimals, and doubleToStr applies that count. valueStr, requestedFlowValueStr and
 * lambdaValueStr first reject values outside MINFLOW to MAXFLOW, which includes NOFLOW. fromStr
 * goes the other way, dividing by the factor to store l/h.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Flow {
    /**
     * Index 5 is l/h, matching the unitIndex default, whose factor is 1.0.
     */
    public static final String FLOW_UNIT_DEFAULT = "5";
    public static final String FLOW_UNIT = "flow_unit";
    public static final String REQUESTED_FLOW_DEFAULT = "0.0";
    public static final String REQUESTED_FLOW = "requested_flow";
    public static final double NOFLOW = -1000.0;
    public static final double MINFLOW = 0.0;
    public static final double MAXFLOW = 10000000;
    public static final String OUTOFRANGE = "---";
    public static final double MAXLAMBDA = 1000.0;

    public static final String FLOW_INDEX = "flow_index";
    public static final String T650_REQUESTED_FLOW = "T650_requested_flow";
    public static final String FLOW = "flow";

    Context context;

    public int unitIndex = 5;
    public double value = 0.0;
    public double requestedValue = 0.0;

    Flow (Context context){
        this.context = context;
    }

    void setValue (double value){
        this.value = value;
    }

    void setRequestedValue (double requestedValue){ this.requestedValue = requestedValue; }

    /**
     * Decimals shown per unit index: for example index 3, l/s, gives 3, and an index outside 0 to
     * 11 falls back to 1.
     */
    byte unitDm()
    {
        switch (unitIndex) {
            case 0: //s
                return 1;
            case 1: //min
                return 1;
            case 2: //h
                return 1;
            case 3: //s
                return 3;
            case 4: //min
                return 0;
            case 5: //h
                return 0;
            case 6: //s
                return 3;
            case 7: //min
                return 2;
            case 8: //h
                return 1;
            case 9: //s
                return 3;
            case 10: //min
                return 2;
            case 11: //h
                return 1;
        }
        return 1;
    }

    String unitStr() {
        switch (unitIndex) {
            case 0:
                return "m3/s";
            case 1:
                return "m3/min";
            case 2:
                return "m3/h";
            case 3:
                return "l/s";
            case 4:
                return "l/min";
            case 5:
                return "l/h";
            case 6:
                return "usgal/s";
            case 7:
                return "usgal/m";
            case 8:
                return "usgal/h";
            case 9:
                return "ukgal/s";
            case 10:
                return "ukgal/m";
            case 11:
                return "ukgal/h";
        }
        return "---";
    }

    // conversion factor from l/h to the selected unit
    double unitKoef() {

        switch (unitIndex) {
            case 0:
                return 2.7777778655035945e-07; //s
            case 1:
                return 1.6666666851961054e-05; //min
            case 2:
                return 0.0010000000474974513; //h
            case 3:
                return 0.00027777778450399637; //s
            case 4:
                return 0.01666666753590107; //min
            case 5:
                return 1.0; //h
            case 6:
                return 7.338112482102588e-05;
            case 7:
                return 0.004402867518365383;
            case 8:
                return 0.2641720473766327;
            case 9:
                return 6.110256799729541e-05;
            case 10:
                return 0.003666154108941555;
            case 11:
                return 0.219969242811203;


        }
        return 1.0;
    }

    /**
     * Only counts 0 to 4 are formatted, anything else gives "---". String.format uses the default
     * locale, so the decimal separator may be a comma. For example 1800 l/h at index 2 gives about
     * 1.8000001, which prints as 1.8.
     */
    String doubleToStr(double val, byte unitDm) {
        switch (unitDm) {
            case 0:
                return String.format("%1.0f",val);
            case 1:
                return String.format("%3.1f",val);
            case 2:
                return String.format("%4.2f",val);
            case 3:
                return String.format("%5.3f",val);
            case 4:
                return String.format("%6.4f",val);
        }
        return "---";
    }

    String valueStr()
    {
        // The range check is made in l/h, before conversion, so the limits are the same for every
        // unit.
        if (( value < MINFLOW) || ( value > MAXFLOW) )
            return OUTOFRANGE;

        return doubleToStr(value*unitKoef(), unitDm());
    }

    String valueStr(double v) {
        if (( v < MINFLOW) || ( v > MAXFLOW) )
            return OUTOFRANGE;

        return doubleToStr(v*unitKoef(), unitDm());
    }

    String requestedFlowValueStr() {
        if (( requestedValue < MINFLOW) || ( requestedValue > MAXFLOW) )
            return OUTOFRANGE;

        return doubleToStr(requestedValue*unitKoef(), unitDm());
    }

    /**
     * Gives the measured flow as a percentage of the requested one: value 50 with requestedValue
     * 200 gives "25". The result is empty when nothing is requested and "---" at 1000 % or above.
     */
    String lambdaValueStr() {
        if (( value < MINFLOW) || ( value > MAXFLOW) )
            return OUTOFRANGE;

        if (requestedValue <= 0.0 )
            return "";

        if ((value/requestedValue*100.0) < MAXLAMBDA)
            return doubleToStr((value/requestedValue*100.0), (byte)0);

        return OUTOFRANGE;
    }

    double lambdaValue() {
        if (requestedValue <= 0)
            return 0;

        return (value/requestedValue*100.0);
    }

    /**
     * The text is read in the selected unit: at index 4, l/min, "10" gives about 600 l/h.
     * Double.valueOf throws NumberFormatException on text it cannot parse.
     */
    double fromStr( String s) {
        this.value =  Double.valueOf(s)/unitKoef();
        return this.value;
    }

    /**
     * MAXFLOW expressed in the selected unit, about 10000 at index 2, m3/h.
     */
    double max()
    {
        return (MAXFLOW*unitKoef());
    }

    /**
     * Appends the unit in brackets, so captionStr("Q") at index 5 gives "Q [l/h]".
     */
    String captionStr(String s)
    {
        String result = s + " [";
        result = result + unitStr();
        result = result + "]" ;

        return result;
    }

    String captionStr()
    {
        String result =  context.getString(R.string.flow) + " [";
        result = result + unitStr();
        result = result + "]" ;

        return result;
    }
}
