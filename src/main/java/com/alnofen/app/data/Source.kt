/*
 * Declares five fixed market categories, from FUTURES through OTHER, as enum constants.
 */
package com.alnofen.app.data

enum class Source { FUTURES, FX, INDEX, CRYPTO, OTHER }
