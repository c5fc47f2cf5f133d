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
        if (!runs(player, amount)) return new Transaction(false);
        double now = balance(player.getName());
        if (now < amount) return new Transaction(false);
        setBalance(player.getName(), now - amount);
        return new Transaction(true);
    }

    @Override
    public synchronized Transaction deposit(OfflinePlayer player, double amount) {
        if (!runs(player, amount)) return new Transaction(false);
        setBalance(player.getName(), balance(player.getName()) + amount);
        return new Transaction(true);
    }

    /** The player's balance (the start balance when never changed). */
    public synchronized double balance(String name) {
        return balances.getOrDefault(key(name), START_BALANCE);
    }

    /** Sets the player's balance. */
    public synchronized void setBalance(String name, double amount) {
        balances.put(key(name), amount);
    }

    // Whether a transaction can run at all: an economy, a known player and a finite amount of 0 or more.
    private boolean runs(OfflinePlayer player, double amount) {
        return isEconomyAvailable() && player != null && player.getName() != null && amount >= 0
                && !Double.isInfinite(amount);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
