package app.util

import okio.FileSystem
import okio.Path

fun Path.exists(): Boolean = FileSystem.SYSTEM.exists(this)

fun Path.isFile(): Boolean = FileSystem.SYSTEM.metadataOrNull(this)?.isRegularFile == true

fun Path.isFolder(): Boolean = FileSystem.SYSTEM.metadataOrNull(this)?.isDirectory == true

fun Path.isHidden(): Boolean = name.startsWith(".")
