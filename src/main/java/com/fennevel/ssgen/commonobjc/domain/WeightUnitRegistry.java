/*
 * Builds a fixed set of three weight units at construction and indexes each in both a list and a
 * map keyed by symbol. The selected unit comes from the weight.selected property. A single
 * instance is shared through getInstance.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains the conversion factors for relevant units, in terms of the troy ounce.
 * Provides both a list of units and a map of units by symbol.
 */
public class WeightUnitRegistry {
    /**
     * Keeps insertion order: troy ounce, gram, kilogram.
     */
    private ArrayList<WeightUnit> units;
    /**
     * Keyed by unit symbol such as g. A repeated symbol keeps the last unit added, while the list
     * keeps both.
     */
    private HashMap<String, WeightUnit> unitsBySymbol;
    private static WeightUnitRegistry instance;

    public WeightUnitRegistry() {
        setUnits(new ArrayList<WeightUnit>(10));
        setUnitsBySymbol(new HashMap<String,WeightUnit>(10));
        addUnit("Troy Ounce",1,"ozt");
        addUnit("Gram",0.0321507466,"g");
        addUnit("Kilogram",32.1507466,"kg");       
    }
    
    /**
     * The factor is troy ounces per unit, so 100 g gives 100 × 0.0321507466 ≈ 3.215 ozt.
     */
    public void addUnit(String name, double factor,String symbol) {
        WeightUnit unit=new WeightUnit();
        unit.setName(name);
        unit.setConversionFactor(factor);
        unit.setSymbol(symbol);
        getUnits().add(unit);
        getUnitsBySymbol().put(symbol,unit);
    }
    
    /**
     * Defaults to ozt. A stored symbol with no matching unit yields null.
     */
    public WeightUnit getSelectedUnit() {
        return (WeightUnit)getUnitsBySymbol().get(AppProperties.getString("weight.selected", "ozt"));
    }
    
    /**
     * Creation is done under the class lock, so concurrent first calls build only one registry.
     */
    public static WeightUnitRegistry getInstance() {
        synchronized (WeightUnitRegistry.class) {
            if (instance == null) {
                instance = new WeightUnitRegistry();   
            }
            return instance;
        }
    }

    public HashMap<String, WeightUnit> getUnitsBySymbol() {
        return unitsBySymbol;
    }

    public void setUnitsBySymbol(HashMap<String, WeightUnit> unitsBySymbol) {
        this.unitsBySymbol = unitsBySymbol;
    }

    public ArrayList<WeightUnit> getUnits() {
        return units;
    }

    public void setUnits(ArrayList<WeightUnit> units) {
        this.units = units;
    } 
    
}
