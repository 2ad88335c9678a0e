/*
 * Holds a fixed-point quantity as a long count at a fixed scale, converts it to and from double on
 * demand, and formats it for display. The raw count can change after construction, but the scale
 * cannot.
 */
package tech.valrotia.inventory.engine.supporting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * {@link Amount} encapsulates floating number, which can be represented as:
 * VALUE = RAW_DATA / (10^DECIMAL_PLACES).
 * For example, VALUE = 2.01, RAW_DATA = 201, DECIMAL_PLACES = 2.
 */
public class Amount
{
    private long rawData;
    private final byte decimalPlaces;
    
    private final DecimalFormat prettyStringFormatter;
    
    public Amount(long rawData, byte decimalPlaces)
    {
        this.rawData = rawData;
        this.decimalPlaces = decimalPlaces;
        
        this.prettyStringFormatter = new DecimalFormat();
        this.prettyStringFormatter.setMaximumFractionDigits(3);
        this.prettyStringFormatter.setGroupingUsed(false);
        
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        
        this.prettyStringFormatter.setDecimalFormatSymbols(symbols);
    }
    
    public Amount(double value, byte decimalPlaces)
    {
        // Rounds to the nearest unit: 2.01 at two places gives 200.99999999999997, which rounds to
        // 201.
        this(Math.round(Math.pow(10, decimalPlaces) * value), decimalPlaces);
    }
    
    public long getRawData()
    {
        return rawData;
    }
    
    public void setRawData(long rawData)
    {
        this.rawData = rawData;
    }
    
    public byte getDecimalPlaces()
    {
        return decimalPlaces;
    }
    
    public double getValue()
    {
        return getRawData() / Math.pow(10d, getDecimalPlaces());
    }
    
    public void setValue(float value)
    {
        setRawData(Math.round(value * Math.pow(10d, getDecimalPlaces())));
    }
    
    @Override
    public String toString()
    {
        // Returns the raw count, e.g. "201", not the scaled value.
        return Long.toString(this.getRawData());
    }
    
    public String toPrettyString()
    {
        return this.prettyStringFormatter.format(this.getValue());
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        if (!(obj instanceof Amount))
        {
            return false;
        }
        
        Amount other = (Amount) obj;
        // Scale is compared as well, so (20, 1) and (200, 2) are unequal even though both equal
        // 2.0.
        return this.rawData == other.rawData && this.decimalPlaces == other.decimalPlaces;
    }
}
