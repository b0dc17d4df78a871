package com.belletia.app.auth

// ==================== MODELS ====================

data class AuthResult(
    val success: Boolean,
    val message: String
)
