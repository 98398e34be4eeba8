/*
 * Singleton owner of the built-in unit systems and of the current choice, which starts as "us".
 * format converts a value given in the "cwf" system's units into the current system's unit, or an
 * override, rounds it to the precision for that aspect and unit, and adds a sign and unit symbol.
 * The manager listens to the current system's changed dispatcher and re-dispatches on its own
 * changed. setCurrentSystem moves that listener to the new system and dispatches once.
 */
package rs.lib.unit;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import rs.lib.util.NumberFormatter;
import rs.lib.util.Require;

public class UnitSystemManager {
    private static UnitSystemManager instance;
    
    private HashMap<String, UnitSystem> systemsById;
    private ArrayList<UnitSystem> systems;
    private UnitPrecision precision;
    private UnitSystem currentSystem;
    /**
     * The constructor looks up this id, so it must name one of the systems built in initSystems.
     */
    private String currentSystemId = "us";
    
    public rs.lib.event.EventDispatcher changed;
    /**
     * Forwards each change of the current system as a change of the manager.
     */
    private rs.lib.event.EventListener unitSystemListener = new rs.lib.event.EventListener() {
    	@Override
    	public void onEvent(Object event) {
    		onUnitSystemChanged((rs.lib.event.Event)event);
    	}
    	
    	public void onUnitSystemChanged(rs.lib.event.Event e) {
    		changed.dispatch(null);
    	}
    };
    
    public UnitSystemManager() {
        this.initSystems();
        this.precision = new UnitPrecision();
        this.currentSystem = this.systemsById.get(this.currentSystemId);
        // changed is assigned after subscribing. It is needed only when a dispatch arrives, and
        // UnitSystem dispatches come later from the Deferrer.
        this.currentSystem.changed.add(unitSystemListener);
        this.changed = new rs.lib.event.EventDispatcher();
    }
    
    /**
     * Formats number to string. 
     * @param aspect
     * @param value
     * @param withUnit
     */
    public String format(String aspect, float value, boolean withUnit) {
		return format(aspect, value, withUnit, null);
	}

    
	public String format(String aspect, float value, boolean withUnit, String overrideUnit) {
		String unitKey = aspect;
		// pressure_trend borrows the pressure units for conversion but keeps its own aspect for
		// the precision lookup.
		if(Require.equal(unitKey, "pressure_trend")) unitKey = "pressure";
		
		// Input values are read as being in the units of the "cwf" system.
		UnitSystem cwfSystem = systemsById.get("cwf");
		
		String toUnit = overrideUnit == null ? currentSystem.getUnit(unitKey) : overrideUnit;
		String fromUnit = cwfSystem.getUnit(unitKey);
		float inUnit = UnitConverter.getInstance().convert(fromUnit, toUnit, value);
		
		int decimals = precision.precisionFor(aspect, toUnit);
		// The sign is taken after rounding at the display precision, so -0.04 and 0.04 at precision
		// 1 round to 0 and get sign 0, never a "-0.0".
		float sign = Math.signum(Math.round(inUnit));
		if(decimals > 0) {
			// Example: -0.06 at precision 1 becomes -0.6, which rounds to -1, so the sign is -1
			// and a minus is prefixed.
			sign = Math.signum(Math.round(inUnit * Math.pow(10, decimals))); 
		}
		
		// The absolute value is formatted so that the rules below can add the sign exactly once.
		String result = NumberFormatter.format(Math.abs(inUnit), decimals);
		//value should be 0 in accordance to the given precision 
		if(decimals == 0 && Math.round(inUnit) == 0) {result = "0"; sign = 0;}
		
		if("temperature".equals(aspect)) {
			// A plus sign depends on the current system even when an override unit is given. Any
			// unit other than "f" is labelled Celsius.
			if(sign > 0) result = (currentSystem.isShowPlusSign() ? "+" : "") + result;
			else if(sign < 0) result = "-" + result;
			if(withUnit) result += (Require.equal(toUnit, "f") ? "\u00B0F" : "\u00B0C");
			return result;
		}
		if(sign < 0) result = "-" + result;
		if(withUnit) {
			// Inches are written with no space before the symbol.
			String unitStr = ("in".equals(toUnit) ? "" : " ")+UnitSymbols.getSymbol(toUnit);
			return result+unitStr;
		}
		return result;
	}
    
    public UnitSystem setCurrentSystem(String id) {
        if(this.currentSystemId == id) return this.currentSystem;
        
        UnitSystem newUnitSystem = this.systemsById.get(id);
        // An unknown id keeps the current system after a warning, with no change dispatched.
        if(newUnitSystem == null) {
        	Debug.warn("UnitSystem not found");
        	return this.currentSystem;
        }
        
        // The listener is moved, so only the current system's changes reach the manager.
        this.currentSystem.changed.remove(unitSystemListener);
        
        this.currentSystemId = id;
        this.currentSystem = newUnitSystem;
        
        this.currentSystem.changed.add(unitSystemListener);

        changed.dispatch(null);
        
        return this.currentSystem;
    }
    
    public UnitSystem getCurrentSystem() {
        // Returns the same system as the currentSystem field, because the constructor and
        // setCurrentSystem update both together.
        return this.systemsById.get(this.currentSystemId);
    }
    
    public UnitSystem getSystem(String id) {
        return this.systemsById.get(id);
    }
    
    /**
     * The first matching locale wins, and any other locale falls back to "metric". The current
     * system is not changed here.
     */
    public String detectSystemId() {
    	if(Localizer.isUsa()) return "us";
    	if(Localizer.isUk()) return "uk";
    	if(Localizer.isRussia()) return "russia";
    	if(Localizer.isFinland()) return "finland";
    	return "metric";
    }
    
    /**
     * Builds seven fixed systems and indexes them by id. "cwf" holds the units that format assumes
     * incoming values use, and "custom" starts with the same units.
     */
    private void initSystems() {
        this.systems = new ArrayList<UnitSystem>();
        HashMap<String, String> units;
        UnitSystem system;
        
        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "mps");
        units.put("pressure", "mbar");
        units.put("distance", "m");
        units.put("rain_rate", "mm");
        system = new UnitSystem("cwf", "CWF", units);
        this.systems.add(system);
        
        
        units = new HashMap<String, String> ();
        units.put("temperature", "f");
        units.put("wind_speed", "mph");
        units.put("pressure", "in");
        units.put("distance", "mile");
        units.put("rain_rate", "in");
        system = new UnitSystem("us", "USA", units);
        this.systems.add(system);
        
        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "kph");
        units.put("pressure", "hpa");
        units.put("distance", "km");
        units.put("rain_rate", "mm");
        system = new UnitSystem("metric", "Metric", units);
        this.systems.add(system);
        
        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "mph");
        units.put("pressure", "mbar");
        units.put("distance", "mile");
        units.put("rain_rate", "mm");
        system = new UnitSystem("uk", "UK", units);
        this.systems.add(system);
        
        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "mps");
        units.put("pressure", "hpa");
        units.put("distance", "km");
        units.put("rain_rate", "mm");
        system = new UnitSystem("finland", "Finland", units);
        this.systems.add(system);
        
        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "mps");
        units.put("pressure", "mm");
        units.put("distance", "km");
        units.put("rain_rate", "mm");
        system = new UnitSystem("russia", "Russia", units);
        // This also schedules a deferred notification for russia before any listener is attached.
        system.setPressureLevel("location");
        this.systems.add(system);

        units = new HashMap<String, String> ();
        units.put("temperature", "c");
        units.put("wind_speed", "mps");
        units.put("pressure", "mbar");
        units.put("distance", "m");
        units.put("rain_rate", "mm");
        system = new UnitSystem("custom", "Custom", units);
        this.systems.add(system);

        this.systemsById = new HashMap<String, UnitSystem> ();
        for(UnitSystem unitSystem : systems) {
            this.systemsById.put(unitSystem.getId(), unitSystem);
        }
    }
    
    public static UnitSystemManager getInstance() {
    	// Created on first call; the constructor builds every system and selects "us".
    	if(instance == null) {
    		instance = new UnitSystemManager();
    	}
        return instance;
    }
}
