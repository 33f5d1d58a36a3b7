/*
 * Declares the nine storage categories that the dashboard views title, color and draw.
 */
package com.caltania.cmod.storage

enum class StorageCategory { GAMES, COMPONENTS, CONTAINERS, DOWNLOADS, CACHE, BACKUPS, LOGS, SYSTEM, OTHER }
