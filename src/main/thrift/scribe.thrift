include "fb303.thrift"

namespace java scribe.thrift

enum ResultCode {
  OK,
  TRY_LATER
}

struct LogEntry {
  1: string category,
  2: string message
}

service TScribeService extends fb303.FacebookService {
  ResultCode Log(1: list<LogEntry> messages);
}
