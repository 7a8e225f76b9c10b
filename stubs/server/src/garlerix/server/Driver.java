/* Stand-in (stubs/server): a simulated driver and car of the dispatch side, waiting at a fixed spot. */
package garlerix.server;

class Driver {
    final String carId;
    final String name;
    final String carNumber;
    final String mobile;
    final double lat;
    final double lng;

    Driver(String carId, String name, String carNumber, String mobile, double lat, double lng) {
        this.carId = carId;
        this.name = name;
        this.carNumber = carNumber;
        this.mobile = mobile;
        this.lat = lat;
        this.lng = lng;
    }
}
