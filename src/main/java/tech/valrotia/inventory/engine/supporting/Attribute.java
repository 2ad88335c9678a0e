package tech.valrotia.inventory.engine.supporting;

/**
 * An attribute value bound to its descriptor's name and primary flag.
 */
public class Attribute
{
    private final String name;
    private final String value;
    private final boolean primary;
    
    public Attribute(String name, String value, boolean primary)
    {
        this.name = name;
        this.value = value;
        this.primary = primary;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public boolean isPrimary()
    {
        return primary;
    }
}
