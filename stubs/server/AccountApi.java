// Part of the stand-in server (see StubServer): the HRD's own account, feedback and bug reports.
package server;

class AccountApi {
    static void register(StubServer server) {
    }
}
