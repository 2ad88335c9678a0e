/*
 * Supporting logic driven by the inventory manager's options. It pairs an item's attribute values
 * with the configured descriptors. It also decodes weighable barcodes: it finds the matching mask,
 * then cuts the code and weight out of the positions the mask marks with C, W and w. Options are
 * fetched from the manager on every call.
 */
package tech.valrotia.inventory.engine.supporting;

import asap.api.thrift.inventory.AttributeDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;

public class Tools
{
    private InventoryManager manager;
    
    public Tools(InventoryManager manager)
    {
        this.manager = manager;
    }
    
    public List<Attribute> extractAttributes(IndexedNomenclatureItem item)
    {
        return extractAttributes(item, false);
    }
    
    public List<Attribute> extractAttributes(IndexedNomenclatureItem item, boolean primaryOnly)
    {
        List<asap.api.thrift.inventory.Attribute> raw = item.getAttributes();
        List<AttributeDescriptor> descriptors = getAttributesDescriptors(item);
        
        List<Attribute> attributes = bindAttributes(raw, descriptors);
        
        if (primaryOnly)
        {
            Iterator<Attribute> iterator = attributes.iterator();
            
            while (iterator.hasNext()) {
                Attribute attribute = iterator.next();
                // Removal goes through the iterator, so in-place filtering does not throw
                // ConcurrentModificationException.
                if (!attribute.isPrimary())
                {
                    iterator.remove();
                }
            }
        }
        
        return attributes;
    }
    
    public List<Attribute> bindAttributes(List<asap.api.thrift.inventory.Attribute> attributes,
            List<AttributeDescriptor> descriptors)
    {
        // Values and descriptors are paired by index only. A count mismatch yields an empty list
        // instead of an error.
        if (descriptors.size() != attributes.size())
        {
            return new ArrayList<Attribute>();
        }
        
        List<Attribute> binded = new ArrayList<Attribute>(descriptors.size());
        for (int i = 0; i < descriptors.size(); ++i)
        {
            AttributeDescriptor descriptor = descriptors.get(i);
            Attribute attribute = new Attribute(
                    descriptor.getName(), attributes.get(i).getValue(), descriptor.isPrimary());
            binded.add(attribute);
        }
        
        return binded;
    }
    
    public List<AttributeDescriptor> getAttributesDescriptors(IndexedNomenclatureItem item)
    {
        return item.isWeighable() ? 
                this.manager.getOptions().getWeighableAttributesDescriptors() 
                       : this.manager.getOptions().getCountableAttributesDescriptors();
    }
    
    public String getWeighableBarcodeMask(final String barcode)
    {
        List<String> masks = this.manager.getOptions().getWeighableBarcodeMasks();
        if (masks == null)
        {
            return null;
        }
        
        for (String mask: masks)
        {
            // A mask is one character longer than its barcodes because of the '|' marker, and the
            // text before the first '|' is the required prefix. E.g. mask "22|CCCCCWWwwwX" matches
            // any 13-character barcode starting with "22" and returns "22CCCCCWWwwwX". A mask
            // without '|' never matches.
            if (barcode.length() != mask.length() - "|".length())
            {
                continue;
            }
            
            String prefix = mask.split(Pattern.quote("|"))[0];

            if (barcode.startsWith(prefix)) {
                return mask.replace("|", "");
            }
        }
        
        return null;
    }
    
    public String extractCode(final String barcode, final String mask)
    {
        // Takes the span from the first to the last C inclusive, then strips leading zeros but
        // keeps one digit: "00420" gives "420", and "0000" gives "0".
        return barcode.substring(mask.indexOf("C"), mask.lastIndexOf("C") + 1).replaceFirst("^0+(?!$)", "");
    }
    
    public Amount extractAmount(final String barcode, final String mask)
    {
        String integerPart = barcode.substring(mask.indexOf("W"), mask.lastIndexOf("W") + 1);
        String fractionPart = barcode.substring(mask.indexOf("w"), mask.lastIndexOf("w") + 1);

        long integer = Long.parseLong(integerPart);
        long fraction = Long.parseLong(fractionPart);

        // The divisor follows the width of the w span, so fraction digits "025" mean 0.025. With W
        // digits "01" and w digits "250" the value is 1.25, which is then scaled to the configured
        // decimal places.
        double value = integer + fraction / Math.pow(10, fractionPart.length());
        
        return constructAmount(value);
    }
    
    public Amount constructAmount(long rawData)
    {
        return new Amount(rawData, this.manager.getOptions().getDecimalPlaces());
    }
    
    public Amount constructAmount(double value)
    {
        return new Amount(value, this.manager.getOptions().getDecimalPlaces());
    }
}
