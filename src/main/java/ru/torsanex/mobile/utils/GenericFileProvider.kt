/*
 * Subclasses androidx FileProvider without adding or overriding any behavior.
 */
package ru.torsanex.mobile.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
