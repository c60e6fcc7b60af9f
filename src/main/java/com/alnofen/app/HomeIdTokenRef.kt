package com.alnofen.app

import com.alnofen.app.data.DataAccessRepository

/**
 * Calls idToken without arguments, so its default argument applies.
 */
private suspend fun homeIdToken(repo: DataAccessRepository): String? {
        return repo.idToken()
    }

// Adapted reference to DataAccessRepository.idToken with its default argument.
internal class HomeIdTokenRef(private val repo: DataAccessRepository) : suspend () -> String? { override suspend fun invoke(): String? =
        homeIdToken(repo)

}
