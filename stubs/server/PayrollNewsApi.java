// Part of the stand-in server (see StubServer): payroll and news.
package server;

class PayrollNewsApi {
    static void register(StubServer server) {
    }
}
