# Only lets scribe.thrift extend FacebookService; excluded from generation, as its classes come from libfb303.
namespace java com.facebook.fb303

service FacebookService {
}
