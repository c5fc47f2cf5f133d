/*
 * Reads and writes sign lines as Adventure components. Each method first tries the component-based
 * method and, if the running server does not have it (NoSuchMethodError), falls back to the
 * string-based legacy method. Legacy strings are parsed with section-sign formatting when reading
 * and produced through the platform interface when writing.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.sign.SignSide;
import org.bukkit.event.block.SignChangeEvent;

/** Schildzeilen lesen und schreiben, mit Rueckfall auf die Legacy-API. */
final class SignText {
    private SignText() {
    }

    static String[] plainLines(SignSide side) {
        // The result always has four entries, for line indexes 0 to 3, and is plain text without
        // formatting. A null component or a null legacy line becomes an empty string, so callers
        // never get null.
        String[] text = new String[4];
        for (int index = 0; index < text.length; index++) {
            Component component;
            try {
                component = side.line(index);
            } catch (NoSuchMethodError absent) {
                String line = side.getLine(index);
                component = line == null
                        ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(line);
            }
            text[index] = PlainTextComponentSerializer.plainText()
                    .serialize(component == null ? Component.empty() : component);
        }
        return text;
    }

    static Component line(SignChangeEvent e, int index) {
        try {
            return e.line(index);
        } catch (NoSuchMethodError absent) {
            String text = e.getLine(index);
            // Unlike plainLines, a missing legacy line gives null here rather than an empty
            // component.
            return text == null ? null : LegacyComponentSerializer.legacySection().deserialize(text);
        }
    }

    static void line(PlatformCompatInterface platform, SignChangeEvent e, int index, Component value) {
        try {
            e.line(index, value);
        } catch (NoSuchMethodError absent) {
            // platform.legacy turns the component into the string form that setLine expects.
            e.setLine(index, platform.legacy(value));
        }
    }

    static void line(PlatformCompatInterface platform, SignSide side, int index, Component value) {
        try {
            side.line(index, value);
        } catch (NoSuchMethodError absent) {
            side.setLine(index, platform.legacy(value));
        }
    }
}
