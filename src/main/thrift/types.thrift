namespace java asap.api.thrift.types

struct DateTime {
    1: i32 year,
    2: i8 month,
    3: i8 day,
    4: i8 hour,
    5: i8 minute,
    6: i8 second
}
