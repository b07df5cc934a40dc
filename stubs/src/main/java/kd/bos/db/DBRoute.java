// Stand-in for the host platform's database route: names the database a query runs on (one
// in-memory store in the stand-in).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
