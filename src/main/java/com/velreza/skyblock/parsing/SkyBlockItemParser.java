/*
 * Reads SkyBlock item data from stacks, preferring structured custom data and falling back to
 * rendered text. Custom data comes from an ExtraAttributes or extra_attributes compound, or the
 * root tag when neither exists. Text checks go through searchable, which flattens the name,
 * component dump, custom data and lore into one plain string. Most readers catch any Throwable and
 * return an empty, null or NONE value.
 */
package com.velreza.skyblock.parsing;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SkyBlockItemParser {
    private static final String SKELETON_MASTER_CHESTPLATE_ID = "SKELETON_MASTER_CHESTPLATE";
    /**
     * Up to 24 non-digit characters may follow the keyword, and the 50 must not be followed by a
     * digit, so "quality: 50%" matches while "quality: 150" and "quality: 500" do not.
     */
    private static final Pattern QUALITY_50 = Pattern.compile("(?:base[_ ]?stat[_ ]?boost[_ ]?percentage|basestatboostpercentage|quality|stat[_ ]?boost)[^0-9]{0,24}50(?:\\D|$)", Pattern.CASE_INSENSITIVE);

    public String searchable(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            Object customData = stack.get(DataComponents.CUSTOM_DATA);
            Object lore = stack.get(DataComponents.LORE);
            // The whole component map is appended, so substring searches can hit data keys and
            // values as well as visible text.
            return HypixelTextParser.plain(stack.getHoverName().getString()
                    + " " + String.valueOf(stack.getComponents())
                    + " " + String.valueOf(customData == null ? "" : customData)
                    + " " + String.valueOf(lore == null ? "" : lore));
        } catch (Throwable ignored) {
            // On failure, the stack's own string form replaces the component dump.
            return HypixelTextParser.plain(stack.getHoverName().getString() + " " + stack);
        }
    }

    /**
     * Detects exactly a SKELETON_MASTER_CHESTPLATE with 50% dungeon quality, rejecting other
     * Skeleton Master pieces and other qualities.
     */
    public boolean isSkeletonMasterChestplate50(ItemStack stack) {
        HypixelDungeonAttributes attributes = dungeonAttributes(stack);
        // Once custom data carries an id or a quality key, text is never consulted, so a missing
        // quality reads as -1 and the check fails.
        if (attributes.authoritative()) {
            return SKELETON_MASTER_CHESTPLATE_ID.equalsIgnoreCase(attributes.id())
                    && attributes.baseStatBoostPercentage() == 50;
        }
        // Fallback to text matching when custom data carries no id or quality attribute.
        String searchable = searchable(stack);
        String key = HypixelTextParser.key(searchable);
        boolean itemMatches = key.contains("skeleton master chestplate") || key.contains("skeleton_master_chestplate");
        return itemMatches && QUALITY_50.matcher(searchable).find();
    }

    HypixelDungeonAttributes dungeonAttributes(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return HypixelDungeonAttributes.NONE;
        try {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return HypixelDungeonAttributes.NONE;
            CompoundTag root = customData.copyTag();
            CompoundTag extra = root.contains("ExtraAttributes")
                    ? root.getCompoundOrEmpty("ExtraAttributes")
                    : root.contains("extra_attributes") ? root.getCompoundOrEmpty("extra_attributes") : root;
            String id = extra.getStringOr("id", "").trim();
            // The camelCase key wins, and the snake_case key is read only when the first is
            // missing or negative.
            int quality = extra.getIntOr("baseStatBoostPercentage", -1);
            if (quality < 0) quality = extra.getIntOr("base_stat_boost_percentage", -1);
            // The result counts as authoritative when either the id or one of the quality keys was
            // found, even if the other is missing.
            boolean authoritative = !id.isBlank()
                    || extra.contains("baseStatBoostPercentage")
                    || extra.contains("base_stat_boost_percentage");
            return new HypixelDungeonAttributes(id, quality, authoritative);
        } catch (Throwable ignored) {
            return HypixelDungeonAttributes.NONE;
        }
    }

    /** Returns the canonical Hypixel SkyBlock item id from ExtraAttributes, not the rendered name. */
    public String internalId(ItemStack stack) {
        CompoundTag extra = extraAttributes(stack);
        if (extra == null) return "";
        try {
            return extra.getStringOr("id", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Returns Hypixel's per-item UUID when present. */
    public String itemUuid(ItemStack stack) {
        CompoundTag extra = extraAttributes(stack);
        if (extra == null) return "";
        try {
            String value = extra.getStringOr("uuid", "").trim();
            // Falls back to item_uuid when uuid is absent or blank.
            if (value.isBlank()) value = extra.getStringOr("item_uuid", "").trim();
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns null rather than an empty tag when the stack or its custom data is missing, so
     * callers can return "" early.
     */
    private CompoundTag extraAttributes(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        try {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return null;
            CompoundTag root = customData.copyTag();
            return root.contains("ExtraAttributes")
                    ? root.getCompoundOrEmpty("ExtraAttributes")
                    : root.contains("extra_attributes") ? root.getCompoundOrEmpty("extra_attributes") : root;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Returns the displayed item name without formatting codes. */
    public String displayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            return HypixelTextParser.plain(stack.getHoverName().getString()).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Exact normalized display-name comparison. */
    public boolean matchesAnyDisplayName(ItemStack stack, List<String> names) {
        // Compares whole names after normalization, so a name with an added prefix does not match;
        // blank candidates are skipped, and a blank display name never matches.
        String key = HypixelTextParser.key(displayName(stack));
        if (key.isBlank()) return false;
        for (String name : names) {
            if (!name.isBlank() && key.equals(HypixelTextParser.key(name))) return true;
        }
        return false;
    }

    public boolean matchesAny(ItemStack stack, List<String> needles) {
        // This is a substring test over searchable text, so a needle may match in lore or custom
        // data as well as in the name.
        String key = HypixelTextParser.key(searchable(stack));
        for (String needle : needles) {
            if (!needle.isBlank() && key.contains(HypixelTextParser.key(needle))) return true;
        }
        return false;
    }

    record HypixelDungeonAttributes(String id, int baseStatBoostPercentage, boolean authoritative) {
        /**
         * Returned for an empty stack, missing custom data or a read failure.
         */
        static final HypixelDungeonAttributes NONE = new HypixelDungeonAttributes("", -1, false);
    }
}
