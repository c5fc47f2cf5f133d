/* Stand-in: the Vystorm Core stand-in's in-memory in-game currency behind VaultInterface (not part of
   the real API). */
package Vystorm.vystorm_core._integrations.vault;

import Vystorm.vystorm_core.CorePlugin;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.OfflinePlayer;

/** Balances by player name, kept in memory; every player starts with 100. */
public final class MemoryBank implements VaultInterface {
    /** The balance a player has before any change. */
    public static final double START_BALANCE = 100.0;

    // lower-case player name -> balance
    private final Map<String, Double> balances = new TreeMap<>();

    @Override
    public boolean isEconomyAvailable() {
        return CorePlugin.economy;
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f %s", amount, Math.abs(amount) == 1.0 ? "coin" : "coins");
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return isEconomyAvailable() && player != null && balance(player.getName()) >= amount;
    }

    @Override
    public synchronized Transaction withdraw(OfflinePlayer player, double amount) {
        String refused = refusal(player, amount);
        if (refused != null) return failed(player, amount, refused);
        double now = balance(player.getName());
        if (now < amount) return new Transaction(false, amount, now, "insufficient funds");
        setBalance(player.getName(), now - amount);
        return new Transaction(true, amount, now - amount, null);
    }

    @Override
    public synchronized Transaction deposit(OfflinePlayer player, double amount) {
        String refused = refusal(player, amount);
        if (refused != null) return failed(player, amount, refused);
        double now = balance(player.getName()) + amount;
        setBalance(player.getName(), now);
        return new Transaction(true, amount, now, null);
    }

    /** The player's balance (the start balance when never changed). */
    public synchronized double balance(String name) {
        return balances.getOrDefault(key(name), START_BALANCE);
    }

    /** Sets the player's balance. */
    public synchronized void setBalance(String name, double amount) {
        balances.put(key(name), amount);
    }

    // Why a transaction cannot run at all, or null.
    private String refusal(OfflinePlayer player, double amount) {
        if (!isEconomyAvailable()) return "no economy";
        if (player == null || player.getName() == null) return "unknown player";
        if (!(amount >= 0) || Double.isInfinite(amount)) return "invalid amount";
        return null;
    }

    private Transaction failed(OfflinePlayer player, double amount, String error) {
        double now = player == null || player.getName() == null ? 0 : balance(player.getName());
        return new Transaction(false, amount, now, error);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
