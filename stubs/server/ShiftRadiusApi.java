// Part of the stand-in server (see StubServer): shifts and work areas (radius).
package server;

class ShiftRadiusApi {
    static void register(StubServer server) {
    }
}
