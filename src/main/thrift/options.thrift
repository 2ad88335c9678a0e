// Declares the committed Options.java for the other IDL files; never given to the generator.
include "addressed_storage_options.thrift"

namespace java asap.api.thrift.inventory

struct Options {
    1: i8 decimalPlaces = 0,
    2: bool allowUnknownBarcodes,
    3: bool allowPlanExcess,
    4: bool alwaysAllowFractionalAmount,
    5: optional list<string> weighableBarcodeMasks,
    6: optional addressed_storage_options.AddressedStorageOptions addressedStorageOptions
}
