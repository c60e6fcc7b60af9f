/*
 * Theme choices, each carrying the label text shown for it.
 */
package com.alnofen.app.data

enum class ThemeMode(val label: String) { SYSTEM("System"), DARK("Dark"), LIGHT("Light") }
