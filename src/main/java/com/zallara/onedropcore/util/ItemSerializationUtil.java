package com.zallara.onedropcore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * Turns items into text for the database and back. Each item is stored in the server's own byte
 * form (ItemStack#serializeAsBytes); a list keeps its length and its empty slots, and the bytes
 * are written as Base64.
 */
public final class ItemSerializationUtil {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private ItemSerializationUtil() {}

    /**
     * Serializes the array, keeping null and air entries as empty slots.
     *
     * @return the text, or null when the array is null or can't be written
     */
    public static String serialize(ItemStack[] items, Logger log) {
        if (items == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(items.length);
                for (ItemStack item : items) {
                    if (item == null || item.getType().isAir()) {
                        out.writeInt(-1);
                        continue;
                    }
                    byte[] data = item.serializeAsBytes();
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException | RuntimeException e) {
            log.warning("[ItemSerialization] Could not serialize items: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads text written by {@link #serialize}; null, empty or unreadable text gives an empty
     * array.
     */
    public static ItemStack[] deserialize(String text, Logger log) {
        if (text == null || text.isEmpty()) return new ItemStack[0];
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                int length = in.readInt();
                if (length < 0) continue;
                items[i] = ItemStack.deserializeBytes(in.readNBytes(length));
            }
            return items;
        } catch (IOException | RuntimeException e) {
            log.warning("[ItemSerialization] Could not read items: " + e.getMessage());
            return new ItemStack[0];
        }
    }

    /** Serializes one item; null or air gives null. */
    public static String serializeSingle(ItemStack item, Logger log) {
        if (item == null || item.getType().isAir()) return null;
        return serialize(new ItemStack[]{item}, log);
    }

    /** Reads one item written by {@link #serializeSingle}; null when there is none. */
    public static ItemStack deserializeSingle(String text, Logger log) {
        ItemStack[] items = deserialize(text, log);
        return items.length > 0 ? items[0] : null;
    }
}
