/*
 * Converts a value between two unit names through a base unit of a group that holds both, with
 * groups and conversions taken from UnitGroups. getInstance lazily creates one shared instance and
 * returns it on every call.
 */
package rs.lib.unit;

import java.util.List;
import java.util.Map;

import rs.lib.Debug;

public final class UnitConverter {
    
    private static UnitConverter instance;
	
	private UnitConverter() {
		if(UnitConverter.instance != null) {
			Debug.warn("UnitConverter() called for the second time");
		}
	}
	
	/**
	 * Runs through each group of the source unit and stops at the first group that converts the
	 * value; NaN when none does.
	 */
	public Float convert(String from, String to, float value) {
		if(Float.isNaN(value)) return Float.NaN;
	    
		float r = Float.NaN;
	    
		// An unknown source unit throws rather than returning NaN.
		List<String> groups = UnitGroups.getInstance().getGroups(from);
		if(groups == null) throw new RuntimeException("groups is null, from="+from+", to="+to);
		for(String group : groups) {
			Map<String, Object> map = UnitGroups.getInstance().getGroupUnits(group);
			if(map == null) continue;
			r = convertInGroup(map, from, to, value); 
			if(!Float.isNaN(r)) break;
		}
		return r;
	}
	
	public Float convertInGroup(Map<String, Object> groupUnits, String from, String to, Float value) {
		// Each unit maps either to the string "base" or to a Conversion that supplies toBase and
		// fromBase.
		Object fromUnit = groupUnits.get(from);
	    if(fromUnit == null) return Float.NaN;
	    
	    if(!(fromUnit instanceof String) || !"base".equals(fromUnit)) {
	    	value = (float) ((UnitGroups.Conversion)fromUnit).toBase(value);
	    }

	    Object toUnit = groupUnits.get(to);
	    // A destination missing from this group yields NaN, so convert goes on to the next group
	    // of the source unit.
	    if(toUnit == null) return Float.NaN;
	    if(!(toUnit instanceof String) && !"base".equals(toUnit)) {
	    	return (float)((UnitGroups.Conversion)toUnit).fromBase(value);
	    }
	    
	    return value;
	}
	
    public static UnitConverter getInstance () {
    	if(instance == null) {
    		instance = new UnitConverter();
    	}
    	return instance;
    }

}
