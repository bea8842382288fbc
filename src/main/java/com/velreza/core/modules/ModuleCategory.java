/*
 * Fixed groups that modules are filed under and listed by.
 */
package com.velreza.core.modules;

public enum ModuleCategory { GENERAL, DUNGEON, MISC }
