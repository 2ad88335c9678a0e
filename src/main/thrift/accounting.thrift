include "base.thrift"

namespace java asap.api.thrift.accounting

struct InventoryProfile {
    1: string code,
    2: string name,
    3: optional string description
}

struct InventoryAccessRules {
    1: list<InventoryProfile> allowedProfiles
}

struct AccessRules {
    1: optional InventoryAccessRules inventory
}

struct User {
    1: string code,
    2: AccessRules accessRules
}

struct AuthorizeResponse {
    1: base.ResponseStatus status,
    2: optional User user
}

service AccountingService {
    AuthorizeResponse Authorize(1: base.ConnectionToken token)
}
