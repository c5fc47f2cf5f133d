/* Stand-in for Vystorm Core's ServerCompatInterface: only the members VystormRails calls. */
package Vystorm.vystorm_core.compat;

/** Questions about the running server. */
public interface ServerCompatInterface {
    /** True when the class can be loaded on this server. */
    boolean hasClass(String className);
}
