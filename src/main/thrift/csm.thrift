namespace java com.quadeno.csm.thrift

enum TStatsUnit {
  HOUR,
  DAY,
  WEEK,
  MONTH
}

struct TRankingItem {
  1: string key,
  2: i32 count,
  3: i32 rank,
  4: string info
}

struct TServiceConfig {
  1: string category,
  2: string name,
  3: string host,
  4: i32 port,
  5: i32 timeout,
  6: i32 connectTimeout,
  7: bool framed,
  8: i32 maxConnection,
  9: i32 initConnection,
  10: optional string altHost,
  11: optional i32 altPort
}
