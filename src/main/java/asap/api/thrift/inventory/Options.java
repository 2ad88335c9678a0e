/*
 * Holds a group of options as a byte `decimalPlaces`, three boolean switches, an optional list of
 * barcode mask strings and an optional nested `AddressedStorageOptions`, and moves them to and
 * from Thrift protocols. The four primitives record whether they were assigned in the shared
 * `__isset_bitfield`, while the two optional fields count as present whenever they are non-null.
 * `compareTo` and the tuple scheme use the `isSet` methods for all six fields, while `equals`,
 * `hashCode` and the standard writer treat the four primitives as always present. `read` and
 * `write` pick a scheme from the protocol: the standard scheme writes records tagged with field
 * ids and types, and the tuple scheme writes a six-bit presence mask followed by bare values in
 * field-id order. Java serialization goes through the same `write` and `read` over
 * `TCompactProtocol`.
 */
package asap.api.thrift.inventory;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class Options implements org.apache.thrift.TBase<Options, Options._Fields>, java.io.Serializable, Cloneable, Comparable<Options> {
  // Struct name handed to writeStructBegin by the standard scheme when a record is opened.
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("Options");

  // These descriptors carry the wire ids 1 to 6 and the types that the standard reader checks
  // before decoding, so changing an id or a type stops peers from matching that field.
  private static final org.apache.thrift.protocol.TField DECIMAL_PLACES_FIELD_DESC = new org.apache.thrift.protocol.TField("decimalPlaces", org.apache.thrift.protocol.TType.BYTE, (short)1);
  private static final org.apache.thrift.protocol.TField ALLOW_UNKNOWN_BARCODES_FIELD_DESC = new org.apache.thrift.protocol.TField("allowUnknownBarcodes", org.apache.thrift.protocol.TType.BOOL, (short)2);
  private static final org.apache.thrift.protocol.TField ALLOW_PLAN_EXCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("allowPlanExcess", org.apache.thrift.protocol.TType.BOOL, (short)3);
  private static final org.apache.thrift.protocol.TField ALWAYS_ALLOW_FRACTIONAL_AMOUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("alwaysAllowFractionalAmount", org.apache.thrift.protocol.TType.BOOL, (short)4);
  private static final org.apache.thrift.protocol.TField WEIGHABLE_BARCODE_MASKS_FIELD_DESC = new org.apache.thrift.protocol.TField("weighableBarcodeMasks", org.apache.thrift.protocol.TType.LIST, (short)5);
  private static final org.apache.thrift.protocol.TField ADDRESSED_STORAGE_OPTIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("addressedStorageOptions", org.apache.thrift.protocol.TType.STRUCT, (short)6);

  // One factory per wire scheme; scheme() chooses between them for each protocol, and each
  // getScheme call builds a new scheme object that has no fields of its own.
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new OptionsStandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new OptionsTupleSchemeFactory();

  // The four primitives start at their Java defaults (0 and false); whether they were actually
  // assigned is tracked separately in __isset_bitfield, not by their values.
  public byte decimalPlaces;
  public boolean allowUnknownBarcodes;
  public boolean allowPlanExcess;
  public boolean alwaysAllowFractionalAmount;
  // Presence of this list is its non-nullness; an empty list counts as set and the standard writer
  // sends it as a zero-length list.
  public List<String> weighableBarcodeMasks; // optional
  // Present when non-null; read and write delegate its encoding to AddressedStorageOptions itself.
  public AddressedStorageOptions addressedStorageOptions; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant pairs the wire id used by findByThriftId and both schemes with the name used
     * by findByName and the metadata map.
     */
    DECIMAL_PLACES((short)1, "decimalPlaces"),
    ALLOW_UNKNOWN_BARCODES((short)2, "allowUnknownBarcodes"),
    ALLOW_PLAN_EXCESS((short)3, "allowPlanExcess"),
    ALWAYS_ALLOW_FRACTIONAL_AMOUNT((short)4, "alwaysAllowFractionalAmount"),
    WEIGHABLE_BARCODE_MASKS((short)5, "weighableBarcodeMasks"),
    ADDRESSED_STORAGE_OPTIONS((short)6, "addressedStorageOptions");

    /**
     * Filled once in the static block below from every constant's field name, so findByName is a
     * plain map lookup that returns null for an unknown or null name.
     */
    private static final Map<String, _Fields> byName = new HashMap<>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // An id outside 1 to 6 returns null, which lets callers such as fieldForId treat it as
      // unknown rather than fail.
      switch(fieldId) {
        case 1: // DECIMAL_PLACES
          return DECIMAL_PLACES;
        case 2: // ALLOW_UNKNOWN_BARCODES
          return ALLOW_UNKNOWN_BARCODES;
        case 3: // ALLOW_PLAN_EXCESS
          return ALLOW_PLAN_EXCESS;
        case 4: // ALWAYS_ALLOW_FRACTIONAL_AMOUNT
          return ALWAYS_ALLOW_FRACTIONAL_AMOUNT;
        case 5: // WEIGHABLE_BARCODE_MASKS
          return WEIGHABLE_BARCODE_MASKS;
        case 6: // ADDRESSED_STORAGE_OPTIONS
          return ADDRESSED_STORAGE_OPTIONS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but turns the null for an unknown id, for example 7, into
      // an IllegalArgumentException that names that id.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Matching is on the exact, case-sensitive wire name, for example "decimalPlaces".
      return byName.get(name);
    }

    /**
     * Fixed per constant; getThriftFieldId and getFieldName expose them through TFieldIdEnum.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __DECIMALPLACES_ISSET_ID = 0;
  private static final int __ALLOWUNKNOWNBARCODES_ISSET_ID = 1;
  private static final int __ALLOWPLANEXCESS_ISSET_ID = 2;
  private static final int __ALWAYSALLOWFRACTIONALAMOUNT_ISSET_ID = 3;
  // Bits 0 to 3, given by the ISSET_ID constants, flag decimalPlaces, allowUnknownBarcodes,
  // allowPlanExcess and alwaysAllowFractionalAmount, and EncodingUtils sets, clears and tests
  // single bits of this byte. Example: setting only allowPlanExcess leaves the value 4, binary
  // 100.
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.WEIGHABLE_BARCODE_MASKS,_Fields.ADDRESSED_STORAGE_OPTIONS};
  // Read-only map from each field to its name, requirement and type description; the four
  // primitives are DEFAULT and the list and struct are OPTIONAL.
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps its entries in constant order, which here is also field-id order.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
    tmpMap.put(_Fields.DECIMAL_PLACES, new org.apache.thrift.meta_data.FieldMetaData("decimalPlaces", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.ALLOW_UNKNOWN_BARCODES, new org.apache.thrift.meta_data.FieldMetaData("allowUnknownBarcodes", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    tmpMap.put(_Fields.ALLOW_PLAN_EXCESS, new org.apache.thrift.meta_data.FieldMetaData("allowPlanExcess", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    tmpMap.put(_Fields.ALWAYS_ALLOW_FRACTIONAL_AMOUNT, new org.apache.thrift.meta_data.FieldMetaData("alwaysAllowFractionalAmount", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    // Described as a list whose elements are STRING, the same element type the standard writer
    // puts in its list header.
    tmpMap.put(_Fields.WEIGHABLE_BARCODE_MASKS, new org.apache.thrift.meta_data.FieldMetaData("weighableBarcodeMasks", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING))));
    tmpMap.put(_Fields.ADDRESSED_STORAGE_OPTIONS, new org.apache.thrift.meta_data.FieldMetaData("addressedStorageOptions", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AddressedStorageOptions.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under Options.class in Thrift's global metadata registry; this happens
    // once, when the class is initialised.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(Options.class, metaDataMap);
  }

  // Leaves every isset bit clear and both optionals null, so a new object reports no field set
  // even though decimalPlaces reads 0.
  public Options() {
    this.decimalPlaces = (byte)0;

  }

  // Assigns all four primitives and marks each one set; the two optionals stay null and must be
  // set separately.
  public Options(
    byte decimalPlaces,
    boolean allowUnknownBarcodes,
    boolean allowPlanExcess,
    boolean alwaysAllowFractionalAmount)
  {
    // this() runs first so that the explicit values and isset bits below take effect after its
    // defaults.
    this();
    this.decimalPlaces = decimalPlaces;
    setDecimalPlacesIsSet(true);
    this.allowUnknownBarcodes = allowUnknownBarcodes;
    setAllowUnknownBarcodesIsSet(true);
    this.allowPlanExcess = allowPlanExcess;
    setAllowPlanExcessIsSet(true);
    this.alwaysAllowFractionalAmount = alwaysAllowFractionalAmount;
    setAlwaysAllowFractionalAmountIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Options(Options other) {
    // Copying the whole bitfield carries over which primitives were set, not just their values.
    __isset_bitfield = other.__isset_bitfield;
    this.decimalPlaces = other.decimalPlaces;
    this.allowUnknownBarcodes = other.allowUnknownBarcodes;
    this.allowPlanExcess = other.allowPlanExcess;
    this.alwaysAllowFractionalAmount = other.alwaysAllowFractionalAmount;
    if (other.isSetWeighableBarcodeMasks()) {
      // A new ArrayList stops later adds or removes on either object from showing in the other;
      // the String elements are shared, and Strings cannot change.
      List<String> __this__weighableBarcodeMasks = new ArrayList<>(other.weighableBarcodeMasks);
      this.weighableBarcodeMasks = __this__weighableBarcodeMasks;
    }
    if (other.isSetAddressedStorageOptions()) {
      // The nested struct goes through its own copy constructor instead of sharing the reference;
      // optionals that are unset on other stay null here.
      this.addressedStorageOptions = new AddressedStorageOptions(other.addressedStorageOptions);
    }
  }

  @Override
  public Options deepCopy() {
    // Delegates to the copy constructor, so the copy gets its own list and its own nested struct
    // object.
    return new Options(this);
  }

  @Override
  public void clear() {
    this.decimalPlaces = (byte)0;

    // Each boolean's isset bit is cleared along with its value, so isSet reports false afterwards
    // and the tuple writer leaves it out.
    setAllowUnknownBarcodesIsSet(false);
    this.allowUnknownBarcodes = false;
    setAllowPlanExcessIsSet(false);
    this.allowPlanExcess = false;
    setAlwaysAllowFractionalAmountIsSet(false);
    this.alwaysAllowFractionalAmount = false;
    // Nulling the references is what marks both optionals as unset.
    this.weighableBarcodeMasks = null;
    this.addressedStorageOptions = null;
  }

  // Returns the stored byte even when the field is unset; for a new object that is 0.
  public byte getDecimalPlaces() {
    return this.decimalPlaces;
  }

  // Fluent setter: it assigns the value, raises bit 0 and returns this so that calls can be
  // chained.
  public Options setDecimalPlaces(byte decimalPlaces) {
    this.decimalPlaces = decimalPlaces;
    setDecimalPlacesIsSet(true);
    return this;
  }

  // Clears only the isset bit. The stored byte keeps its last value, which getDecimalPlaces and
  // the standard writer still use.
  public void unsetDecimalPlaces() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DECIMALPLACES_ISSET_ID);
  }

  /** Returns true if field decimalPlaces is set (has been assigned a value) and false otherwise */
  public boolean isSetDecimalPlaces() {
    // Tests bit 0 of __isset_bitfield, which becomes true after a setter, the four-argument
    // constructor, a copy of a set field or a read that found field 1.
    return EncodingUtils.testBit(__isset_bitfield, __DECIMALPLACES_ISSET_ID);
  }

  // Sets or clears bit 0 without touching the stored value; the readers call it with true right
  // after assigning a decoded byte.
  public void setDecimalPlacesIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DECIMALPLACES_ISSET_ID, value);
  }

  public boolean isAllowUnknownBarcodes() {
    return this.allowUnknownBarcodes;
  }

  public Options setAllowUnknownBarcodes(boolean allowUnknownBarcodes) {
    this.allowUnknownBarcodes = allowUnknownBarcodes;
    setAllowUnknownBarcodesIsSet(true);
    return this;
  }

  // As with the other primitives, unsetting clears only bit 1 and leaves the boolean's value in
  // place.
  public void unsetAllowUnknownBarcodes() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ALLOWUNKNOWNBARCODES_ISSET_ID);
  }

  /** Returns true if field allowUnknownBarcodes is set (has been assigned a value) and false otherwise */
  public boolean isSetAllowUnknownBarcodes() {
    return EncodingUtils.testBit(__isset_bitfield, __ALLOWUNKNOWNBARCODES_ISSET_ID);
  }

  public void setAllowUnknownBarcodesIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ALLOWUNKNOWNBARCODES_ISSET_ID, value);
  }

  public boolean isAllowPlanExcess() {
    return this.allowPlanExcess;
  }

  public Options setAllowPlanExcess(boolean allowPlanExcess) {
    this.allowPlanExcess = allowPlanExcess;
    setAllowPlanExcessIsSet(true);
    return this;
  }

  public void unsetAllowPlanExcess() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ALLOWPLANEXCESS_ISSET_ID);
  }

  /** Returns true if field allowPlanExcess is set (has been assigned a value) and false otherwise */
  public boolean isSetAllowPlanExcess() {
    return EncodingUtils.testBit(__isset_bitfield, __ALLOWPLANEXCESS_ISSET_ID);
  }

  public void setAllowPlanExcessIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ALLOWPLANEXCESS_ISSET_ID, value);
  }

  public boolean isAlwaysAllowFractionalAmount() {
    return this.alwaysAllowFractionalAmount;
  }

  public Options setAlwaysAllowFractionalAmount(boolean alwaysAllowFractionalAmount) {
    this.alwaysAllowFractionalAmount = alwaysAllowFractionalAmount;
    setAlwaysAllowFractionalAmountIsSet(true);
    return this;
  }

  public void unsetAlwaysAllowFractionalAmount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ALWAYSALLOWFRACTIONALAMOUNT_ISSET_ID);
  }

  /** Returns true if field alwaysAllowFractionalAmount is set (has been assigned a value) and false otherwise */
  public boolean isSetAlwaysAllowFractionalAmount() {
    return EncodingUtils.testBit(__isset_bitfield, __ALWAYSALLOWFRACTIONALAMOUNT_ISSET_ID);
  }

  public void setAlwaysAllowFractionalAmountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ALWAYSALLOWFRACTIONALAMOUNT_ISSET_ID, value);
  }

  // Returns 0 for an unset list, so callers can size a loop without a null check.
  public int getWeighableBarcodeMasksSize() {
    return (this.weighableBarcodeMasks == null) ? 0 : this.weighableBarcodeMasks.size();
  }

  // Unlike the size getter, this returns null rather than an empty iterator when the list is
  // unset, so callers must check before iterating.
  public java.util.Iterator<String> getWeighableBarcodeMasksIterator() {
    return (this.weighableBarcodeMasks == null) ? null : this.weighableBarcodeMasks.iterator();
  }

  // Creates an empty ArrayList on first use, so adding one mask to an object with no list makes
  // the field present with size 1.
  public void addToWeighableBarcodeMasks(String elem) {
    if (this.weighableBarcodeMasks == null) {
      this.weighableBarcodeMasks = new ArrayList<>();
    }
    this.weighableBarcodeMasks.add(elem);
  }

  // Returns the live list, not a copy; changes made through it change this object.
  public List<String> getWeighableBarcodeMasks() {
    return this.weighableBarcodeMasks;
  }

  // Stores the caller's list by reference: passing null makes the field unset, and later changes
  // to the passed list show up here.
  public Options setWeighableBarcodeMasks(List<String> weighableBarcodeMasks) {
    this.weighableBarcodeMasks = weighableBarcodeMasks;
    return this;
  }

  public void unsetWeighableBarcodeMasks() {
    this.weighableBarcodeMasks = null;
  }

  /** Returns true if field weighableBarcodeMasks is set (has been assigned a value) and false otherwise */
  public boolean isSetWeighableBarcodeMasks() {
    // Presence means non-null, so an empty list still counts as set.
    return this.weighableBarcodeMasks != null;
  }

  // Only false has an effect, which nulls the list; true cannot create a list, so the read paths
  // call it only after they have assigned one.
  public void setWeighableBarcodeMasksIsSet(boolean value) {
    if (!value) {
      this.weighableBarcodeMasks = null;
    }
  }

  // Returns the stored reference, not a copy.
  public AddressedStorageOptions getAddressedStorageOptions() {
    return this.addressedStorageOptions;
  }

  // Stores the reference as given; null means unset.
  public Options setAddressedStorageOptions(AddressedStorageOptions addressedStorageOptions) {
    this.addressedStorageOptions = addressedStorageOptions;
    return this;
  }

  public void unsetAddressedStorageOptions() {
    this.addressedStorageOptions = null;
  }

  /** Returns true if field addressedStorageOptions is set (has been assigned a value) and false otherwise */
  public boolean isSetAddressedStorageOptions() {
    return this.addressedStorageOptions != null;
  }

  // Same rule as for the list: false drops the reference and true changes nothing.
  public void setAddressedStorageOptionsIsSet(boolean value) {
    if (!value) {
      this.addressedStorageOptions = null;
    }
  }

  @Override
  public void setFieldValue(_Fields field, Object value) {
    // Generic setter keyed by _Fields. A null value unsets the field and any other value is cast
    // to the field's type, so a value of the wrong type throws ClassCastException and a null field
    // throws NullPointerException from the switch.
    switch (field) {
    case DECIMAL_PLACES:
      if (value == null) {
        unsetDecimalPlaces();
      } else {
        // The cast to Byte is then unboxed to byte, so only a Byte is accepted here; an Integer
        // such as 2 throws ClassCastException.
        setDecimalPlaces((Byte)value);
      }
      break;

    case ALLOW_UNKNOWN_BARCODES:
      if (value == null) {
        unsetAllowUnknownBarcodes();
      } else {
        setAllowUnknownBarcodes((Boolean)value);
      }
      break;

    case ALLOW_PLAN_EXCESS:
      if (value == null) {
        unsetAllowPlanExcess();
      } else {
        setAllowPlanExcess((Boolean)value);
      }
      break;

    case ALWAYS_ALLOW_FRACTIONAL_AMOUNT:
      if (value == null) {
        unsetAlwaysAllowFractionalAmount();
      } else {
        setAlwaysAllowFractionalAmount((Boolean)value);
      }
      break;

    case WEIGHABLE_BARCODE_MASKS:
      if (value == null) {
        unsetWeighableBarcodeMasks();
      } else {
        // The cast checks only that the value is a List; the element types are not checked at this
        // point.
        setWeighableBarcodeMasks((List<String>)value);
      }
      break;

    case ADDRESSED_STORAGE_OPTIONS:
      if (value == null) {
        unsetAddressedStorageOptions();
      } else {
        setAddressedStorageOptions((AddressedStorageOptions)value);
      }
      break;

    }
  }

  @Override
  public Object getFieldValue(_Fields field) {
    // Primitives come back boxed and are returned whether or not their isset bit is set, so an
    // unset decimalPlaces reads as Byte 0; optionals come back as the stored reference or null.
    switch (field) {
    case DECIMAL_PLACES:
      return getDecimalPlaces();

    case ALLOW_UNKNOWN_BARCODES:
      return isAllowUnknownBarcodes();

    case ALLOW_PLAN_EXCESS:
      return isAllowPlanExcess();

    case ALWAYS_ALLOW_FRACTIONAL_AMOUNT:
      return isAlwaysAllowFractionalAmount();

    case WEIGHABLE_BARCODE_MASKS:
      return getWeighableBarcodeMasks();

    case ADDRESSED_STORAGE_OPTIONS:
      return getAddressedStorageOptions();

    }
    // A null field already fails in the switch with NullPointerException, so this throw is reached
    // only by a constant that has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // Checks for null up front so that a missing field is reported as IllegalArgumentException
    // instead of the switch's NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DECIMAL_PLACES:
      return isSetDecimalPlaces();
    case ALLOW_UNKNOWN_BARCODES:
      return isSetAllowUnknownBarcodes();
    case ALLOW_PLAN_EXCESS:
      return isSetAllowPlanExcess();
    case ALWAYS_ALLOW_FRACTIONAL_AMOUNT:
      return isSetAlwaysAllowFractionalAmount();
    case WEIGHABLE_BARCODE_MASKS:
      return isSetWeighableBarcodeMasks();
    case ADDRESSED_STORAGE_OPTIONS:
      return isSetAddressedStorageOptions();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Routes any Options argument to the typed overload; null and objects of other types compare
    // unequal.
    if (that == null)
      return false;
    if (that instanceof Options)
      return this.equals((Options)that);
    return false;
  }

  public boolean equals(Options that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // The four primitives are treated as always present, so they are compared by value alone and
    // their isset bits play no part in equality.
    boolean this_present_decimalPlaces = true;
    boolean that_present_decimalPlaces = true;
    if (this_present_decimalPlaces || that_present_decimalPlaces) {
      if (!(this_present_decimalPlaces && that_present_decimalPlaces))
        return false;
      if (this.decimalPlaces != that.decimalPlaces)
        return false;
    }

    boolean this_present_allowUnknownBarcodes = true;
    boolean that_present_allowUnknownBarcodes = true;
    if (this_present_allowUnknownBarcodes || that_present_allowUnknownBarcodes) {
      if (!(this_present_allowUnknownBarcodes && that_present_allowUnknownBarcodes))
        return false;
      if (this.allowUnknownBarcodes != that.allowUnknownBarcodes)
        return false;
    }

    boolean this_present_allowPlanExcess = true;
    boolean that_present_allowPlanExcess = true;
    if (this_present_allowPlanExcess || that_present_allowPlanExcess) {
      if (!(this_present_allowPlanExcess && that_present_allowPlanExcess))
        return false;
      if (this.allowPlanExcess != that.allowPlanExcess)
        return false;
    }

    boolean this_present_alwaysAllowFractionalAmount = true;
    boolean that_present_alwaysAllowFractionalAmount = true;
    if (this_present_alwaysAllowFractionalAmount || that_present_alwaysAllowFractionalAmount) {
      if (!(this_present_alwaysAllowFractionalAmount && that_present_alwaysAllowFractionalAmount))
        return false;
      if (this.alwaysAllowFractionalAmount != that.alwaysAllowFractionalAmount)
        return false;
    }

    // Optionals must agree on presence first: one set and one null is unequal, both null is equal,
    // and their contents are compared only when both are set.
    boolean this_present_weighableBarcodeMasks = true && this.isSetWeighableBarcodeMasks();
    boolean that_present_weighableBarcodeMasks = true && that.isSetWeighableBarcodeMasks();
    if (this_present_weighableBarcodeMasks || that_present_weighableBarcodeMasks) {
      if (!(this_present_weighableBarcodeMasks && that_present_weighableBarcodeMasks))
        return false;
      // List.equals compares element by element in order, so the same masks in a different order
      // make the objects unequal.
      if (!this.weighableBarcodeMasks.equals(that.weighableBarcodeMasks))
        return false;
    }

    boolean this_present_addressedStorageOptions = true && this.isSetAddressedStorageOptions();
    boolean that_present_addressedStorageOptions = true && that.isSetAddressedStorageOptions();
    if (this_present_addressedStorageOptions || that_present_addressedStorageOptions) {
      if (!(this_present_addressedStorageOptions && that_present_addressedStorageOptions))
        return false;
      if (!this.addressedStorageOptions.equals(that.addressedStorageOptions))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each field into a running int with multiplier 8191, in step with equals. Primitives go
    // in by value. Each optional adds a presence marker, 131071 when present and 524287 when
    // absent, plus its own hash when present. Overflow wraps silently in int arithmetic.
    int hashCode = 1;

    // Worked start: with decimalPlaces 2 this gives 1 * 8191 + 2 = 8193, and allowUnknownBarcodes
    // true then gives 8193 * 8191 + 131071 = 67239934. A negative byte adds its sign-extended
    // value, so -1 adds -1.
    hashCode = hashCode * 8191 + decimalPlaces;

    hashCode = hashCode * 8191 + ((allowUnknownBarcodes) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((allowPlanExcess) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((alwaysAllowFractionalAmount) ? 131071 : 524287);

    // The presence marker goes in before the contents, so an unset list and a set but empty list
    // add different terms.
    hashCode = hashCode * 8191 + ((isSetWeighableBarcodeMasks()) ? 131071 : 524287);
    if (isSetWeighableBarcodeMasks())
      hashCode = hashCode * 8191 + weighableBarcodeMasks.hashCode();

    hashCode = hashCode * 8191 + ((isSetAddressedStorageOptions()) ? 131071 : 524287);
    if (isSetAddressedStorageOptions())
      hashCode = hashCode * 8191 + addressedStorageOptions.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(Options other) {
    // Objects of different runtime classes, such as a subclass, are ordered by class name; a null
    // other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // For each field in id order, an unset field sorts before a set one because Boolean false
    // precedes true. Values are compared only when both are set, and the first difference decides
    // the result.
    lastComparison = Boolean.valueOf(isSetDecimalPlaces()).compareTo(other.isSetDecimalPlaces());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDecimalPlaces()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.decimalPlaces, other.decimalPlaces);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAllowUnknownBarcodes()).compareTo(other.isSetAllowUnknownBarcodes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAllowUnknownBarcodes()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.allowUnknownBarcodes, other.allowUnknownBarcodes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAllowPlanExcess()).compareTo(other.isSetAllowPlanExcess());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAllowPlanExcess()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.allowPlanExcess, other.allowPlanExcess);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAlwaysAllowFractionalAmount()).compareTo(other.isSetAlwaysAllowFractionalAmount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAlwaysAllowFractionalAmount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.alwaysAllowFractionalAmount, other.alwaysAllowFractionalAmount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWeighableBarcodeMasks()).compareTo(other.isSetWeighableBarcodeMasks());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWeighableBarcodeMasks()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.weighableBarcodeMasks, other.weighableBarcodeMasks);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAddressedStorageOptions()).compareTo(other.isSetAddressedStorageOptions());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAddressedStorageOptions()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.addressedStorageOptions, other.addressedStorageOptions);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public _Fields fieldForId(int fieldId) {
    // Used by generic Thrift code to map a wire id to a field; returns null for ids this struct
    // does not define.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Decoding is handed to the scheme that matches the protocol, so the same object reads either
    // the tagged standard form or the positional tuple form.
    scheme(iprot).read(iprot, this);
  }

  @Override
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // Prints the four primitives every time, with their current values even when unset, and then
    // appends each optional only when it is present, for example "Options(decimalPlaces:0,
    // allowUnknownBarcodes:false, ...)".
    StringBuilder sb = new StringBuilder("Options(");
    boolean first = true;

    sb.append("decimalPlaces:");
    sb.append(this.decimalPlaces);
    first = false;
    if (!first) sb.append(", ");
    sb.append("allowUnknownBarcodes:");
    sb.append(this.allowUnknownBarcodes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("allowPlanExcess:");
    sb.append(this.allowPlanExcess);
    first = false;
    if (!first) sb.append(", ");
    sb.append("alwaysAllowFractionalAmount:");
    sb.append(this.alwaysAllowFractionalAmount);
    first = false;
    if (isSetWeighableBarcodeMasks()) {
      if (!first) sb.append(", ");
      sb.append("weighableBarcodeMasks:");
      if (this.weighableBarcodeMasks == null) {
        sb.append("null");
      } else {
        sb.append(this.weighableBarcodeMasks);
      }
      first = false;
    }
    if (isSetAddressedStorageOptions()) {
      if (!first) sb.append(", ");
      sb.append("addressedStorageOptions:");
      if (this.addressedStorageOptions == null) {
        sb.append("null");
      } else {
        sb.append(this.addressedStorageOptions);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // The struct declares no required fields of its own, so validation only recurses into the nested
  // struct when it is present; both the standard read and the standard write call it.
  public void validate() throws org.apache.thrift.TException {
    // check for sub-struct validity
    if (addressedStorageOptions != null) {
      addressedStorageOptions.validate();
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the struct in Thrift's compact protocol straight onto the object
      // stream, and any TException is rethrown wrapped in an IOException to fit the writeObject
      // signature.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Clearing the bits first means that only primitives found in the stream end up marked set.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static <S extends IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    // Protocols whose getScheme reports StandardScheme get the tagged scheme. Any other protocol
    // gets the tuple scheme, which casts it to TTupleProtocol and throws ClassCastException if it
    // is a different type.
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }

  private static class OptionsStandardSchemeFactory implements SchemeFactory {
    @Override
    public OptionsStandardScheme getScheme() {
      return new OptionsStandardScheme();
    }
  }

  // Tagged encoding: every field is written with its id and type, so a reader can skip fields it
  // does not recognise and fields may arrive in any order.
  private static class OptionsStandardScheme extends StandardScheme<Options> {

    @Override
    public void read(org.apache.thrift.protocol.TProtocol iprot, Options struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      // Fields that are absent from the input are left as they were on the struct passed in.
      iprot.readStructBegin();
      // Reads field headers until a STOP marker. Each known id with the expected type is decoded
      // and flagged set, and unknown ids or mismatched types are skipped whole by
      // TProtocolUtil.skip.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // DECIMAL_PLACES
            // A type check guards each id, so a byte field arriving as, say, I32 is skipped rather
            // than misread, and decimalPlaces is not marked set by it.
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.decimalPlaces = iprot.readByte();
              struct.setDecimalPlacesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // ALLOW_UNKNOWN_BARCODES
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.allowUnknownBarcodes = iprot.readBool();
              struct.setAllowUnknownBarcodesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // ALLOW_PLAN_EXCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.allowPlanExcess = iprot.readBool();
              struct.setAllowPlanExcessIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // ALWAYS_ALLOW_FRACTIONAL_AMOUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.alwaysAllowFractionalAmount = iprot.readBool();
              struct.setAlwaysAllowFractionalAmountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // WEIGHABLE_BARCODE_MASKS
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                // The list is presized from the header count and filled with that many strings; an
                // empty list on the wire yields a set, empty list.
                struct.weighableBarcodeMasks = new ArrayList<>(_list0.size);
                String _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2) {
                  _elem1 = iprot.readString();
                  struct.weighableBarcodeMasks.add(_elem1);
                }
                iprot.readListEnd();
              }
              // Passing true has no effect for the list; the field already counts as set because
              // it was just assigned.
              struct.setWeighableBarcodeMasksIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // ADDRESSED_STORAGE_OPTIONS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A new nested struct is created and reads itself from the current position of the
              // same protocol.
              struct.addressedStorageOptions = new AddressedStorageOptions();
              struct.addressedStorageOptions.read(iprot);
              struct.setAddressedStorageOptionsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids this struct does not define are consumed and dropped, which keeps decoding aligned
          // with the fields that follow.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Validation runs after the whole struct has been consumed, so a bad nested struct fails the
      // read only after all of its bytes are read.
      struct.validate();
    }

    @Override
    public void write(org.apache.thrift.protocol.TProtocol oprot, Options struct) throws org.apache.thrift.TException {
      // Validates before writing anything, so a failing nested struct produces no partial output
      // from this struct.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // The four primitives are written every time, whether or not their isset bits are set, so an
      // unset decimalPlaces goes out as 0.
      oprot.writeFieldBegin(DECIMAL_PLACES_FIELD_DESC);
      oprot.writeByte(struct.decimalPlaces);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ALLOW_UNKNOWN_BARCODES_FIELD_DESC);
      oprot.writeBool(struct.allowUnknownBarcodes);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ALLOW_PLAN_EXCESS_FIELD_DESC);
      oprot.writeBool(struct.allowPlanExcess);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ALWAYS_ALLOW_FRACTIONAL_AMOUNT_FIELD_DESC);
      oprot.writeBool(struct.alwaysAllowFractionalAmount);
      oprot.writeFieldEnd();
      // Optionals are written only when non-null; absent ones are simply left out of the record.
      if (struct.weighableBarcodeMasks != null) {
        if (struct.isSetWeighableBarcodeMasks()) {
          oprot.writeFieldBegin(WEIGHABLE_BARCODE_MASKS_FIELD_DESC);
          {
            oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRING, struct.weighableBarcodeMasks.size()));
            for (String _iter3 : struct.weighableBarcodeMasks) {
              oprot.writeString(_iter3);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.addressedStorageOptions != null) {
        if (struct.isSetAddressedStorageOptions()) {
          oprot.writeFieldBegin(ADDRESSED_STORAGE_OPTIONS_FIELD_DESC);
          struct.addressedStorageOptions.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      // The STOP marker ends the field list that the reader's loop waits for.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class OptionsTupleSchemeFactory implements SchemeFactory {
    @Override
    public OptionsTupleScheme getScheme() {
      return new OptionsTupleScheme();
    }
  }

  // Positional encoding: no ids or types are written, so reader and writer must use exactly the
  // same field list and order.
  private static class OptionsTupleScheme extends TupleScheme<Options> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, Options struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i of the mask is set when the field with id i + 1 is present; for example,
      // decimalPlaces, allowPlanExcess and the list being present give bits 0, 2 and 4.
      BitSet optionals = new BitSet();
      if (struct.isSetDecimalPlaces()) {
        optionals.set(0);
      }
      if (struct.isSetAllowUnknownBarcodes()) {
        optionals.set(1);
      }
      if (struct.isSetAllowPlanExcess()) {
        optionals.set(2);
      }
      if (struct.isSetAlwaysAllowFractionalAmount()) {
        optionals.set(3);
      }
      if (struct.isSetWeighableBarcodeMasks()) {
        optionals.set(4);
      }
      if (struct.isSetAddressedStorageOptions()) {
        optionals.set(5);
      }
      // Exactly six bits are written, and the reader asks for six, so it knows which values follow
      // and in what order.
      oprot.writeBitSet(optionals, 6);
      // Values follow in id order for present fields only; for the example above that is the byte,
      // then the allowPlanExcess boolean, then the list.
      if (struct.isSetDecimalPlaces()) {
        oprot.writeByte(struct.decimalPlaces);
      }
      if (struct.isSetAllowUnknownBarcodes()) {
        oprot.writeBool(struct.allowUnknownBarcodes);
      }
      if (struct.isSetAllowPlanExcess()) {
        oprot.writeBool(struct.allowPlanExcess);
      }
      if (struct.isSetAlwaysAllowFractionalAmount()) {
        oprot.writeBool(struct.alwaysAllowFractionalAmount);
      }
      if (struct.isSetWeighableBarcodeMasks()) {
        {
          // The list goes out as an i32 count followed by the strings, with no element-type
          // header; two masks write 2 and then both strings.
          oprot.writeI32(struct.weighableBarcodeMasks.size());
          for (String _iter4 : struct.weighableBarcodeMasks) {
            oprot.writeString(_iter4);
          }
        }
      }
      if (struct.isSetAddressedStorageOptions()) {
        // The nested struct writes itself through the same tuple protocol.
        struct.addressedStorageOptions.write(oprot);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, Options struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the six-bit mask written above and decodes only the fields whose bits are set, in
      // the same id order; fields whose bits are clear keep their existing values.
      BitSet incoming = iprot.readBitSet(6);
      if (incoming.get(0)) {
        struct.decimalPlaces = iprot.readByte();
        struct.setDecimalPlacesIsSet(true);
      }
      if (incoming.get(1)) {
        struct.allowUnknownBarcodes = iprot.readBool();
        struct.setAllowUnknownBarcodesIsSet(true);
      }
      if (incoming.get(2)) {
        struct.allowPlanExcess = iprot.readBool();
        struct.setAllowPlanExcessIsSet(true);
      }
      if (incoming.get(3)) {
        struct.alwaysAllowFractionalAmount = iprot.readBool();
        struct.setAlwaysAllowFractionalAmountIsSet(true);
      }
      if (incoming.get(4)) {
        {
          // A TList is built locally from the bare i32 count, because this encoding carries no
          // list header; the STRING element type is supplied here, not read.
          org.apache.thrift.protocol.TList _list5 = new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRING, iprot.readI32());
          struct.weighableBarcodeMasks = new ArrayList<>(_list5.size);
          String _elem6;
          for (int _i7 = 0; _i7 < _list5.size; ++_i7) {
            _elem6 = iprot.readString();
            struct.weighableBarcodeMasks.add(_elem6);
          }
        }
        struct.setWeighableBarcodeMasksIsSet(true);
      }
      if (incoming.get(5)) {
        // As in the standard reader, a new nested struct is created and reads its own
        // tuple-encoded form.
        struct.addressedStorageOptions = new AddressedStorageOptions();
        struct.addressedStorageOptions.read(iprot);
        struct.setAddressedStorageOptionsIsSet(true);
      }
    }
  }

}
