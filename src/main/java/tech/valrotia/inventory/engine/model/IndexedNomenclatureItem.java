/*
 * Subclasses the Thrift NomenclatureItem to carry a fixed numeric identifier alongside the
 * inherited item fields. Every constructor passes its item data up to the matching superclass
 * constructor and sets the final identifier exactly once.
 */
package tech.valrotia.inventory.engine.model;

import asap.api.thrift.inventory.Attribute;
import asap.api.thrift.inventory.NomenclatureItem;

import java.util.List;
import java.util.Set;

public class IndexedNomenclatureItem extends NomenclatureItem {

    /**
     * Kept outside the inherited fields and never changes after construction.
     */
    private final long identifier;

    public IndexedNomenclatureItem(long identifier) {
        super();
        this.identifier = identifier;
    }

    public IndexedNomenclatureItem(
            long identifier,
            Set<String> barcodes,
            long actualAmount,
            long plannedAmount,
            long amountDelta,
            boolean weighable,
            List<Attribute> attributes) {
        super(barcodes, actualAmount, plannedAmount, amountDelta, weighable, attributes);
        this.identifier = identifier;
    }

    /**
     * Builds from another indexed item by passing its identifier and the item itself to the (long,
     * NomenclatureItem) constructor, so both keep the same identifier.
     */
    public IndexedNomenclatureItem(IndexedNomenclatureItem base) {
        this(base.getIdentifier(), base);
    }

    public IndexedNomenclatureItem(long identifier, NomenclatureItem base) {
        super(base);
        this.identifier = identifier;
    }

    public long getIdentifier() {
        return identifier;
    }
}
