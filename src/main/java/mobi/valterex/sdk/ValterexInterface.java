package mobi.valterex.sdk;

import android.location.Location;

/**
 * Valterex SDK Service callback interface.
 * 
 */
public interface ValterexInterface {
    /**
     * Received after Valterex SDK detects that a vehicle was exited.
     * 
     * @param location Geographical location tied to user exiting a vehicle
     * @param vacatedTimestamp Time that vehicle was vacated (in epoch format)
     */
    void vacatedParking(Location location, long vacatedTimestamp);

    /**
     * Received after Valterex SDK detects that someone was looking for a parking space.
     *
     * @param location Geographical location tied to user taking a search for parking
     */
    void lookingForParking(Location location);

    /**
     * Received when Valterex SDK reports a new location.
     *
     * @param location Geographical location received
     */
    void newLocationReceived(Location location);

    /**
     * Received after Valterex SDK detects that a parking space was found.
     *
     * @param location Geographical location tied to user parking the vehicle
     * @param vacatedTimestamp Time that vehicle was vacated (in epoch format)
     * @param parkingTimestamp Time that vehicle was parked (in epoch format)
     */
    void vehicleParked(Location location, long vacatedTimestamp, long parkingTimestamp);

    /**
     * Received after Valterex SDK activation fails.
     *
     * @param statusCode Status of the activation code
     */
    void activationFailed(final int statusCode);

    /**
     * Received after Valterex SDK detection of a vacated parking stops.
     *
     */
    void vacatedParkingCanceled();
}
