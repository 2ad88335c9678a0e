namespace java asap.api.thrift.inventory

struct AddressedStorageOptions {
    1: bool routeEnabled,
    2: bool updateCells
}
