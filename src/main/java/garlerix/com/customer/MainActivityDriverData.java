/*
 * Plain mutable bean with one getter and one setter per field and no other logic.
 */
package garlerix.com.customer;

/**
 * One nearby car in MainActivity's list, as /SearchNearBy returns it.
 */
public class MainActivityDriverData {
    private String carId;
    private String carImg;
    private String carNumber;
    private String driverName;
    /**
     * distance and duration are kept as the text received, with no unit handling or parsing here.
     */
    private String distance;
    private String duration;
    /**
     * selected starts false and changes only through setSelected. Nothing in this class keeps it
     * exclusive among cars.
     */
    private boolean selected;

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getCarImg() {
        return carImg;
    }

    public void setCarImg(String carImg) {
        this.carImg = carImg;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
