include "base.thrift"
include "types.thrift"
include "options.thrift"

namespace java asap.api.thrift.inventory

struct Attribute {
    1: optional string guid,
    2: string value
}

struct AttributeDescriptor {
    1: string name,
    2: bool primary
}

struct Cell {
    1: string guid,
    2: string barcode,
    3: string description
}

struct NomenclatureItem {
    1: set<string> barcodes,
    2: i64 actualAmount,
    3: i64 plannedAmount,
    4: i64 amountDelta,
    5: bool weighable,
    6: list<Attribute> attributes,
    7: optional Cell cell
}

struct InventoryDocument {
    1: string code,
    2: types.DateTime date,
    3: list<Attribute> attributes
}

struct InventorySession {
    1: string profile,
    2: InventoryDocument document,
    3: optional string user
}

struct InventoryDocumentFilter {
    1: optional i32 age,
    2: optional i32 limit
}

struct TestConnectionResponse {
    1: base.ResponseStatus status
}

struct GetInventoryDocumentsResponse {
    1: base.ResponseStatus status,
    2: optional list<InventoryDocument> documents,
    3: optional list<AttributeDescriptor> attributesDescriptors
}

struct FetchInventoryDataResponse {
    1: base.ResponseStatus status,
    2: optional options.Options options,
    3: optional list<Cell> cells,
    4: optional list<NomenclatureItem> nomenclature,
    5: optional list<AttributeDescriptor> countableAttributesDescriptors,
    6: optional list<AttributeDescriptor> weighableAttributesDescriptors
}

struct PushInventoryDataResponse {
    1: base.ResponseStatus status,
    2: optional list<NomenclatureItem> failedItems
}

struct DismissInventoryResponse {
    1: base.ResponseStatus status
}

struct ResetInventoryResponse {
    1: base.ResponseStatus status
}

service InventoryService {
    TestConnectionResponse TestConnection(1: base.ConnectionToken token, 2: i32 timeout),
    GetInventoryDocumentsResponse GetInventoryDocuments(1: base.ConnectionToken token, 2: string profileCode, 3: InventoryDocumentFilter filter, 4: i32 timeout),
    FetchInventoryDataResponse FetchInventoryData(1: base.ConnectionToken token, 2: InventorySession session, 3: i32 timeout),
    PushInventoryDataResponse PushInventoryData(1: base.ConnectionToken token, 2: InventorySession session, 3: list<NomenclatureItem> items, 4: i32 timeout),
    DismissInventoryResponse DismissInventory(1: base.ConnectionToken token, 2: i32 timeout),
    ResetInventoryResponse ResetInventory(1: base.ConnectionToken token, 2: i32 timeout)
}
