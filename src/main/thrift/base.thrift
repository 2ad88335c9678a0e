namespace java asap.api.thrift

enum AuthorizationMethod {
    BARCODE = 0,
    MANUAL = 1
}

struct Credentials {
    1: string secret,
    2: AuthorizationMethod method
}

struct SecurityToken {
    1: binary digest,
    2: binary salt,
    3: string serviceName
}

struct ConnectionToken {
    1: SecurityToken token,
    2: string targetService,
    3: string apiVersion,
    4: string deviceId,
    5: optional Credentials credentials,
    6: optional string session
}

enum StatusCode {
    OK = 0,
    WARNING = 1,
    ERROR = 2
}

struct ResponseStatus {
    1: StatusCode code,
    2: optional string message,
    3: optional string session
}
