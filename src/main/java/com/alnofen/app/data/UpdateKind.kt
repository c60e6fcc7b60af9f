/*
 * Three update kinds, ordered as declared: none, banner, then blocking.
 */
package com.alnofen.app.data

enum class UpdateKind { NONE, BANNER, BLOCKING }
