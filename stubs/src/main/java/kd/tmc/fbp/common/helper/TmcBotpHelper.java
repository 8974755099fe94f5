/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: bill links between entities. */
package kd.tmc.fbp.common.helper;

public class TmcBotpHelper {

    /** The link table id of an entity: a stable number of its key, as the platform's table registry gives one per entity. */
    public static Long getTableIdByEntityKey(String entityKey) {
        return (long) entityKey.hashCode() & 0x7fffffffL;
    }
}
