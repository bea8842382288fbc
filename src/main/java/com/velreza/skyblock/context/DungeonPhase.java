/*
 * Stages of a dungeon run, with UNKNOWN when none can be told.
 */
package com.velreza.skyblock.context;

public enum DungeonPhase { UNKNOWN, PRE_RUN, CLEAR, BLOOD, BOSS, COMPLETE }
