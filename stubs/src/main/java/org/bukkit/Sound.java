/* Stand-in for Paper's org.bukkit.Sound (API type): the sounds the plugin plays. */
package org.bukkit;

/** Sound events; the plugin only passes them to playSound. */
public enum Sound {
    BLOCK_CHAIN_BREAK,
    BLOCK_CHAIN_PLACE,
    BLOCK_LAVA_EXTINGUISH,
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_BELL,
    BLOCK_NOTE_BLOCK_CHIME,
    BLOCK_SLIME_BLOCK_BREAK,
    BLOCK_SLIME_BLOCK_FALL,
    BLOCK_SLIME_BLOCK_PLACE,
    ENTITY_BLAZE_SHOOT,
    ENTITY_ITEM_PICKUP,
    ENTITY_MINECART_RIDING,
    UI_BUTTON_CLICK
}
