/*
 * Describes one valve whose characteristic is loaded from an XML asset and then used to turn a
 * presetting n into Kv-style coefficients, a differential pressure into a flow, and a flow back
 * into a pressure. loadValve reads the file into type, the n range (nMin, nMax, nDiv) and the koef
 * table, clamps n with checkN and then calls calculateKv. calculateKv fills kv, kvs, acko, dp,
 * dp1, dpm, nominalFlow and qSet according to type, and calculateFlow, calculatePressureLoss,
 * flowHasMessage and flowMessage read those fields. So calculateKv must run again after any change
 * to n, type, koef or isDirectKv. The has* predicates and the *Str methods tell callers which
 * calculations and texts apply to the current type and connectionType.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Valve {

    /**
     * calculateKv sets this for many types, either from a koef entry or from a polynomial in n.
     * calculateFlow returns it, possibly scaled by the medium, for regulating types, and it is the
     * base of qSet.
     */
    public double nominalFlow=1000.0;
    /**
     * The *Str fields are printed by presettingStr exactly as stored. Nothing in this class
     * derives them from the matching numbers, and the constructor only empties them, so they show
     * whatever text was last assigned to them.
     */
    public String nominalFlowStr = "";

    /**
     * Only the SCHNEIDER_SMARTX_DN10_DN32 branch of calculateKv writes this, from koef[15].
     */
    public double minimalFlow=1000.0;
    public String minimalFlowStr = "";

    /**
     * qSet is nominalFlow scaled by n read as a percentage. For example, nominalFlow 2000 and n 60
     * give 2000 * 60 * 0.01 = 1200. Both calculateKv and calculateFlow refresh it for several
     * types.
     */
    public double qSet = 0.0;
	public String qSetStr = "";

    /**
     * This is read only while isDirectKv is true. In that mode calculateKv copies it into kv and
     * kvs and skips every type formula.
     */
    public double directKv=1e3;

    public static final double DIRECT_KV_MAX = 50000.0;
    public static final double DIRECT_KV_MIN = 0.0;

    public static final float DIRECT_KV_DEFAULT = 1.0f;
    public static final float PRESETTING_DEFAULT = 5.0f;
    public static final float REQUESTED_FLOW_DEFAULT = 100.0f;

	public static final String CONNECTION_P2_P3_STR = "P2P3";
	public static final String CONNECTION_P1_P3_STR = "P1P3";
	public static final String CONNECTION_P1_P2_STR = "P1P2";

	public static final String PRESETTING = "presetting";
	public static final String PRESETTING2 = "presetting2";
	public static final String REQUESTED_FLOW = "requested_flow";
	public static final String DIRECT_KV = "direct_kv";
	public static final String DIRECT_KV2= "direct_kv2";
	public static final String CONNECTION_TYPE = "connection_type";
	public static final String CONNECTION_TYPE2 = "connection_type2";
	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE = "valve";
	public static final String IS_DIRECT_KV = "is_direct_kv";
	public static final String IS_DIRECT_KV2 = "is_direct_kv2";
	public static final String INITIAL_PRESETTING = "initial_presetting";


	/**
	 * connectionType starts at this value, 0. It matches none of the connection constants, so
	 * connection-dependent branches fall through: calculateFlow uses the plain Kv formula,
	 * connectionStr returns an empty string, and the conditional has* checks return false.
	 */
	public static final int NO_CONNECTION_TYPE = 0;


	/**
	 * This equals DANFOSS_CONNECTION_TYPE_P1P2 (both 12), so a test against either constant
	 * accepts the same connection.
	 */
	public static final int CONNECTION_TYPE_DEFAULT = 12;

    /**
     * n is the presetting. loadValve clamps it into [nMin, nMax] through checkN. Several types
     * read it as a percentage (n * 0.01) when deriving flows.
     */
    public double n=1;
	/**
	 * The constructor never assigns this field, so it is 0 until set. initialPresettingStr formats
	 * a text for it, and checkNInitial clamps it to the same range as n.
	 */
	public double nInitial;
    /**
     * kv is the value at the current n. kvs is either the value at nMax or a fixed koef[15],
     * depending on type. kvMax is written only by the VALVE_PLUS_MES_ORF_PRESET branch.
     */
    public double kv =1;
    public double kvMax=1;
    public double kvs =1;
    /**
     * dp, dp1 and dpm are thresholds written by calculateKv. Inside calculateFlow a parameter also
     * named dp shadows the field, which is why the field is read there as this.dp.
     */
    public double dp=0;
	public String dpStr = "";
	public double dp1=1;
    public double dpm=0;
	public String dpmStr = "";

    /**
     * nDiv is the width of each polynomial segment: n below nDiv uses the first coefficient group
     * and n below 2 * nDiv uses the second. Some types shift both bounds by nMin.
     */
    public double nMin=1;
    public double nMax=8;
    public double nDiv=2;

    public String image="";
    public String valveFileStr="";

    public String manufacturerStr="";
    public String name;
	public String description="";
    /**
     * The constructor calls getString on this at once, so a null Context throws there. loadValve
     * also needs it to open assets.
     */
    Context context;
    public String group;


	public int connectionType;

    /**
     * This holds n between backupPresetting and restorePresetting. It keeps only one level, so
     * nested backups overwrite each other.
     */
    public double tempN;
    /**
     * loadValve sets this from the Type tag as an int, and it is compared against the byte
     * constants below.
     */
    public int type=COMMON_VALVE;
    /**
     * acko is the exponent in the DANFOSS_MSV flow and pressure formulas, and only those two types
     * write it in calculateKv.
     */
    public double acko=1;
    /**
     * loadValve fills indices 0 to 16 from tags K01 to K17, and the remaining entries stay 0. The
     * polynomials read runs of four or five consecutive entries starting at 0, 4, 5, 8, 10 or 12.
     */
    public double [] koef = new double[MAX_KOEF];


    // constants
    public static final byte COMMON_VALVE = 0;
    /**
     * The valve type values 0 to 36 are distinct. The DANFOSS_CONNECTION_TYPE_* values are meant
     * for connectionType, and 12 and 13 coincide with COMMON_STEP_05 and COMMON_STEP_1, so they
     * must not be compared with type.
     */
    public static final byte

            RANGE_1_2 = 1,
            MEASURING_ORIFICE = 2,
            SHUT_OFF_VALVE = 3,
            VALVE_PLUS_MES_ORF = 4,
            BROEN_VALVE = 5,
            REGUL_DANFOSS =6,
            TEST_DANFOSS = 7,
            DANFOSS_MSV_BD_TYPE = 8,
            DANFOSS_MSV_O_TYPE = 9,
            DIRECT_KV_TYPE = 10,
            COMMON_STEP_025 = 11,
            COMMON_STEP_05 = 12,
            COMMON_STEP_1 = 13,
            DIRECT_CV = 14,
            VALVE_PLUS_MES_ORF_PRESET = 15,
            FLOW_CON_REGULATOR_VALVE = 16,
            DANFOSS_ABQM_V2 = 17,
            DANFOSS_ABQM_DN10_DN32 = 18,
            DANFOSS_ABQM_DN40_DN100 = 19,
            DANFOSS_ABQM_DN125_DN250 = 20,
            MMA_TOV = 21,
            HERZ_SMART_4006 = 22,
            AFRISO_SZF = 23,
            TA_MODULATOR = 24,
            FRESE_OPTIMA = 25,
            OVENTROP_QTZ = 26,
            DANFOSS_ABQM40_DN10_DN32 = 27,
            DANFOSS_ABQM40_DN40_DN250 = 28,
            DANFOSS_ABQM_NOVOCON_DN10_DN32 = 29,
            DANFOSS_ABQM_NOVOCON_DN40_DN100 = 30,
            HYDRONIX_FILTER = 31,
            SCHNEIDER_SMARTX_DN10_DN32 = 32,
            SCHNEIDER_SMARTX_DN40_DN250 = 33,
            IVAR_REGULATOR_WITHOUT_PRESET = 34,
            HERZ_HERZCON = 35,
            HERZ_F4006 = 36,
            DANFOSS_CONNECTION_TYPE_P1P2 = 12,
            DANFOSS_CONNECTION_TYPE_P1P3 = 13,
            DANFOSS_CONNECTION_TYPE_P2P3 = 23;


    /**
     * This is the length of koef. The XML loader uses only the first 17 entries.
     */
    public static final byte MAX_KOEF = 30;

    /**
     * This is static and not final, so a change affects every Valve at once. A Kv times this
     * factor gives the Cv: kv 10 becomes 11.56.
     */
    public static double koefKvCv = 1.156;

    /**
     * The default 0 equals FLOW_COEFFICIENT_KV. Every other value is treated as Cv by kvcvStr and
     * the conversion methods.
     */
    private int flowCoefficient;

    public static final int FLOW_COEFFICIENT_KV = 0;
    public static final int FLOW_COEFFICIENT_CV = 1;

    /**
     * NOFLOW is the no-result value of calculateFlow and calculatePressure. presettingStr treats
     * an n at or below NOSETPRESET as not set and returns an empty string.
     */
    public static final double NOFLOW = -1e3;
	public static final double NOSETPRESET = -1e3;
	
	/**
	 * When true, calculateKv copies directKv into kv and kvs, the flow and pressure formulas use
	 * that value, and every has* predicate returns false.
	 */
	public boolean isDirectKv=false;





    void backupPresetting()
    {
    	// restorePresetting must follow a backup; otherwise n takes whatever value tempN last
    	// held.
    	tempN = n;
    }

    void restorePresetting()
    {
    	n = tempN;
    }

    int presettingToPercent()
    {
        // This maps n linearly onto 0 to 100 and truncates. The 0.1 lifts values like 49.9999 so
        // they do not truncate to 49. With nMin 1 and nMax 8, n 4.5 gives 3.5 / 7 * 100 + 0.1 =
        // 50.1, which becomes 50. If nMax equals nMin the division is by zero.
        return (int) (0.1 + (n - nMin) / (nMax - nMin) * 100);
    }

    double percentToPresseting(int percent)
    {
        // This is the inverse of presettingToPercent, with the range divided by 100 before
        // multiplying. With nMin 1 and nMax 8, percent 50 gives 1 + 0.07 * 50 = 4.5.
        return nMin + (nMax - nMin) / 100 * percent;
    }


    Valve(Context context)
    {
        // This resets every numeric and text field to the same start values as the declarations.
        // Then it takes the default manufacturer, valve file and group from resources. The file
        // itself is not read here; loadValve does that.
        this.context = context;

        nominalFlow = 1e3;
        nominalFlowStr = "";

        minimalFlow = 1e3;
        minimalFlowStr = "";

        qSet = 0.0;
		qSetStr = "";

        directKv=1e3;

        n = 1;
        kv = 1;
        kvMax = 1;
        kvs = 1;
        dp = 0;
        dpStr = "";
        dp1=1;
        dpm = 0;
		dpmStr = "";

        nMin = 1;
        nMax = 8;
        nDiv = 2;

        image = "";
        valveFileStr = "";

        manufacturerStr = "";
        description = "";

        type=COMMON_VALVE;
        acko = 1;
        koef = new double[MAX_KOEF];
		isDirectKv = false;

		valveFileStr = context.getString(R.string.default_valve).replace('@', ' ');
		manufacturerStr = context.getString(R.string.default_manufacturer);
		group = context.getString(R.string.default_group);

		// initValve replaces the nMin, nMax and nDiv just set with 0, 1000 and 1000. A new Valve
		// keeps those values until a file is loaded.
		initValve();

    }

    
    
 //----------------------------------------------------------------------------------------------------------------------------------------------   
 	void initValve()
	    {

    	// Only koef, type, the n range and image are reset here. n, kv, kvs, acko, dp, dp1, dpm,
    	// nominalFlow, qSet, connectionType and isDirectKv keep their previous values, so a type
    	// whose calculateKv branch leaves a field untouched still shows the value left by an
    	// earlier valve.
    	for (int i = 0; i < MAX_KOEF; i++)
    		koef[i] = 0;
    	type = COMMON_VALVE;
        nMin = 0;
        nMax = 1e3;
        nDiv = 1e3;
        image = "";

	    }


    
 //---------------------------------------------------------------------------------------------------------------------------------------------   
    boolean loadValve()
    	    {

		AssetManager assetManager;

    	     try {

    	        // An empty manufacturer or file name returns false before any field changes.
    	        if (manufacturerStr.length() == 0)
    	            return false;

    	        if (valveFileStr.length() == 0)
    	            return false;

    	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	        factory.setNamespaceAware(false);
    	        XmlPullParser xpp = factory.newPullParser();

                // The asset path is Valves/<manufacturerStr>/<valveFileStr>, relative to the asset
                // root.
                String valve = "Valves/" + manufacturerStr + "/" + valveFileStr;

				// This is written before the asset is opened. If every open attempt fails,
				// description keeps this space-joined form and the method returns false.
				description = manufacturerStr + " " + valveName();

                assetManager = context.getAssets();
                InputStream stream;
                try {

                    // The method makes three attempts in order: the Valves folder, then the
                    // ValvesOld folder with runs of spaces collapsed, then that collapsed path
                    // with its first space removed as well.
                    stream = assetManager.open(valve);
				} catch (Exception e) {

					// fall back to the old asset folder and file naming
					try
					{
						valve = "ValvesOld/" + manufacturerStr + "/" + valveFileStr;
						valve = fromOldFileName(valve);
						stream = assetManager.open(valve);

					}
					catch (Exception f)
					{
						try
						{
							// valve already holds the ValvesOld path produced by fromOldFileName,
							// so both transformations apply to this last attempt.
							valve = fromOldFileName2(valve);
							stream = assetManager.open(valve);
						}
						catch (Exception g)
						{
							// When all three opens fail, only description has changed.
							return false;
						}
					}

				}

				// Loading a file always leaves direct-Kv mode, so calculateKv uses the type
				// formulas afterwards.
				isDirectKv = false;

    	        // The stream is decoded as UTF-16, so asset files must be stored in that encoding
    	        // for tag names to match.
    	        xpp.setInput(stream, "UTF-16");
    	        int eventType = xpp.getEventType();
	            String text = "";
				String tag = "";

    	        // The coefficient table is cleared before parsing, so coefficients that this file
    	        // does not list read as 0 rather than as values from the previous valve.
    	        initValve();
				// These defaults come from the file name, and Name or Desc tags in the file
				// override them.
				name = valveName();
				description = manufacturerStr + " - " + valveName();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {

    	                case XmlPullParser.START_TAG:
    	                	// tag remembers the most recent start tag and is not cleared at end
    	                	// tags, so each text event is matched against the last element opened.
    	                	tag = xpp.getName().trim();
    	                    Log.d(this.toString(), "Tag: " + tag);
    	                    break;
    	                case XmlPullParser.TEXT:
    	                   	text = xpp.getText().trim();
    	                   	// Whitespace-only text between elements trims to an empty string and
    	                   	// is skipped.
    	                   	if (text.length() > 0)
    	                   	{
    	                   	Log.d(this.toString(), "Parse Text " + text);
    	                   	
    	                   	if (tag.equals("Name"))
    	                   		name = text;

							if (tag.equals("Desc"))
								description = addSpaceDN(text);
			
							if (tag.equals("Img"))
    	                   		image = text;
    	                  
    	                   	// A Type text that is not an integer throws NumberFormatException.
    	                   	// Neither catch below handles it, so the exception leaves loadValve.
    	                   	if (tag.equals("Type"))
    	                   		type = Integer.valueOf(text).intValue();
    	                   		
    	                   	if (tag.equals("A01"))
    	                   	{
    	                   		// Decimal commas are accepted: "0,25" becomes "0.25" before
    	                   		// parsing. The same replacement applies to every numeric tag
    	                   		// below.
    	                   		text = text.replace(',','.');
    	                   		nMin =  Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("A02"))
    	                   	{
								text = text.replace(',','.');
    	                   		nMax = Double.valueOf(text).doubleValue();
    	                   	}
    	                  
    	                   	if (tag.equals("A03"))
    	                   	{
								text = text.replace(',','.');
    	                   		nDiv = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	// Tags K01 to K17 map to koef[0] to koef[16], one index lower than the
    	                   	// tag number. For example, K16 lands in koef[15], which many types
    	                   	// read directly as kvs or nominalFlow.
    	                   	if (tag.equals("K01"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[0] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K02"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[1] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K03"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[2] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K04"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[3] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K05"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[4] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K06"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[5] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K07"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[6] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K08"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[7] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K09"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[8] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K10"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[9] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K11"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[10] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K12"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[11] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K13"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[12] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K14"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[13] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K15"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[14] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K16"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[15] = Double.valueOf(text).doubleValue();
    	                   	}
    	                   	
    	                   	if (tag.equals("K17"))
    	                   	{
								text = text.replace(',','.');
    	                   		koef[16] = Double.valueOf(text).doubleValue();
    	                   	}

						}
    	                    
    	                    break;

	                } 
	                
	                text = text.trim();
    	                    
	                // Each pass handles the current event and then advances, so the loop ends once
	                // the parser reports END_DOCUMENT.
	                eventType = xpp.next();
	                Log.d(this.toString(), "NEXT " + text);
	                
	                
	            }
	            System.out.println("End document");
	            // The stream is closed only on this success path.
	            stream.close();
	            
				// For DIRECT_KV_TYPE this replaces any description from the file or the file name.
				if (type == DIRECT_KV_TYPE)
					description = "Direct Kv";

				// n is clamped to the new file's range before calculateKv runs, so kv and kvs are
				// evaluated inside [nMin, nMax].
				checkN();
				calculateKv();
	            
    	        return true;
    	        
			} catch (XmlPullParserException e) {

    	    } catch (IOException e) { 
    	    	
    	    }    
    	        
    	    // This is reached after a parse or IO error. By then initValve has run and some tags
    	    // may already be applied, so the valve is partly loaded.
    	    return false;

    }

 
    

//------------------------------------------------------------------------------------------------------------------------------------------    
    double polynom5(double n, int c)
    {
        // This evaluates koef[c] + koef[c+1]·n + … + koef[c+4]·n⁴ in Horner form. For example,
        // with koef[5..9] = 1, 2, 0, 0, 0 and n = 3, polynom5(3, 5) gives 1 + 2·3 = 7.
        return (((koef[c + 4]*n + koef[c + 3])*n + koef[c + 2])*n + koef[c + 1])*n + koef[c];
    }
    
  //------------------------------------------------------------------------------------------------------------------------------------------    
    double polynom4(double n, int c)
    {
        // This is the cubic counterpart of polynom5, using koef[c] to koef[c+3].
        return ((koef[c + 3]*n + koef[c + 2])*n + koef[c + 1])*n + koef[c];
    }
    
    double round05(double x)
    {
        // This rounds to a multiple of 0.5. Math.round(2x + 0.45) equals floor(2x + 0.95), so only
        // values within 0.025 above a half step round down. For example, 1.02 gives 1.0, 1.03
        // gives 1.5 and 1.5 stays 1.5.
        return Math.round(2 * x + 0.45) / 2.0;
    }
    

   
//--------------------------------------------------------------------------------------------------------------------------------  
    void calculateKv()

    {
 
    
    // Direct-Kv mode takes precedence over every type and leaves acko, dp and the flows unchanged.
    if (isDirectKv) {
        kv = directKv;
        kvs = kv;
        return;
    }

    switch (type)
    {
        // There are three segments of coefficients: koef[0..4] for n below nDiv, koef[5..9] below
        // 2·nDiv, and koef[10..14] above that. For example, with nDiv 2, n = 3 uses koef[5..9].
        case COMMON_VALVE:
            if (n < nDiv)
                kv = polynom5(n, 0);
            else if (n < 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);
            // kvs uses the same segment choice, evaluated at nMax, so it is the value when the
            // valve is fully open.
            if (nMax < nDiv)
                kvs = polynom5(nMax, 0);
            else if (nMax < 2 * nDiv)
                kvs = polynom5(nMax, 5);
            else
                kvs = polynom5(nMax, 10);

            break;

        case RANGE_1_2:
            // This is a straight line in n from koef[0] and koef[1], and kvs equals kv.
            kvs = kv = n * koef[1] + koef[0];
            break;
      
        // These types have a fixed value taken from tag K16.
        case MEASURING_ORIFICE:
            kvs = kv = koef[15];
            break;
        case SHUT_OFF_VALVE:
            kvs = kv = koef[15];
            break;
        // kv follows the three-segment polynomial, while kvs is the fixed koef[15] rather than the
        // value at nMax.
        case VALVE_PLUS_MES_ORF:
            if (n < nDiv)
                kv = polynom5(n, 0);
            else if (n < 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);
            kvs = koef[15];
            break;
        case BROEN_VALVE:
            if (n < nDiv)
                kv = polynom5(n, 0);
            else if (n < 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);
            kvs = koef[15];
            break;
        case REGUL_DANFOSS:
            kvs = kv = koef[15];
            // dp and dp1 are polynomials in n from koef[0..4] and koef[5..9], scaled by 1000.
            // nominalFlow comes from koef[10].
            dp = 1e3 * polynom5(n, 0);
            dp1 = 1e3 * polynom5(n, 5);
            nominalFlow = koef[10];
            break;
        case TEST_DANFOSS:
            kvs = kv = koef[15];
            break;
        // There are two cubic segments split at nDiv. kv uses koef[0..3] or koef[4..7], and acko
        // uses koef[8..11] or koef[12..15] for the same n.
        case DANFOSS_MSV_BD_TYPE:
            if(n < nDiv)
                kv = polynom4(n, 0);
            else
                kv = polynom4(n, 4);

            if(n < nDiv)
                acko = polynom4(n, 8);
            else
                acko = polynom4(n, 12);

            if (nMax < nDiv)
                kvs = polynom4(nMax, 0);
            else
                kvs = polynom4(nMax, 4);
            break;

        case DANFOSS_MSV_O_TYPE:
            kv = kvs = koef[15];
            acko = koef[14];
            break;

        case DIRECT_KV_TYPE:
            // The presetting n is taken directly as the coefficient.
            kv = kvs = n;
            break;
            
        case COMMON_STEP_025:
        case COMMON_STEP_05:
        case COMMON_STEP_1:

            // For the step types kvs equals kv at the current n, not at nMax.
            if (n < nDiv)
                kvs = kv = polynom5(n, 0);
            else if (n < 2 * nDiv)
                kvs = kv = polynom5(n, 5);
            else
                kvs = kv = polynom5(n, 10);

            break;
        
         // DIRECT_CV changes no field here, so kv and kvs keep their earlier values. The same is
         // true of AFRISO_SZF below.
         case DIRECT_CV:
        	  
            break;

            /* VALVE PLUS MEASURING ORIFICE */
        case VALVE_PLUS_MES_ORF_PRESET:
            // kv is not written for this type. calculateFlow uses kvs.
            kvMax = koef[14];
            kvs = koef[15];
            break;

            /* FLOW CONTROL REGULATOR VALVE */
        case FLOW_CON_REGULATOR_VALVE:
            // kv and kvs are fixed at 1. nominalFlow comes from n: a quintic below nDiv, another
            // below 2·nDiv, and above that a cubic from koef[10..13].
            dp = koef[15];
            dp1 = koef[14];
            kv =1;
            kvs = 1;
            if (n < 2 * nDiv)
            {
                if (n < nDiv)
                    nominalFlow = polynom5(n, 0);
                else
                    nominalFlow = polynom5(n, 5);
            }
            else
            {
                nominalFlow = polynom4(n, 10);
            }
            break;

        case DANFOSS_ABQM_V2:
            // Segment bounds start at nMin. For example, with nMin 1 and nDiv 2, n = 2.5 is below
            // 3 and uses koef[0..4].
            if (n < nMin + nDiv)
                kv = polynom5(n, 0);
            else if (n < nMin + 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);
            if (nMax < nMin + nDiv)
                kvs = polynom5(nMax, 0);
            else if (nMax < nMin + 2 * nDiv)
                kvs = polynom5(nMax, 5);
            else
                kvs = polynom5(nMax, 10);
            break;

        case DANFOSS_ABQM_DN10_DN32: case DANFOSS_ABQM_NOVOCON_DN10_DN32:
            kvs = kv = koef[15];
            dp = 1e3 * polynom5(n, 0);
            dp1 = 1e3 * polynom5(n, 5);
            nominalFlow = koef[10];
            break;

        case DANFOSS_ABQM_DN40_DN100: case DANFOSS_ABQM_DN125_DN250: case DANFOSS_ABQM_NOVOCON_DN40_DN100:

            if (n < nMin + nDiv)
                kv = polynom5(n, 0);
            else if (n < nMin + 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);

            if (nMax < nMin + nDiv)
                kvs = polynom5(nMax, 0);
            else if (nMax < nMin + 2 * nDiv)
                kvs = polynom5(nMax, 5);
            else
                kvs = polynom5(nMax, 10);

            // kvs is rounded to half steps with round05, while kv stays unrounded.
            kvs = round05(kvs);
            nominalFlow = koef[15];
            dpm = koef[16];
            qSet = nominalFlow * n * 0.01;

           break;

        case MMA_TOV:
            // nominalFlow and dp both follow n, and dp is scaled by 1000.
            kvs = kv = koef[15];
            nominalFlow = polynom5(n, 0);
            dp = polynom5(n, 5) * 1e3;
            break;

        case HERZ_SMART_4006:
            kvs = kv = koef[15];
            if (n < nDiv)
                nominalFlow = polynom5(n, 0);
            else
                nominalFlow = polynom5(n, 5);

            dp = polynom5(n, 10) * 1e3;
            break;

        case AFRISO_SZF:
             break;

            /* TA MODULATOR */
        case TA_MODULATOR:
            dpm = koef[16];
            kv =1;
            kvs = 1;
            // The segment choice picks matching cubic pairs: koef[0..3] with koef[8..11] below
            // nDiv, and koef[4..7] with koef[12..15] otherwise.
            if (n < nDiv)
            {
                nominalFlow = polynom4(n, 0);
                dp = polynom4(n, 8);
            }
            else
            {
                nominalFlow = polynom4(n, 4);
                dp = polynom4(n, 12);
            }
            break;

            /* FRESE OPTIMA */
        case FRESE_OPTIMA:
            // There is a single segment of coefficients: kv from koef[0..4], nominalFlow from
            // koef[5..9] and dp from koef[10..14].
            kv = polynom5(n, 0);
            kvs = polynom5(nMax, 0);
            nominalFlow = polynom5(n, 5);
            dp = polynom5(n, 10);
            break;

            /* OVENTROP QTZ */
        case OVENTROP_QTZ:
            kv =1;
            kvs = 1;
            if (n < nDiv)
                dp = polynom5(n, 0);
            else
                dp = polynom5(n, 5);
            dpm = koef[15];
            // The presetting itself is taken as the flow.
            nominalFlow = n;
            break;

            /* DANFOSS ABQM CONNECTION TYPE P1P2 */
        case DANFOSS_ABQM40_DN10_DN32:
        case DANFOSS_ABQM40_DN40_DN250:
            // Unlike the ABQM DN40 types, these segment bounds are not shifted by nMin.
            if (n < nDiv)
                kv = polynom5(n, 0);
            else if (n < 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);

            if (nMax < nDiv)
                kvs = polynom5(nMax, 0);
            else if (nMax < 2 * nDiv)
                kvs = polynom5(nMax, 5);
            else
                kvs = polynom5(nMax, 10);


            nominalFlow = koef[15];
            qSet = nominalFlow * n * 0.01;
            break;

            /* HYDRONIX FILTER */
        case HYDRONIX_FILTER:

            // Only the two thresholds are set here; kv and the flows keep their earlier values.
            dp = koef[15];
            dp1 = koef[16];

            break;

            /* SCHNEIDER VALVE TYPE DN10 - DN32*/
        case SCHNEIDER_SMARTX_DN10_DN32:
            dp = polynom5(n, 0);
            dp1 = polynom5(n, 5);
            // dpm tracks the same polynomial as dp.
            dpm = dp;
            nominalFlow = koef[16];
            minimalFlow = koef[15];
            break;

            /* SCHNEIDER VALVE TYPE DN40 - DN250*/
        case SCHNEIDER_SMARTX_DN40_DN250:
            // kvs is set equal to kv at the current n instead of at nMax.
            if (n < nMin + nDiv)
                kvs = kv = polynom5(n, 0);
            else if (n < nMin + 2*nDiv)
                kvs = kv = polynom5(n, 5);
            else
                kvs = kv = polynom5(n, 10);

            dpm = koef[15];
            nominalFlow = koef[16];
            qSet = nominalFlow * n * 0.01;
            break;



        case IVAR_REGULATOR_WITHOUT_PRESET:
            // This type reads koef[0..2] as fixed values and does not depend on n.
            nominalFlow = koef[0]; //Qnom
            dp = koef[1]; //Dp1
            dp1 = koef[2]; //Dp2
            dpm = koef[1]; //DpM
            break;


        case HERZ_HERZCON:
            // kv and dp are both polynomial in n, scaled by 1000, and dpm is tied to dp.
            kvs = kv = polynom5(n, 0) * 1e3;
            dpm = dp = polynom5(n, 5) * 1e3;
            nominalFlow = koef[15];
            qSet = nominalFlow * n * 0.01;
            break;

        case HERZ_F4006:

            if (n < nMin + nDiv)
                kv = polynom5(n, 0);
            else if (n < nMin + 2 * nDiv)
                kv = polynom5(n, 5);
            else
                kv = polynom5(n, 10);

            if (nMax < nMin + nDiv)
                kvs = polynom5(nMax, 0);
            else if (nMax < nMin + 2 * nDiv)
                kvs = polynom5(nMax, 5);
            else
                kvs = polynom5(nMax, 10);

            kvs = round05(kvs);

            nominalFlow = koef[15];
            dp = koef[16];
            // dpm is fixed rather than read from the file. dp comes from koef[16].
            dpm = 400e3;
            qSet = nominalFlow * n * 0.01;

            break;
    }

    }

    
    
//---------------------------------------------------------------------------------------------------------------------------------------------
    double calculateFlow(double dp, Medium medium, Temperature temperature, Concentration concentration)
    {

    // Negative dp and dp above MAXPRESS return NOFLOW. After those two checks, the next one catches
    // only exactly zero, which returns 0. NaN passes all three.
    if (dp < 0.0) return NOFLOW;
    if (dp > Pressure.MAXPRESS) return NOFLOW;
    if (dp <= 0.0) return 0.0;
    // A filter has no flow result, whatever the pressure.
    if (type == HYDRONIX_FILTER) return NOFLOW;

    // Direct-Kv mode is checked before any type branch and uses kvs, which calculateKv set equal
    // to directKv.
    if (isDirectKv)
        return kvs * Math.sqrt(dp * 10 / medium.koef(temperature, concentration));

    else if (type == FLOW_CON_REGULATOR_VALVE)
    {
        // Unqualified dp is the measured parameter, while this.dp and dp1 are the field bounds set
        // by calculateKv. The flow is returned only strictly inside that band.
        if (dp > this.dp && dp < dp1)
            return nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }

    else if (type == TA_MODULATOR)
    {
        if (dp > this.dp && dp < dpm)
            return nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }


    else if (type == REGUL_DANFOSS)
    {
        // The flow is the presetting read as a percentage of nominalFlow. For example, n 60,
        // nominalFlow 2000 and a medium factor of 1 give 1200.
        if (dp > this.dp)
            return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }

    else if (type == SCHNEIDER_SMARTX_DN10_DN32)
    {
        if (dp > this.dp)
            return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }

    else if (type == DANFOSS_ABQM_DN10_DN32)
    {
        if (dp > this.dp)
            return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }
    else if (type == DANFOSS_ABQM_DN40_DN100)
    {
    	// This updates qSet as a side effect. Connection types other than 12 and 13 leave the if
    	// chain and reach the plain formula at the end.
    	qSet = nominalFlow*n *0.01;

        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
        {
            if (dp > dpm)
                return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
            else
                return NOFLOW;
        }
    }
    else if (type == DANFOSS_ABQM_DN125_DN250)
    {
    	qSet = nominalFlow*n *0.01;

        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
        {
            if (dp > dpm)
                return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
            else
                return NOFLOW;
        }
    }


    else if (type ==  MMA_TOV)
    {
        if (dp > this.dp)
            return nominalFlow;
        return NOFLOW;
    }

    else if (type ==  HERZ_SMART_4006)
    {
        if (dp > this.dp)
            return nominalFlow;
        return NOFLOW;
    }

    else if (type == DANFOSS_MSV_BD_TYPE)
    {
        // This is the power law kv·1000·(dp/1e5/medium.koef)^acko written with exp and log. For
        // example, kv 2, acko 0.5, dp 400000 and a factor of 1 give 2·1000·2 = 4000.
        return kv * 1e3 * Math.exp(acko * Math.log(dp / 1e5 / medium.koef(temperature, concentration)));
    }

    else if (type == DANFOSS_MSV_O_TYPE) /* Orifice */
    {
        return kv * 1e3 * Math.exp(acko * Math.log(dp / 1e5 / medium.koef(temperature, concentration)));
    }

    else if (type == IVAR_REGULATOR_WITHOUT_PRESET)
    {
        if ((dp >= this.dp) && (dp <= this.dp1))
            return nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }

    /* DANFOSS ABQM NOVOCON CONNECTION TYPE P1P2 */
    else if (type == DANFOSS_ABQM_NOVOCON_DN40_DN100)
    {
    	qSet = nominalFlow*n *0.01;

        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
        {
            if (dp > dpm)
                return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
            else
                return NOFLOW;
        }
    }

    else if (type == DANFOSS_ABQM_NOVOCON_DN10_DN32)
    {
        // This compares the measured pressure with the field dp1, not with this.dp.
        if (dp > dp1)
            return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
        return NOFLOW;
    }

    else if ( (type == COMMON_STEP_025)||
                  (type == COMMON_STEP_05)|| 
                  (type == COMMON_STEP_1) ||
                  (type == COMMON_VALVE))
    {
        // The flow is kv·√(10·dp/medium.koef). For example, kv 2, dp 20000 and a factor of 1 give
        // 2·√200000 ≈ 894.4.
        return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }

    else if (type == SCHNEIDER_SMARTX_DN40_DN250)
    {
        qSet = nominalFlow * n * 0.01;

        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
            return NOFLOW;
    }

    else if (type == SHUT_OFF_VALVE)
    {
        return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }

    else if (type == BROEN_VALVE)
    {
        // These two types scale by kvs, not kv.
        return kvs * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }
    else if (type == VALVE_PLUS_MES_ORF_PRESET)
    {
        return kvs * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }

    else if (type == FRESE_OPTIMA)
    {
        // Above this.dp the flow is nominalFlow times medium.koef (not koefABQM). At or below it,
        // kv is used in the plain formula.
        if (dp > this.dp)
        {
            return nominalFlow * medium.koef(temperature, concentration);
        }
        else
        {
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        }
    }

    else if (type == OVENTROP_QTZ)
    {
        // Both bounds are inclusive here.
        if ((dp >= this.dp) && (dp <= this.dpm))
            return nominalFlow * medium.koef(temperature, concentration);
        return NOFLOW;
    }

    else if ((type == DANFOSS_ABQM40_DN10_DN32) || (type == DANFOSS_ABQM40_DN40_DN250))
    {
    	qSet = nominalFlow * n * 0.01;

        return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }

    else if ((type == HERZ_HERZCON))
    {
        qSet = nominalFlow * n * 0.01;
        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
        {
            // Pressure exactly equal to this.dp still gives a flow for this type.
            if (dp >= this.dp)
                return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
            else
                return NOFLOW;
        }
    }

    else if ((type == HERZ_F4006))
    {
        qSet = nominalFlow * n * 0.01;
        if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
        else if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
        {
            // Connection types other than 12 and 13 take the explicit else below.
            if (dp > this.dp && dp < this.dpm)
                return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
            else
                return NOFLOW;
        }
        else
            return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));
    }

    // all remaining types and connection types use the plain Kv formula
    return kv * Math.sqrt(10 * dp / medium.koef(temperature, concentration));

    }    

    
//---------------------------------------------------------------------------------------------------------------------------------------------
    String connectionStr()
    {
    	// The returned text is appended to description by descriptionStr. An empty result means
    	// nothing is appended.
    	switch (type)
    	{
			case DANFOSS_ABQM_DN125_DN250:
			case DANFOSS_ABQM_DN40_DN100:
			case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			case HERZ_F4006:
			case HERZ_HERZCON:
			case SCHNEIDER_SMARTX_DN40_DN250:

				// This test is the P1P2 case, because CONNECTION_TYPE_DEFAULT equals
				// DANFOSS_CONNECTION_TYPE_P1P2.
				if (connectionType == CONNECTION_TYPE_DEFAULT)
					return CONNECTION_P1_P2_STR;
				if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
					return CONNECTION_P1_P3_STR;
				return "";


			// These types report a fixed connection text regardless of connectionType.
			case DANFOSS_ABQM_DN10_DN32: case DANFOSS_ABQM_NOVOCON_DN10_DN32: case SCHNEIDER_SMARTX_DN10_DN32:
				return CONNECTION_P2_P3_STR;


			case DANFOSS_ABQM40_DN10_DN32: case DANFOSS_ABQM40_DN40_DN250:
				return CONNECTION_P1_P2_STR;


    	    default:
				return "";
    	}
    }
    
    
//---------------------------------------------------------------------------------------------------------------------------------------------   
    double calculatePressure(double resistance, double flow,  Medium medium, Temperature temperature,Concentration concentration)
		{
		// A negative flow gives NOFLOW, and zero gives 0 before any type is checked.
		if (flow < 0.0) return NOFLOW;
		if (flow <= 0) return 0;
		
		// Callers pass a resistance, 1/kv, so it multiplies the flow.
		if (isDirectKv)
			return 0.1 * medium.koef(temperature, concentration) * Math.pow(flow * resistance, 2);
		
		
		else
		{
			// These four types have no pressure result and return NOFLOW.
			if (type == REGUL_DANFOSS) 
		    {
		        return NOFLOW;
		    }
		
			if (type ==  DANFOSS_MSV_O_TYPE)
		    {
		        return NOFLOW;
		    }
			
		    if (type ==  MMA_TOV)
		    {
		        return NOFLOW;
		    }
		    
		    if (type ==  HERZ_SMART_4006)
		    {
		        return NOFLOW;
		    }
			// This inverts the flow formula. With resistance 0.5 (kv 2), flow 894.4 and a factor
			// of 1, the result is 0.1·447.2² ≈ 20000, the dp that produced that flow in
			// calculateFlow.
			return 0.1 * medium.koef(temperature, concentration) * Math.pow(flow * resistance, 2);
		}
		                                                               
		}
		
		
	//----------------------------------------------------------------------------------------------------------------------------------------------
    double calculatePressureLoss(double flow, Medium medium, Temperature temperature, Concentration concentration)
	{
	// NOPRESS is this method's "no result" value, distinct from NOFLOW.
	if (flow < 0.0) return Pressure.NOPRESS;
	if (flow <= 0) return 0;
	    
	// A kv at or below zero returns NOPRESS before kv is used as a divisor.
	if (kv <= 0) return Pressure.NOPRESS;
	
	
	
    // This is the same inverse as calculatePressure, but it divides by kv itself instead of taking
    // a resistance.
    if ((type == COMMON_STEP_1) || (type == COMMON_STEP_05)||(type == COMMON_STEP_025)   ||
        (type == DANFOSS_ABQM40_DN40_DN250) ||
        (type == DANFOSS_ABQM40_DN10_DN32) ||
    	(type == SCHNEIDER_SMARTX_DN10_DN32)  ||
        (type == COMMON_VALVE))
        return 0.1 * medium.koef(temperature, concentration) * na2(flow / kv);

    else if ((type == DANFOSS_ABQM_DN125_DN250) || (type == DANFOSS_ABQM_DN40_DN100) || (type == DANFOSS_ABQM_NOVOCON_DN40_DN100) ||
             (type == SCHNEIDER_SMARTX_DN40_DN250) || (type == HERZ_HERZCON) || (type == HERZ_F4006))
    {
        // The connection-dependent types get a result only for connection 12, and other
        // connections give NOPRESS.
        if (connectionType == CONNECTION_TYPE_DEFAULT)
            return 0.1 * medium.koef(temperature, concentration) * na2(flow / kv);
        else
            return Pressure.NOPRESS;
    }

    else if (type == DANFOSS_MSV_BD_TYPE)
        return 1e5 * medium.koef(temperature, concentration) * Math.exp(Math.log(flow / kv / 1e3) / acko);

    // Every type not listed above has no pressure-loss result.
    return Pressure.NOPRESS;

		}
	
			
	//------------------------------------------------------------------------------------------------------------------------------------------------------
    boolean flowHasMessage(double measuredDp)
    {

    // measuredDp is compared with the dp, dp1 and dpm values that calculateKv set for the type, so
    // calculateKv must run first.
    if ((type == REGUL_DANFOSS) && (measuredDp < dp1))
        return true;

    // The checks run in order and the first match returns true; a type can match more than one.
    if ((type == FLOW_CON_REGULATOR_VALVE) && (measuredDp < dp))
        return true;

    if ((type == TA_MODULATOR) && (measuredDp < dp))
        return true;

    if ((type == TA_MODULATOR) && (measuredDp > dpm))
        return true;

    if ((type == MMA_TOV) && (measuredDp < dp))
        return true;

    if ((type == HERZ_SMART_4006) && (measuredDp < dp))
        return true;


    if ((type == DANFOSS_ABQM_DN10_DN32) && (measuredDp < dp1))
        return true;

    if ((type == DANFOSS_ABQM_NOVOCON_DN10_DN32) && (measuredDp < dp1))
        return true;

    if ((type == DANFOSS_ABQM40_DN10_DN32) && (measuredDp < dp1))
        return true;

    if ((type == SCHNEIDER_SMARTX_DN10_DN32) && (measuredDp < dp1))
        return true;

    // For the ABQM DN40 family the check applies only with connection P1P3, and dpm is the
    // threshold.
    if ((type == DANFOSS_ABQM_DN40_DN100) && (connectionType == DANFOSS_CONNECTION_TYPE_P1P3) && (measuredDp < dpm))
        return true;

    if ((type == SCHNEIDER_SMARTX_DN40_DN250) && (connectionType == DANFOSS_CONNECTION_TYPE_P1P3) && (measuredDp < dpm))
        return true;

    if (
        ((type == DANFOSS_ABQM_DN125_DN250) || (type == DANFOSS_ABQM_NOVOCON_DN40_DN100)) &&
        (connectionType == DANFOSS_CONNECTION_TYPE_P1P3) &&
        (measuredDp < dpm))
        return true;

    // Any value outside [dp, dpm] needs a message, and values inside need none.
    if (type == OVENTROP_QTZ)
    {
        if (measuredDp < dp)
            return true;

        if (measuredDp > dpm)
            return true;
    }

    // A filter always reports a message, and flowMessage chooses which one.
    if ((type == HYDRONIX_FILTER))
        return true;

    if ((type == IVAR_REGULATOR_WITHOUT_PRESET) && (measuredDp < dp))
        return true;

    if ((type == IVAR_REGULATOR_WITHOUT_PRESET) && (measuredDp > dp1))
        return true;

    // HERZ_HERZCON checks only connection P1P3, with a lower bound only.
    if (type == HERZ_HERZCON)
    {
        if ((connectionType == DANFOSS_CONNECTION_TYPE_P1P3) && (measuredDp < dp))
            return true;
    }

    if ((type == HERZ_F4006))
    {
        if ((connectionType == DANFOSS_CONNECTION_TYPE_P1P3) && (measuredDp < dp))
            return true;

        if ((connectionType == DANFOSS_CONNECTION_TYPE_P1P3) && (measuredDp > dpm))
            return true;
    }

    return false;

    }



    /**
     * Returns a string resource id, or -1 when no message applies. For each type the lower
     * threshold is tested first, so a measuredDp below both dp and dp1 gets the dp message.
     */
    int flowMessage(double measuredDp)
    {

        // Lower thresholds are tested first. For REGUL_DANFOSS with dp 10000 and dp1 20000, a
        // measured value of 15000 returns info_more_80, and 5000 returns info_less_80.
        if ((type == REGUL_DANFOSS) && (measuredDp < dp))
            return R.string.info_less_80;

        if ((type == REGUL_DANFOSS) && (measuredDp < dp1))
            return R.string.info_more_80;


        if ((type == DANFOSS_ABQM_DN10_DN32) && (measuredDp < dp))
            return R.string.info_less_80;

        if ((type == DANFOSS_ABQM_DN10_DN32) && (measuredDp < dp1))
            return R.string.info_more_80;

        if (((type == DANFOSS_ABQM40_DN10_DN32) || (type == DANFOSS_ABQM_NOVOCON_DN10_DN32)) && (measuredDp < dp))
            return R.string.info_less_dp;

        if (((type == DANFOSS_ABQM40_DN10_DN32) || (type == DANFOSS_ABQM_NOVOCON_DN10_DN32)) && (measuredDp < dp1))
            return R.string.info_less_dp1;


        if ((type == SCHNEIDER_SMARTX_DN10_DN32) && (measuredDp < dp))
            return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;

        if ((type == SCHNEIDER_SMARTX_DN10_DN32) && (measuredDp < dp1))
            return R.string.reduced_accuracy_in_the_flow_rate;

        // For the DN40 and DN125 types below, the test is on dpm and ignores connectionType.
        if ((type == SCHNEIDER_SMARTX_DN40_DN250) && (measuredDp < dpm))
            return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;


        if ((type == DANFOSS_ABQM_DN40_DN100) && (measuredDp < dpm))
            return R.string.info_less_80;

        if ((type == DANFOSS_ABQM_NOVOCON_DN40_DN100) && (measuredDp < dpm))
            return R.string.info_less_dpm;


        if ((type == DANFOSS_ABQM_DN125_DN250) && (measuredDp < dpm))
            return R.string.info_less_80;

   
        if ((type == MMA_TOV) && (measuredDp < dp))
            return R.string.low_delta_p;

        if ((type == HERZ_SMART_4006) && (measuredDp < dp))
            return R.string.low_delta_p;
        
        if ((type == FLOW_CON_REGULATOR_VALVE) && (measuredDp < dp))
            return R.string.low_delta_p; 

        // These two types share one band from dp to dpm, checked without regard to connection
        // type.
        if ((type == TA_MODULATOR)||(type == HERZ_F4006))
        {
            if (measuredDp < dp)
                return R.string.low_delta_p;

            if (measuredDp > dpm)
                return R.string.high_delta_p;
        }

    if (type == OVENTROP_QTZ)
    {
        if (measuredDp < dp)
            return R.string.low_delta_p;

        if (measuredDp > dpm)
            return R.string.high_delta_p;
            
        // Inside the band this type still returns a message instead of -1.
        return R.string.adjust_the_valve_according_to_the_manufacturer_s_documentation;
    }

    if (type == HYDRONIX_FILTER)
    {
        // There are three bands: below dp gives filter_ok, below dp1 gives filter_check, and
        // otherwise filter_bad, so a filter never reaches -1.
        if (measuredDp < dp)
            return R.string.filter_ok;

        if (measuredDp < dp1)
            return R.string.filter_check;

        return R.string.filter_bad;
    }


    if (type == IVAR_REGULATOR_WITHOUT_PRESET)
    {
        if (measuredDp < dp)
            return R.string.low_delta_p;

        if (measuredDp > dp1)
            return R.string.high_delta_p;
    }

        
    if ((type == HERZ_HERZCON) && (measuredDp < dp))
        return R.string.low_delta_p;



    // -1 means that no rule above matched.
    return -1;
    }    
    
//--------------------------------------------------------------------------------
    
void checkN()
{
// The upper bound is applied last, so if nMin exceeds nMax, n ends at nMax. With range 1 to 8, n
// 10 becomes 8 and n 0 becomes 1.
if (n < nMin) n = nMin;
if (n > nMax) n = nMax;
}

void checkNInitial()
{
// This clamps nInitial with the same rule as checkN.
if (nInitial < nMin) nInitial = nMin;
if (nInitial > nMax) nInitial = nMax;
}


    
//--------------------------------------------------------------------------------------------------------------------------     
String valveName()
    {
    // Each '#' becomes a double quote and each '_' a slash, " DN" gets a space before the digits,
    // and ".xml" is removed. For example, "Valve 3#4 DN20.xml" becomes Valve 3"4 DN 20.
    return addSpaceDN(valveFileStr.replace("#", "\"").replace("_", "/"))
                 .replace(".xml", "");
    }


    String addSpaceDN(String str)
    {

        // This inserts a space after " DN" when the next digit is 1 to 6. For example, " DN25"
        // becomes " DN 25", while digits 7, 8, 9 and 0 are left unchanged.
        str = str.replace(" DN1", " DN 1");
        str = str.replace(" DN2", " DN 2");
        str = str.replace(" DN3", " DN 3");
        str = str.replace(" DN4", " DN 4");
        str = str.replace(" DN5", " DN 5");
        str = str.replace(" DN6", " DN 6");
        return str;
    }

    int presettingDM()
    {
        // Direct-Kv mode and every type not listed return 0, including COMMON_STEP_1.
        if (isDirectKv)
            return 0;


        switch (type) {

            case COMMON_VALVE:

            case FRESE_OPTIMA:
            case DANFOSS_ABQM_DN10_DN32:
            case DANFOSS_ABQM_DN40_DN100:
            case DANFOSS_ABQM_DN125_DN250:
            case DANFOSS_ABQM40_DN10_DN32:
            case DANFOSS_ABQM40_DN40_DN250:
            case FLOW_CON_REGULATOR_VALVE:
            case TA_MODULATOR:
            case DANFOSS_ABQM_NOVOCON_DN10_DN32:
            case DANFOSS_ABQM_NOVOCON_DN40_DN100:
            case DANFOSS_ABQM_V2:
            case BROEN_VALVE:
            case VALVE_PLUS_MES_ORF:
            case VALVE_PLUS_MES_ORF_PRESET:
            case SCHNEIDER_SMARTX_DN10_DN32:
            case SCHNEIDER_SMARTX_DN40_DN250:
            case MMA_TOV:
                return 1;

            case COMMON_STEP_025:
                return 2;

            case DANFOSS_MSV_BD_TYPE:
                return 2;

            case COMMON_STEP_05:
                return 1;

                default:
                    return 0;
        }


    }




boolean hasPresetting()
{
	
	// Direct-Kv mode never has a presetting. presettingStr uses this to choose between the
	// formatted n and the no_preset text.
	if (isDirectKv) return false;
	
    switch (type)
    {
            case RANGE_1_2:
            case COMMON_VALVE:
            case DANFOSS_MSV_BD_TYPE:
            case BROEN_VALVE:
            case COMMON_STEP_025:
            case COMMON_STEP_05:
            case COMMON_STEP_1:
        case VALVE_PLUS_MES_ORF:
        case VALVE_PLUS_MES_ORF_PRESET:
        case FLOW_CON_REGULATOR_VALVE:
        case DANFOSS_ABQM_V2:
        case DANFOSS_ABQM_DN10_DN32:
        case DANFOSS_ABQM_DN40_DN100:
        case DANFOSS_ABQM_DN125_DN250:
        case MMA_TOV:
        case HERZ_SMART_4006:
        case TA_MODULATOR:
        case FRESE_OPTIMA:
        case OVENTROP_QTZ:
        case DANFOSS_ABQM40_DN10_DN32:
        case DANFOSS_ABQM40_DN40_DN250:
        case DANFOSS_ABQM_NOVOCON_DN10_DN32:
        case DANFOSS_ABQM_NOVOCON_DN40_DN100:
        case SCHNEIDER_SMARTX_DN10_DN32:
            case SCHNEIDER_SMARTX_DN40_DN250:
            case HERZ_HERZCON:
            case HERZ_F4006:
        case REGUL_DANFOSS:
        	
            return true;

        default:
        
            return false;
    }
}


    boolean hasConnectionType()
    {

        // These are the types whose results depend on connectionType in calculateFlow or
        // connectionStr.
        if (isDirectKv) return false;

        switch (type)
        {
            case DANFOSS_ABQM_DN10_DN32:
                case DANFOSS_ABQM_DN40_DN100:
                case DANFOSS_ABQM_DN125_DN250:
            case DANFOSS_ABQM40_DN10_DN32:
            case DANFOSS_ABQM40_DN40_DN250:
            case DANFOSS_ABQM_NOVOCON_DN10_DN32:
            case DANFOSS_ABQM_NOVOCON_DN40_DN100:
            case SCHNEIDER_SMARTX_DN10_DN32:
            case SCHNEIDER_SMARTX_DN40_DN250:
            case HERZ_HERZCON:
            case HERZ_F4006:
                return true;

            default:

                return false;
        }
    }
	
	
	
	boolean hasCalculationPresetting()
	{

        // The remaining has* predicates below repeat this pattern: direct-Kv mode is false, some
        // types are always true, and the ABQM DN40/DN125 and HERZ types are true only with
        // connection 12.
        if (isDirectKv) return false;

        switch (type)
        {
	    case COMMON_VALVE:
		case DANFOSS_MSV_BD_TYPE:

		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM40_DN40_DN250:
			
			return true;

            case DANFOSS_ABQM_NOVOCON_DN40_DN100:
            case DANFOSS_ABQM_DN40_DN100:
            case DANFOSS_ABQM_DN125_DN250:
            case HERZ_HERZCON:
            case HERZ_F4006:
                // Only connection 12 (P1P2) allows the calculation for these types.
                return connectionType == CONNECTION_TYPE_DEFAULT ? true : false;


            case COMMON_STEP_025: case COMMON_STEP_05: case COMMON_STEP_1:

        	return true;
            
            default:
            
                return false;
        }
	}
	
	
//---------------------------------------------------------------------------------------------------------------------------------------------	
boolean hasCalculationAuthority()
{

    if (isDirectKv) return false;

    // This covers the same type sets and connection rule as hasCalculationPresetting.
    switch (type)
    {
	    case COMMON_VALVE:
		case DANFOSS_MSV_BD_TYPE:

		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM40_DN40_DN250:
			return true;
			
        case DANFOSS_ABQM_NOVOCON_DN40_DN100:
		case DANFOSS_ABQM_DN40_DN100:
        case DANFOSS_ABQM_DN125_DN250:
        case HERZ_HERZCON:
        case HERZ_F4006:
			return connectionType == CONNECTION_TYPE_DEFAULT ? true : false;


		case COMMON_STEP_025: case COMMON_STEP_05: case COMMON_STEP_1:
		return true;
		
		default:
		return false;
    }
}
	
 
//--------------------------------------------------------------------------------------------------------------------------------------------------

boolean hasCalculationPressureLoss()
{

    if (isDirectKv) return false;

    // This covers the same type sets and connection rule as hasCalculationPresetting, which
    // matches the types that calculatePressureLoss can compute, with SCHNEIDER_SMARTX_DN10_DN32
    // and SCHNEIDER_SMARTX_DN40_DN250 excluded here.
    switch (type)
    {
	    case COMMON_VALVE:
		case DANFOSS_MSV_BD_TYPE:

        case DANFOSS_ABQM40_DN40_DN250: case DANFOSS_ABQM40_DN10_DN32:
			return true;

        case HERZ_HERZCON: case HERZ_F4006:
		case DANFOSS_ABQM_DN125_DN250: case DANFOSS_ABQM_DN40_DN100:
        case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			return connectionType == CONNECTION_TYPE_DEFAULT ? true : false;
		
			case COMMON_STEP_025: case COMMON_STEP_05: case COMMON_STEP_1:
			return true;
			
		default:
		return false;
    }
}


//----------------------------------------------------------------------------------------------------------------------------------------------------
boolean hasCalculationAvailablePressure()
{

    if (isDirectKv) return false;


    // This covers the same type sets and connection rule as hasCalculationPressureLoss.
    switch (type)
    {
	    case COMMON_VALVE:
		case DANFOSS_MSV_BD_TYPE:
        case DANFOSS_ABQM40_DN40_DN250: case DANFOSS_ABQM40_DN10_DN32:
			return true;

        case HERZ_HERZCON: case HERZ_F4006:
		case DANFOSS_ABQM_DN125_DN250: case DANFOSS_ABQM_DN40_DN100:
        case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			return connectionType == CONNECTION_TYPE_DEFAULT ? true : false;

		case COMMON_STEP_025: case COMMON_STEP_05: case COMMON_STEP_1:
		return true;
		
		default:
		return false;
    }
}

//-------------------------------------------------------------------------------------------------
boolean hasChartKv()
{

    if (isDirectKv) return false;


    // Only the polynomial Kv types qualify: the common valve, the step types and the
    // DANFOSS_MSV_BD type.
    switch (type)
    {
	    case COMMON_VALVE:
       case COMMON_STEP_025:
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		return true;
		
		default:
		return false;
    }
}
    
    
//--------------------------------------------------------------------------------------------------------------------------------------------------     

    public String kvcvStr()
    {
        // Every flowCoefficient other than 0 is labelled Cv.
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return "Kv";
        return "Cv";
    }

    String presettingStr(boolean withDetails)
    {

        // calculateKv runs first, so kv, kvs, acko and qSet reflect the current n. This overwrites
        // those fields as a side effect.
        calculateKv();

        // In direct-Kv mode this returns only the coefficient, for example "Kv=12.5", with no
        // details.
        if (isDirectKv)
        {
        	return String.format("%s=%3.1f", kvcvStr(), kvcv());
        }

        // An unset presetting gives an empty string even when withDetails is true.
        if (n<=NOSETPRESET) return "";
            


        boolean hasPre = hasPresetting();

        String str = "";

        if (hasPre)
        switch (type)
        {
        case RANGE_1_2:
            // Any n other than exactly 1 shows as Range II.
            if (n == 1)
            	str = "Range I";
            else
            	str = "Range II";

            break;

        case DANFOSS_MSV_BD_TYPE:
        case COMMON_STEP_025:
            	// String.format uses the default locale here, so the decimal separator can be a
            	// comma.
            	str = String.format("%1.2f", n);
            break;

        case COMMON_STEP_1:
        case OVENTROP_QTZ:
            str = String.format("%1.0f", n);
            break;

        // these types show the presetting only, without details
        case FLOW_CON_REGULATOR_VALVE:
        case MMA_TOV:
            	return String.format("%1.1f", n);

        case REGUL_DANFOSS:
        case DANFOSS_ABQM_DN10_DN32:
        case DANFOSS_ABQM_DN40_DN100:
        case DANFOSS_ABQM_DN125_DN250:
        case DANFOSS_ABQM40_DN10_DN32:
        case DANFOSS_ABQM40_DN40_DN250:
        case HERZ_HERZCON:
        case HERZ_F4006:
        case DANFOSS_ABQM_NOVOCON_DN10_DN32:
        case DANFOSS_ABQM_NOVOCON_DN40_DN100:
        case HERZ_SMART_4006:
            	// Percent types print n as a whole percentage, for example n 60 prints as "60%".
            	str = String.format("%1.0f%%", n);
            break;

        default:
            	str = String.format("%1.1f", n);
            break;

        }
        else
		str = context.getString(R.string.no_preset);


        // Details append a type-specific suffix to the presetting text, built from the stored *Str
        // fields or the converted coefficients.
        if (withDetails) {
            switch (type) {

                case REGUL_DANFOSS: case DANFOSS_ABQM_DN10_DN32: case DANFOSS_ABQM_NOVOCON_DN10_DN32:
                    str += String.format(" Qmax=%s",nominalFlowStr);
                break;



                case SCHNEIDER_SMARTX_DN40_DN250:
                     str += String.format(" dpm=%s Qnom=%s Qset=%s", dpmStr, nominalFlowStr, qSetStr);
                break;


                    case TA_MODULATOR: case OVENTROP_QTZ:
                        str += String.format(" dp=%s dpm=%s", dpStr, dpmStr);
                break;

                case SCHNEIDER_SMARTX_DN10_DN32:
                        str += String.format(" dpm=%s Qmin=%s Qnom=%s", dpmStr, minimalFlowStr, nominalFlowStr);
                break;


                    case DANFOSS_ABQM_DN40_DN100:
                    case DANFOSS_ABQM_DN125_DN250:
                case DANFOSS_ABQM_NOVOCON_DN40_DN100:
                    case HERZ_HERZCON:
                    // Connection P1P3 shows dpm, and every other connection shows Qset.
                    if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
                        str += String.format(" dpm=%s", dpmStr);
                    else
                        str += String.format(" Qset=%s", qSetStr);
                break;

                case HERZ_F4006:
                    if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
                        str += String.format(" dpm=%s dpmax=%s", dpStr, dpmStr);
                    else
                        str += String.format(" Qset=%s", qSetStr);
                    break;

                case IVAR_REGULATOR_WITHOUT_PRESET:
                    str += String.format(" Qnom=%s", nominalFlowStr);
                break;

                case FRESE_OPTIMA:
					str += String.format(" %s=%1.2f dp=%s", kvcvStr(), kvcv(), dpStr);
				break;

                case DANFOSS_ABQM40_DN10_DN32:
				str += String.format(" Qset=%s", qSetStr);
				break;
                
                case DANFOSS_MSV_BD_TYPE:
                case DANFOSS_MSV_O_TYPE:
                // This prints the coefficient in the selected unit and acko to three decimals.
                str += String.format(" %s=%1.2f a=%1.3f", kvcvStr(), kvcv(),acko);
                break;
                
                case VALVE_PLUS_MES_ORF_PRESET:
                str += String.format(" %ss=%1.2f %smax=%1.2f", kvcvStr(), kvcvs(), kvcvStr(), kvcvMax());
                break;
                
  

                case BROEN_VALVE:
                	str += String.format(" %ss=%1.2f", kvcvStr(), kvcvs());
                break;

                case HERZ_SMART_4006:
                str += String.format(" dp=%s", dpStr);
                break;

                case HYDRONIX_FILTER:
                break;

                default:
                // Types without a case get both kv and kvs in the selected unit, for example "
                // Kv=1.25 Kvs=2.50".
                str += String.format(" %s=%1.2f %ss=%1.2f", kvcvStr(), kvcv(), kvcvStr(), kvcvs());
                break;
            }
            return str;


        } else {
            return str;
        }
    }

    String directAssignmentStr()
    {
		return context.getString(R.string.direct_assignment_of) + " " + kvcvStr();

    }
      
    
//------------------------------------------------------------------------------------------------------------------------------------------------------
    String descriptionStr()
    {
        // In direct-Kv mode the loaded description is replaced by the direct-assignment text.
        if (isDirectKv)
            return directAssignmentStr();

        else
        {
            String connection = connectionStr();
            // The connection text, when present, is appended after a space.
            if (connection.isEmpty())
                return description;
            else
                return description + " " + connection;
        }

    }

    // collapses each run of spaces into a single space
    String fromOldFileName(String str)
	    {
	    	String result = "";
	    	int i=0;
	    	int j=0;
	    	for (i = 0; i < str.length(); i++)
	    		{
	    		// A character is kept unless both it and the one before it are spaces. "a  b"
	    		// becomes "a b". At i = 0 both indexes point at the same character, so a leading
	    		// space is dropped.
	    		if ((str.charAt(i) != ' ') || (str.charAt(j) != ' '))
	    			result += str.charAt(i);

	    	// j trails i by one position after each step.
	    	j = i;
	    	}

	    	return result;
	    }

	// drops the first space only
	String fromOldFileName2(String str)
	{
		String result = "";
		int i=0;
		int j=0;
		for (i = 0; i < str.length(); i++)
		{
			// j becomes 1 after the first space, so later spaces are kept. "a b c" becomes "ab c".
			if ((str.charAt(i) != ' ') || (j != 0))
				result += str.charAt(i);

			if (str.charAt(i) == ' ')
				j = 1;
		}

		return result;
	}


    public String initialPresettingStr(boolean withDetails)
    {
        // Only n is restored. kv, kvs and the other fields that presettingStr recomputes keep
        // their values for nInitial until calculateKv runs again.
        backupPresetting();
		// backupPresetting must come before this assignment so that restorePresetting can put the
		// current n back.
		n = nInitial;
        String str = presettingStr(withDetails);
        restorePresetting();
        return str;
    }

    public void setFlowCoefficient(int flowCoefficient) {
        // This only changes labels and conversions. kv and kvs stay in Kv internally.
        this.flowCoefficient = flowCoefficient;
    }

    public double kvcv()
    {

        // The conversion happens on each call, so the stored kv is never changed.
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return kv;

        return kv * koefKvCv;
    }

    public double kvcvs()
    {
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return kvs;
        return kvs * koefKvCv;
    }

    public double kvcvMax()
    {
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return kvMax;
        return kvMax * koefKvCv;
    }

    public double kvFromkvcv(double x)
    {
        // This is the inverse of kvcv. In Cv mode 11.56 becomes 10.
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return x;
        else
            return x / koefKvCv;
    }
    
	double na2(double x)
	{
		// This squares its argument, as the pressure-loss formula needs.
		return x * x;
	}
	

    }
