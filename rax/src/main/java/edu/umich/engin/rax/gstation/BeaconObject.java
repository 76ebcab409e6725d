package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.libcom.Telemetry_data;
import edu.umich.engin.rax.librap.Librap;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.matheclipse.parser.client.eval.DoubleEvaluator;
import org.matheclipse.parser.client.eval.DoubleVariable;
import org.matheclipse.parser.client.eval.IDoubleValue;

/**
 * One telemetry field from a beacon packet: raw bytes plus the rules for decoding, scaling and
 * range-checking them.
 */
public class BeaconObject {

	private int id;
	private String tVal;
	private String fVal;

	private Map<String, String> lut_map = new HashMap<String, String>();
	
	//Defining the properties of the object 
	private double offset, length;
	private String equation, typeName, name, unit,  subsystem;
	private String summaryPanel;
	private Boolean isSigned;
	private Boolean summary;
	private byte[] data;
	private int status;
	//text fields to help get value in readable form
	private String valueAsText = new String();
	private static final String pattern = "##.####"; //for java decimal format
	private Double lowWarning = null, lowCaution = null, highCaution = null, highWarning = null;

	// possible values for status variable
	public static final int STATUS_NOMINAL = 0, 
							STATUS_CAUTION = 1,
							STATUS_WARNING = 2;
	
	/**
	 * Gets the id of the beacon object
	 * 
	 * @return the id of the object
	 */
	public int getId() {
		return id;
	}

	/**
	 * Adjusts the id of the beacon object
	 * 
	 * @param id
	 *            the id you wish to set the object to
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public String getTVal() {
		return tVal;
	}
	
	public void setTVal(String val) {
		tVal = val;
	}
	
	public String getFVal() {
		return fVal;
	}
	
	public void setFVal(String val) {
		fVal = val;
	}
	
	/**
	 * Each entry must contain "="; an entry without one throws ArrayIndexOutOfBoundsException, and
	 * a repeated key keeps its last value.
	 */
	public void setLUT(String val) {
		// expects comma separated key=value pairs, e.g. "1=low,default=none"
		String[] entries = val.split(",");
		for(int ii = 0; ii < entries.length; ii++) {
			String[] key_values = entries[ii].split("=");
			lut_map.put(key_values[0], key_values[1]);
		}
	}
	
	public String getSummaryPanel() {
		return summaryPanel;
	}

	public void setSummaryPanel(String summaryPanel) {
		this.summaryPanel = summaryPanel;
	}

	/**
	 * Gets whether the number is signed (i.e. -128 to 127) or not (i.e. 0 to
	 * 255)
	 * 
	 * @return whether the number is signed or not
	 */
	public Boolean getIsSigned() {
		return isSigned;
	}

	/**
	 * Sets whether the number is signed (i.e. -128 to 127) or not (i.e. 0 to
	 * 255)
	 * 
	 * @param isSigned
	 *            whether the number is signed or not
	 */
	public void setIsSigned(Boolean isSigned) {
		this.isSigned = isSigned;
	}

	/**
	 * Gets the offset
	 * 
	 * @return the offset as a double
	 */
	public double getOffset() {
		return offset;
	}

	/**
	 * Adjusts the offset
	 * 
	 * @param offset
	 *            is the offset as a double
	 */
	public void setOffset(double offset) {
		this.offset = offset;
	}

	/**
	 * Gets the length of the data
	 * 
	 * @return the length of the data as a double
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Adjusts the length of the data
	 * 
	 * @param length
	 *            the length as a double
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * Gets the equation of the object
	 * 
	 * @return the equation as a String
	 */
	public String getEquation() {
		return equation;
	}

	/**
	 * Adjusts the equation of the beacon object
	 * 
	 * @param equation
	 *            the equation as a String object
	 */
	public void setEquation(String equation) {
		this.equation = equation;
	}

	/**
	 * Gets the type name of the Beacon object
	 * 
	 * @return the type name as a String object
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Adjusts the type name of the beacon object
	 * 
	 * @param typeName
	 *            the type name as a String object
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * Gets the Name of the beacon object
	 * 
	 * @return Name the name as a String object
	 */
	public String getName() {
		return name;
	}

	/**
	 * Defines the name for the beacon object
	 * 
	 * @param name
	 *            the name as a String object
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the unit of the data (i.e amps, inches, meters)
	 * 
	 * @return the units as a string
	 */
	public String getUnit() {
		if (unit == null) {
			return "";
		} else
			return unit;
	}

	/**
	 * Defines the unit for the beacon object
	 * 
	 * @param unit
	 *            the unit as a String Object
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * The subsystem position on the satellite
	 * 
	 * @return the subsystem position as a String object
	 */
	public String getSubsystem() {
		return subsystem;
	}

	/**
	 * Defines the subsystem where the beacon object resides
	 * 
	 * @param subsystem
	 *            the subsystem as a String object
	 */
	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}


	/**
	 * Gets whether or not the values are in the summary panel
	 * 
	 * @return whether the object is included in the summary view
	 */
	public Boolean getSummary() {
		return summary;
	}

	/**
	 * Sets whether the data is to be in the summary panel
	 * 
	 * @param summary
	 *            whether the object is included in the summary view
	 */
	public void setSummary(Boolean summary) {
		this.summary = summary;
	}

	/**
	 * Gets the bytes of data from the beacon packet if available, do not use to
	 * get the actual data
	 * 
	 * @return a byte array of data as hexadecimal
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Sets the bytes of the beacon object
	 * 
	 * @param data
	 *            the data in hex value
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/* name, value and unit of the object */
	public String toString() {
		String ret = new String();
		ret += name +" = " +getValueAsText();
		
		if(unit != null)
			ret += " "+unit;
		
		return ret;
	}

	/* converts the raw data to readable text */
	public String getValueAsText() {
		valueAsText = "";
		if(data != null && length == 1.0 && typeName.equals("lut")) {
			// Keys are compared against the signed byte text, so 0xFF must be written as "-1" in
			// the table.
			String mapped_val = lut_map.get(Byte.toString(data[0]));
			if(mapped_val == null) {
				mapped_val = lut_map.get("default");
			}
			if(mapped_val == null) {
				mapped_val = "Invalid";
			}
			valueAsText += mapped_val;
		}
		else if (data != null && length == 4.0	&& typeName.equals("float"))// special for float's
		{
			// Reinterprets the four bytes as IEEE float bits before any equation is applied.
			int original_value = Librap.byteArrayToInt(data, 0);
			float value = Float.intBitsToFloat(original_value);
			if (equation != null) {
				IDoubleValue vd = new DoubleVariable(value);
				DoubleEvaluator engine = new DoubleEvaluator();
				engine.defineVariable("X", vd);
				// The equation sees the raw value as X, e.g. "X*0.5" with raw 10 yields 5; the
				// result is formatted to at most four decimals.
				double d = engine.evaluate(equation);
				
				// Convert this to a decimal value
				DecimalFormat myFormatter = new DecimalFormat(pattern);
			 	String output = myFormatter.format(d);
			 	
				valueAsText += output;
			} else {
				valueAsText += value;
			}
		} else if (data != null && length == 4.0) {
			long value;
			// isSigned is a Boolean and must be set before numeric decoding, or unboxing throws
			// NullPointerException.
			if (!isSigned) {
				// Masking keeps unsigned 32-bit values positive, e.g. 0xFFFFFFFF becomes
				// 4294967295 rather than -1.
				value = Librap.byteArrayToInt(data, 0) & 0xFFFFFFFFL;
			} else {
				value = Librap.byteArrayToInt(data, 0); // Doesn't contain fractional
			}
			if (equation != null) {
				IDoubleValue vd = new DoubleVariable(value);
				DoubleEvaluator engine = new DoubleEvaluator();
				engine.defineVariable("X", vd);
				double d = engine.evaluate(equation);
				
				// Convert this to a decimal value
				DecimalFormat myFormatter = new DecimalFormat(pattern);
			 	String output = myFormatter.format(d);
			 	
				valueAsText += output;
			} else {
				valueAsText += value;
			}
		} else if (data != null && length == 2.0) {
			int value = Librap.byteArrayToShort(data, 0);

			// e.g. 0xFFFE becomes 65534 - 65536 = -2.
			if (isSigned && (value & 0x8000) == 0x8000) { // Two's complement
				value = value - 0x10000;
			}
			if (equation != null) {
				IDoubleValue vd = new DoubleVariable(value);
				DoubleEvaluator engine = new DoubleEvaluator();
				engine.defineVariable("X", vd);
				double d = engine.evaluate(equation);

				// Convert this to a decimal value
				DecimalFormat myFormatter = new DecimalFormat(pattern);
				String output = myFormatter.format(d);

				valueAsText += output;
			} else {
				valueAsText += value;
			}
		} else if (data != null && length == 1.0) {
			int value = data[0] & 0xFF;

			if (isSigned && (value & 0x80) == 0x80) { // Two's complement
				value = value - 0x100;
			}
			if (equation != null) {
				IDoubleValue vd = new DoubleVariable(value);
				DoubleEvaluator engine = new DoubleEvaluator();
				engine.defineVariable("X", vd);
				double d = engine.evaluate(equation);

				// Convert this to a decimal value
				DecimalFormat myFormatter = new DecimalFormat(pattern);
				String output = myFormatter.format(d);

				valueAsText += output;
			} else {
				valueAsText += value;
			}
		}
		else if(data != null && length < 1.0) { // this is for bitmap. Any value less than 1.
			// With no true or false labels any nonzero byte reads true; with labels only exactly 1
			// or 0 match, so other values give an empty string.
			if(tVal == null && fVal == null) {
				if((data[0] & 0xFF) != 0) {
					valueAsText += "true";
				}
				else {
					valueAsText += "false";
				}
			}
			else {
				if(tVal != null) {
					if((data[0] & 0xFF) == 1) {
						valueAsText += tVal;
					}
				}
				if(fVal != null) {
					if((data[0] & 0xFF) == 0) {
						valueAsText += fVal;
					}
				}
			}
		}
		else {
			valueAsText += "";
		}
		return valueAsText;
	}
	
	/**
	 * Returns the integer raw value without applying the equation; throws BeaconError when there
	 * is no data or the length is unsupported.
	 */
	public int getValueAsInt() throws BeaconError{

		if (data != null && length == 4.0) {
			long value;
			// Signedness handling here is the reverse of getValueAsText, but the cast to int gives
			// the same bits either way.
			if (isSigned) {
				value = Librap.byteArrayToInt(data, 0) & 0xFFFFFFFFL;
			} else {
				value = Librap.byteArrayToInt(data, 0); // Doesn't contain fractional
			}
			return (int) value;
		} else if (data != null && length == 2.0) {
			int value = Librap.byteArrayToShort(data, 0);

			if (isSigned && (value & 0x8000) == 0x8000) { // Two's complement
				value = value - 0x10000;
			}
			return value;
		} else if (data != null && length == 1.0) {
			int value = data[0] & 0xFF;

			if (isSigned && (value & 0x80) == 0x80) { // Two's complement
				value = value - 0x100;
			}
			return value;
		}
		else if(data != null && length < 1.0) {
			if((data[0] & 0xFF) != 0)
				return 1;
			else
				return 0;
		}
		throw new BeaconError("Error: getValueAsInt : "+data);
	}
	 
	 /**
	  * Compares the raw value against the thresholds, checking warning before caution and low
	  * before high; an unreadable value counts as caution.
	  */
	 public int getStatus(){
		 int value;
         try{
                 value = getValueAsInt();
         }
         catch(BeaconError e){
                 return STATUS_CAUTION;
         }
         if(name.equalsIgnoreCase("MagB -Y"))
        	 status = STATUS_NOMINAL;
         status = STATUS_NOMINAL;

         // Thresholds are compared to the raw integer, not the equation result.
         if(lowWarning != null && value <= lowWarning)
                 status = STATUS_WARNING;
         else if(lowCaution != null && value <= lowCaution)
                 status = STATUS_CAUTION;
         else if(highWarning != null && value >= highWarning)
                 status = STATUS_WARNING;
         else if(highCaution != null && value >= highCaution)
                 status = STATUS_CAUTION;
         else if (lowWarning != null || lowCaution != null || highWarning != null || highCaution != null)
                 status = STATUS_NOMINAL;

         return status;
	 }
	 
	 public Telemetry_data getTelemetry_data() throws BeaconError {
		 // Throws BeaconError when the value cannot be read, even though getStatus alone would
		 // return caution.
		 return new Telemetry_data (getValueAsInt(), getStatus());
	 }

	/**
	 * Unboxing throws NullPointerException when this threshold was never set.
	 */
	public double getLowWarning() {
		return lowWarning;
	}

	public void setLowWarning(double lowWarning) {
		this.lowWarning = lowWarning;
	}

	public double getLowCaution() {
		return lowCaution;
	}

	public void setLowCaution(double lowCaution) {
		this.lowCaution = lowCaution;
	}

	public double getHighCaution() {
		return highCaution;
	}

	public void setHighCaution(double highCaution) {
		this.highCaution = highCaution;
	}

	public double getHighWarning() {
		return highWarning;
	}

	public void setHighWarning(double highWarning) {
		this.highWarning = highWarning;
	}
}
