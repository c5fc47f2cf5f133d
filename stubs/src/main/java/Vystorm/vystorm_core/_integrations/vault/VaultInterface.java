/* Stand-in for Vystorm Core's VaultInterface (an in-game currency, not a payment service): only the
   members VystormRails calls. */
package Vystorm.vystorm_core._integrations.vault;

import org.bukkit.OfflinePlayer;

/** The server's in-game economy. */
public interface VaultInterface {
    /** True when an economy is connected. */
    boolean isEconomyAvailable();

    /** The amount as the economy writes it, e.g. "5.00 coins". */
    String format(double amount);

    /** True when the player's balance covers the amount. */
    boolean has(OfflinePlayer player, double amount);

    /** Takes the amount from the player's balance; fails when the balance is too small. */
    Transaction withdraw(OfflinePlayer player, double amount);

    /** Adds the amount to the player's balance. */
    Transaction deposit(OfflinePlayer player, double amount);

    /** The outcome of a withdrawal or deposit. */
    record Transaction(boolean successful) {
    }
}
