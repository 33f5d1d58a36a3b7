/*
 * Four constants naming the categories of data that backup storage handles.
 */
package com.caltania.cmod.storage

enum class BackupPart { COMPONENTS, GAMES, SAVES, SETTINGS }
